/*
 * Wraps one item together with the name of a document id field. Field and visiting go straight to
 * the item, and the weight item is a PSolWeightItemDoc around the item's own weight item.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import java.io.IOException;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;

/**
 * Moves the matches of its item in an attached document to the catalog lines the document belongs to.
 */
public class PSolQueryItemDoc extends PSolQueryItem {

	private final PSolQueryItem item;
	private final String docIdField;

	public PSolQueryItemDoc(PSolQueryItem item, String docIdField) {
		this.item = item;
		this.docIdField = docIdField;
	}

	public String getDocIdField() {
		return docIdField;
	}

	@Override
	public String getSearchField() {
		return item.getSearchField();
	}

	@Override
	public String toString() {
		// An item that prints as title:lamp gives doc(title:lamp).
		return "doc(" + item + ")";
	}

	@Override
	PSolWeightItem createWeightItem(IndexSearcher searcher) throws IOException {
		return new PSolWeightItemDoc(item.createWeight(searcher), docIdField);
	}

	@Override
	void visit(QueryVisitor visitor, Query parent) {
		item.visit(visitor, parent);
	}
}
