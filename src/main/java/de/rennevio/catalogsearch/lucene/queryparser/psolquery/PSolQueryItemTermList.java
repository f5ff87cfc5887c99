/*
 * Matches any of several alternative terms at one position, each with its own boost. For each
 * segment, every term found in the field's terms adds its postings to a PostingsEnumDisjunct,
 * while visitors and term extraction see all terms. The first entry counts as the original token
 * and names the field for all of them.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolBoost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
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
 * Alternative terms at one position (the original token, its stems and synonyms), each with its own boost.
 */
public class PSolQueryItemTermList extends PSolQueryItem {

	public static class TermItem {
		private final Term term;
		private final PSolBoost boost;

		public TermItem(Term term, PSolBoost boost) {
			this.term = term;
			this.boost = boost;
		}

		public Term getTerm() {
			return term;
		}

		PSolBoost getBoost() {
			return boost;
		}
	}

	private final TermItem[] termList;

	/**
	 * The array must hold at least one term, because the field and the text are read from entry 0;
	 * all entries are looked up in that field.
	 */
	public PSolQueryItemTermList(TermItem[] termList) {
		this.termList = termList;
	}

	public TermItem[] getTermList() {
		return termList;
	}

	@Override
	public String getSearchField() {
		return termList[0].getTerm().field();
	}

	// the original token
	@Override
	public String toString() {
		return termList[0].getTerm().toString();
	}

	@Override
	PSolWeightItem createWeightItem(IndexSearcher searcher) {
		return new WeightItem();
	}

	@Override
	void visit(QueryVisitor visitor, Query parent) {
		if (visitor.acceptField(getSearchField())) {
			// All alternatives are passed in one consumeTerms call, and only when the visitor
			// accepts the field of the first term.
			Term[] terms = new Term[termList.length];
			for (int i = 0; i < termList.length; i++)
				terms[i] = termList[i].getTerm();
			visitor.consumeTerms(parent, terms);
		}
	}

	private class WeightItem extends PSolWeigthItemDefault {

		WeightItem() {
			super(PSolQueryItemTermList.this);
		}

		@Override
		public PostingsEnumData getPostingsEnum(ContextCache context, boolean needPayload) throws IOException {
			Terms terms = context.getTerms(getSearchField());
			if (terms == null)
				return null;

			List<PostingsEnumDisjunct.Item> postList = new ArrayList<>(termList.length);
			// One TermsEnum serves all lookups; seekExact repositions it for each entry.
			TermsEnum te = terms.iterator();
			for (TermItem item : termList) {
				// Entries missing from the segment are skipped. With a stem present and a synonym
				// absent, the disjunction has one entry.
				if (te.seekExact(item.getTerm().bytes())) {
					// the boosts read the payload, whatever the caller asks for
					PostingsEnum postings = te.postings(null, PostingsEnum.PAYLOADS);
					postList.add(new PostingsEnumDisjunct.Item(postings, item.getTerm(), item.getBoost(), 0, false));
				}
			}
			// Null only when no entry exists in this segment.
			if (postList.isEmpty())
				return null;

			return new PostingsEnumData(new PostingsEnumDisjunct(postList), null, postList.size());
		}

		@Override
		public void extractTerms(Set<Term> queryTerms, Consumer<Query> queryConsumer) {
			for (TermItem item : termList)
				queryTerms.add(item.getTerm());
		}
	}
}
