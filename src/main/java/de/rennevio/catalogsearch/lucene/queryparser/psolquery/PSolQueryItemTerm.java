/*
 * Matches one exact term. The weight item seeks it in a segment's terms of the field and hands on
 * its postings, while the visitor and term extraction report the term itself.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import java.io.IOException;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;

/**
 * A single term.
 */
public class PSolQueryItemTerm extends PSolQueryItem {

	private final Term term;

	public PSolQueryItemTerm(Term term) {
		this.term = term;
	}

	public Term getTerm() {
		return term;
	}

	@Override
	public String getSearchField() {
		return term.field();
	}

	@Override
	public String toString() {
		return term.toString();
	}

	@Override
	PSolWeightItem createWeightItem(IndexSearcher searcher) {
		return new WeightItem();
	}

	@Override
	void visit(QueryVisitor visitor, Query parent) {
		// Terms are reported against the given parent rather than this item, since items are no
		// Lucene queries.
		if (visitor.acceptField(term.field()))
			visitor.consumeTerms(parent, term);
	}

	private class WeightItem extends PSolWeigthItemDefault {

		WeightItem() {
			super(PSolQueryItemTerm.this);
		}

		@Override
		public PostingsEnumData getPostingsEnum(ContextCache context, boolean needPayload) throws IOException {
			Terms terms = context.getTerms(term.field());
			// A segment lacking the field, or lacking the term below, gives null instead of empty
			// postings.
			if (terms == null)
				return null;

			TermsEnum te = terms.iterator();
			if (!te.seekExact(term.bytes()))
				return null;

			// PAYLOADS includes positions, so with either flag the caller can read positions.
			PostingsEnum postings = te.postings(null, needPayload ? PostingsEnum.PAYLOADS : PostingsEnum.POSITIONS);
			return new PostingsEnumData(postings, term, 1.0f);
		}

		@Override
		public void extractTerms(Set<Term> queryTerms, Consumer<Query> queryConsumer) {
			queryTerms.add(term);
		}
	}
}
