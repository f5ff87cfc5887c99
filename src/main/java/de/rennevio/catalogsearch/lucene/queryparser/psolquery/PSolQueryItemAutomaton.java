package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.lucene.queryparser.IFieldQueryVisitor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.AutomatonQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.util.BytesRef;

/**
 * All terms of a field accepted by an automaton, as one disjunction.
 * The cost limit is shared by all automaton items of a query.
 */
public abstract class PSolQueryItemAutomaton extends PSolQueryItem {

	protected final Term term;
	/**
	 * Shared by all automaton items of a query, and therefore atomic.
	 */
	private final AtomicLong costLimit;

	PSolQueryItemAutomaton(Term term, AtomicLong costLimit) {
		this.term = term;
		this.costLimit = costLimit;
	}

	public Term getTerm() {
		return term;
	}

	// the Lucene query with the automaton of this item
	abstract AutomatonQuery createQuery();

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
		// A new automaton query is created on every call, here and in visit.
		return new WeightItem(createQuery());
	}

	// the varset restoring matches the whole query against the values of the field
	@Override
	void visit(QueryVisitor visitor, Query parent) {
		if (visitor instanceof IFieldQueryVisitor fieldVisitor)
			fieldVisitor.visit(term.field(), createQuery());
		else
			createQuery().visit(visitor);
	}

	private class WeightItem extends PSolWeigthItemDefault {

		private final AutomatonQuery query;

		WeightItem(AutomatonQuery query) {
			super(PSolQueryItemAutomaton.this);
			this.query = query;
		}

		@Override
		public PostingsEnumData getPostingsEnum(ContextCache context, boolean needPayload) throws IOException {
			// Returns null when the field is absent in this leaf or when the automaton accepts no
			// term.
			Terms terms = context.getTerms(term.field());
			if (terms == null)
				return null;

			List<PostingsEnumDisjunct.Item> postList = new ArrayList<>();
			TermsEnum te = query.getTermsEnum(terms);
			for (BytesRef bytes = te.next(); bytes != null; bytes = te.next()) {
				// PAYLOADS also includes positions. The payloads are only read when the caller
				// asks for them.
				PostingsEnum postings = te.postings(null, needPayload ? PostingsEnum.PAYLOADS : PostingsEnum.POSITIONS);
				// The enum may reuse the returned bytes on next(), so the term keeps its own copy.
				postList.add(new PostingsEnumDisjunct.Item(postings, new Term(term.field(), BytesRef.deepCopyOf(bytes))));
			}
			if (postList.isEmpty())
				return null;

			return new PostingsEnumData(new PostingsEnumAutomaton(postList, costLimit), null, postList.size());
		}

		// the highlighter expands the multi term query itself
		@Override
		public void extractTerms(Set<Term> queryTerms, Consumer<Query> queryConsumer) {
			queryConsumer.accept(query);
		}
	}
}
