/*
 * Restricts one term item to a word part. Field, text and visited terms are those of the term
 * item; the restriction lives only in the PSolWeightItemExact built at weight time.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;

import java.io.IOException;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;

/**
 * A term that matches only unstemmed positions of the given word part.
 */
public class PSolQueryItemExact extends PSolQueryItem {

	private final PSolQueryItemTerm termItem;
	private final FieldDefinitions.WordPart wordPart;

	public PSolQueryItemExact(PSolQueryItemTerm termItem, FieldDefinitions.WordPart wordPart) {
		this.termItem = termItem;
		this.wordPart = wordPart;
	}

	public PSolQueryItemTerm getTermQuery() {
		return termItem;
	}

	@Override
	public String getSearchField() {
		return termItem.getSearchField();
	}

	// "field:text", split by the highlighting
	@Override
	public String toString() {
		return termItem.toString();
	}

	@Override
	PSolWeightItem createWeightItem(IndexSearcher searcher) throws IOException {
		// createWeight copies the compound-part flag of the term item to its weight item before
		// this wrapper takes that weight item.
		return new PSolWeightItemExact(termItem.createWeight(searcher), wordPart);
	}

	@Override
	void visit(QueryVisitor visitor, Query parent) {
		termItem.visit(visitor, parent);
	}
}
