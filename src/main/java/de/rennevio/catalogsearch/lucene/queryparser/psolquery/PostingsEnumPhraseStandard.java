package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.ConjunctionUtils;
import org.apache.lucene.search.DocIdSetIterator;

/**
 * Implementation of PostingsEnum for standard phrase matching
 *
 */
public class PostingsEnumPhraseStandard extends PostingsEnumPhrase {

	/**
	 * Item for a standard phrase
	 *
	 */
	public static class Item extends PostingsEnumPhrase.Item {
		
		public Item(PostingsEnum postings, Term term) {
			super(postings, term);
		}
		
		@Override
		public DocIdSetIterator createApproximation() {
			return this.postings;
		}

		/**
		 * Must be called whenever an Item is moved to a new document.  
		 */
		public void resetPosition(int docID) throws IOException {
			// Starts each document with no positions read, and with postPos below every real
			// position so that advancePosition always reads at least once.
			freqState  = 0;
			postPos    = -1;			
		}

		/**
		 * Must be called to advance to the next position within the current document.
		 *
		 * @return	State.Found    -- a postings list element is found at the new position.
		 * 			State.Finshed  -- no more postings list elements at this document
		 */
		public State nextPosition() throws IOException {
			
			// PostingsEnum.nextPosition may be called at most freq() times per document, and
			// freqState counts the calls already made.
			if (freqState < postings.freq()) {
				postPos = postings.nextPosition();
				freqState++;
				return State.Found;
			}

			return State.Finished;
		}
		
		/**
		 * Advances the Item to the first position at or after a given position.
		 *
		 * @param currentPos -- position to advance to
		 * @return State.Found    -- a postings list element is found at or after the given position.
		 * 		   State.Finished -- no more postings list elements at this document
		 */
		public State advancePosition(int currentPos) throws IOException {
			
			// Positions come in ascending order, so this stops at the first one at or after
			// currentPos. If the current position already qualifies, nothing is read.
			while (this.postPos < currentPos) {
				
				// Finished means every position of this document has been read.
				if (freqState == postings.freq())
					return State.Finished;

				postPos = postings.nextPosition();
				freqState++;
			}
			
			return State.Found;
		}
		
		/**
		 * Returns the start offset of the matching position
		 *
		 */
		public int getMatchBgn() {
			return postPos;
		}

		/**
		 * Returns the end offset of the matching position
		 *
		 */
		public int getMatchEnd() {
			// A single term covers one position, so begin and end are equal.
			return postPos;
		}
	}

	PostingsEnumPhraseStandard(List<Item> list, ContextCache contextCache, String searchField, boolean isStrict) {
		super((List) list, contextCache, searchField, isStrict);
		iterator = createApproximation(list);
	}

	private DocIdSetIterator createApproximation(List<Item> itemList) {

		if (itemList.size() == 1)
			return itemList.get(0).postings;

		else {
			List<DocIdSetIterator> iterators = new ArrayList<>();
			for(var item : itemList) {
				iterators.add(item.postings);
			}
			// The conjunction yields only documents that contain every term. Whether the terms are
			// adjacent is checked afterwards in advanceToNextPosition.
			return ConjunctionUtils.intersectIterators(iterators);
		}
	}

	@Override
	protected boolean advanceToNextPosition() throws IOException {
		
		Item lead = (Item) getItem(0);
		
		// Each call resumes the lead after its previous phrase start, so every start is tried
		// once.
		var lstate = lead.nextPosition();
		if (lstate != Item.State.Found)
			return false;
		
		Loop:
		while (true) {
			
			final int phrasePos = lead.postPos;
			
			int icount = countItems();
			
			for(int j = 1; j < icount; j++) {
				
				Item item = (Item) getItem(j);
	
				int expectedPos = phrasePos + j;  //<-- use position increment for terms instead of +1
				
				// Items only move forward, so if item j has no position at or after this one, no
				// later phrase start can match in this document either.
				if (item.advancePosition(expectedPos) == Item.State.Finished)
					return false;

				// Item j skipped past its expected slot, so this start fails. The lead moves on,
				// and the other items keep their positions because every later start lies further
				// right.
				if (item.postPos != expectedPos) {
					var state = lead.advancePosition(phrasePos + 1);
					if (state == Item.State.Found)
						continue Loop;
					else
						return false;
				}
			}
			
			return true;
		}
	}
	
	@Override
	protected boolean checkPhraseMatchesStrictMode(int doc) {

		// check for lucene tokens before and after match
		
		final int firstPos = getItem(0).getMatchBgn();
		final int lastPos = getItem(countItems()-1).getMatchEnd();
		
		// The match is rejected when any position in the set touches the phrase. For example, a
		// phrase at 4..6 is rejected if the set holds 3 or 7. A null set skips this check.
		final IntSet termsByDoc = getPositionsByDocId(doc);
		if (termsByDoc != null) {
			for (var pos : termsByDoc) {
				if (pos == (firstPos - 1))
					return false;
				if (pos == (lastPos + 1))
					return false;
			}
		}
		
		// if lucene documents are indexes add check here...
		
		return true;
	}
}
