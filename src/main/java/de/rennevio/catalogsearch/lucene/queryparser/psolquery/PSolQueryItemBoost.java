/*
 * Adds a PSolBoost to one child item: field, text and visiting go straight to the child, so only
 * the weight item differs.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolBoost;

import java.io.IOException;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;

/**
 * Applies a PSolBoost to the positions of its child.
 */
public class PSolQueryItemBoost extends PSolQueryItem {

	private final PSolQueryItem child;
	private final PSolBoost boost;

	public PSolQueryItemBoost(PSolQueryItem child, PSolBoost boost) {
		this.child = child;
		this.boost = boost;
	}

	public PSolQueryItem getChildItem() {
		return child;
	}

	@Override
	public String getSearchField() {
		return child.getSearchField();
	}

	// the highlighting rebuilds phrases from "field:text"
	@Override
	public String toString() {
		return child.toString();
	}

	@Override
	PSolWeightItem createWeightItem(IndexSearcher searcher) throws IOException {
		// The child goes through createWeight, not createWeightItem, so its compound-part flag
		// reaches its own weight item. The flag of this wrapper is set on the boost weight item by
		// the base class.
		return new PSolWeightItemBoost(child.createWeight(searcher), boost);
	}

	@Override
	void visit(QueryVisitor visitor, Query parent) {
		child.visit(visitor, parent);
	}
}
