package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import java.io.IOException;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;

/**
 * An item of a PSolQuery. Items are no Lucene queries: they form a tree of their own
 * and create the PSolWeightItem tree of a PSolWeight.
 */
public abstract class PSolQueryItem {

	/**
	 * Copied onto the weight item in createWeight, not in the subclasses.
	 */
	private boolean compoundPart = false;

	// marker in a compound phrase that this item belongs to the preceding item
	public void setCompoundPart(boolean yesno) {
		compoundPart = yesno;
	}

	public boolean isCompoundPart() {
		return compoundPart;
	}

	public abstract String getSearchField();

	// creates the weight item of this item only
	abstract PSolWeightItem createWeightItem(IndexSearcher searcher) throws IOException;

	// passes the terms and queries of this item to the visitor
	abstract void visit(QueryVisitor visitor, Query parent);

	/**
	 * Wrapping items call this on their child, not createWeightItem, so that the child's own
	 * compound flag also reaches its weight item.
	 */
	PSolWeightItem createWeight(IndexSearcher searcher) throws IOException {
		PSolWeightItem weight = createWeightItem(searcher);
		weight.setCompoundPart(compoundPart);
		return weight;
	}
}
