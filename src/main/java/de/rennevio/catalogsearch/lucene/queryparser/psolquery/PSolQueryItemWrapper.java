/*
 * Lets a plain Lucene query stand as an item. At weight time the query is rewritten and weighted
 * once. For each segment, its scorer's document iterator is wrapped as a postings enum without
 * positions, and the score of each matching document serves as the boost. Visiting and term
 * extraction hand on the whole query.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.lucene.search.ValueRangeQuery;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MultiTermQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.Weight;
import org.apache.lucene.util.BytesRef;

/**
 * A plain Lucene query inside the item tree (untokenized fields, numeric ranges).
 */
public class PSolQueryItemWrapper extends PSolQueryItem {

	private final Query query;

	public PSolQueryItemWrapper(Query query) {
		this.query = query;
	}

	public Query getQuery() {
		return query;
	}

	@Override
	public String getSearchField() {
		// Only term, multi-term and value range queries name a field here; any other query, such
		// as a boolean query, gives an empty string.
		if (query instanceof TermQuery termQuery)
			return termQuery.getTerm().field();
		else if (query instanceof MultiTermQuery multiTermQuery)
			return multiTermQuery.getField();
		else if (query instanceof ValueRangeQuery rangeQuery)
			return rangeQuery.field;
		else
			return "";
	}

	@Override
	public String toString() {
		return query.toString();
	}

	/**
	 * The query is rewritten first because IndexSearcher.createWeight works on rewritten queries.
	 * ScoreMode.COMPLETE keeps scorer.score() available for the boost.
	 */
	@Override
	PSolWeightItem createWeightItem(IndexSearcher searcher) throws IOException {
		// the score of the wrapped query is the boost of its matches
		return new WeightItem(searcher.createWeight(searcher.rewrite(query), ScoreMode.COMPLETE, 1.0f));
	}

	@Override
	void visit(QueryVisitor visitor, Query parent) {
		// The parent is not used: the wrapped query visits itself, so its terms are reported
		// against it.
		query.visit(visitor);
	}

	private class WeightItem extends PSolWeigthItemDefault {

		private final Weight weight;

		WeightItem(Weight weight) {
			super(PSolQueryItemWrapper.this);
			this.weight = weight;
		}

		@Override
		public PostingsEnumData getPostingsEnum(ContextCache context, boolean needPayload) throws IOException {
			// A null scorer means no document of this segment matches, so no postings are
			// returned.
			Scorer scorer = weight.scorer(context.getLeafReaderContext());
			if (scorer == null)
				return null;

			// Only a term query has a single term to pass on; for other queries the term stays
			// null.
			Term term = query instanceof TermQuery termQuery ? termQuery.getTerm() : null;
			return new PostingsEnumData(new PostingsEnumScorer(weight, scorer), term, 1.0f);
		}

		@Override
		public void extractTerms(Set<Term> queryTerms, Consumer<Query> queryConsumer) {
			queryConsumer.accept(query);
		}
	}

	/**
	 * The documents of a Lucene scorer, without positions; the score is the boost.
	 */
	private static class PostingsEnumScorer extends PostingsEnumBase {

		private final Weight weight;
		private final Scorer scorer;
		private final DocIdSetIterator iterator;

		PostingsEnumScorer(Weight weight, Scorer scorer) {
			this.weight = weight;
			this.scorer = scorer;
			// The iterator is taken once and drives docID, nextDoc, advance and cost, so the
			// scorer and this enum stay on the same document.
			this.iterator = scorer.iterator();
		}

		@Override
		public int docID() {
			return iterator.docID();
		}

		@Override
		public int nextDoc() throws IOException {
			return iterator.nextDoc();
		}

		@Override
		public int advance(int target) throws IOException {
			return iterator.advance(target);
		}

		@Override
		public long cost() {
			return iterator.cost();
		}

		@Override
		public int freq() {
			// One pseudo position per document, so a reader that loops up to freq() calls
			// nextPosition once.
			return 1;
		}

		// no position: PostingsEnumDisjunct adds its posBase
		@Override
		public int nextPosition() {
			return -1;
		}

		@Override
		public int startOffset() {
			return -1;
		}

		@Override
		public int endOffset() {
			return -1;
		}

		@Override
		public BytesRef getPayload() {
			return null;
		}

		@Override
		public float getBoost() {
			try {
				// Scores the scorer's current document. The IOException is rethrown unchecked
				// because the overridden method declares none.
				return scorer.score();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public Explanation explain(LeafReaderContext context, int doc) {
			try {
				// The explanation comes from the wrapped weight, with IO failures rethrown
				// unchecked the same way.
				return weight.explain(context, doc);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}
}
