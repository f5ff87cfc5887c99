package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;

import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.ConjunctionUtils;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;

/**
 * Implementation of PostingsEnum for compound phrase matching
 *
 */
public class PostingsEnumPhraseCompound extends PostingsEnumPhrase {


	/**
	 * Union of two iterators, either of which may be null. The current doc is the smaller doc of
	 * the two sides.
	 */
	public static class AlternateDocIdSetIterator extends DocIdSetIterator {
		
		private int doc;
		private DocIdSetIterator lead;
		private DocIdSetIterator other;
		
		AlternateDocIdSetIterator(DocIdSetIterator lead, DocIdSetIterator other) {
			this.lead = lead;
			this.other = other;
			this.doc = -1;
		}
		
		@Override
		public int docID() {
			return doc;
		}

		@Override
		public long cost() {
			long c = 0;
			if (lead != null)
				c += lead.cost();
			if (other != null)
				c += other.cost();
			return c;
		}

		@Override
		public int nextDoc() throws IOException {
			// Only a side at or behind the current doc is moved; a side already ahead keeps its
			// doc.
			while (lead !=null && lead.docID() != DocIdSetIterator.NO_MORE_DOCS && lead.docID() <= doc)
				lead.nextDoc();
			
			while (other !=null && other.docID() != DocIdSetIterator.NO_MORE_DOCS && other.docID() <= doc)
				other.nextDoc();
			
			// At least one side must be non-null.
			if (lead == null)
				doc = other.docID();
			else if (other == null)
				doc = lead.docID();
			else if (lead.docID() < other.docID())
				doc = lead.docID();
			else
				doc = other.docID();
	
			return doc;
		}

		@Override
		public int advance(int target) throws IOException {
			
			if (lead !=null && lead.docID() < target)
				lead.advance(target);

			if (other !=null && other.docID() < target)
				other.advance(target);

			if (lead == null)
				doc = other.docID();
			else if (other == null)
				doc = lead.docID();
			else if (lead.docID() < other.docID())
				doc = lead.docID();
			else
				doc = other.docID();

			return doc;
		}
		
	}

	/**
	 * Item for a compound phrase
	 *
	 */
	public static class Item extends PostingsEnumPhrase.Item {
		
		/**
		 * The parts that must all occur in sequence for a compound match. compoundBgn and
		 * compoundEnd are the positions of the first and last part.
		 */
		public List<Item> compoundList;
		public int		compoundBgn = -1;
		public int		compoundEnd = -1;
		
		/**
		 * Span of the current match: a single postings position, or the compound span.
		 */
		public int		matchBgn = -1;
		public int		matchEnd = -1;

		public boolean  matchPostings = false;
		public boolean  matchCompound = false;

		public Item(PostingsEnum postings, Term term) {
			super(postings, term);
		}
		
		private DocIdSetIterator getApproximationForCompoundList() {

			// A single part is used directly. Several parts are intersected, because a compound
			// match needs every part in the doc.
			if (compoundList.size() == 1)
				return compoundList.get(0).postings;

			else {
				List<DocIdSetIterator> iterators = new ArrayList<>();
				for(var item : compoundList) {
					iterators.add(item.postings);
				}
				return ConjunctionUtils.intersectIterators(iterators);					
			}
		}
		
		@Override
		public DocIdSetIterator createApproximation() {
			
			// The item matches a doc through its own postings or through all compound parts. With
			// both, the union of the two is used.
			if (compoundList == null)
				return postings;

			else if (postings == null)
				return getApproximationForCompoundList();

			else
				return new AlternateDocIdSetIterator(postings, getApproximationForCompoundList());
		}
		
		/**
		 * Must be called whenever an Item is moved to a new document.  
		 */
		public void resetPosition(int docID) throws IOException {
			freqState  = 0;
			postPos    = -1;			
			compoundBgn = -1;
			compoundEnd = -1;
			matchBgn = -1;
			matchEnd = -1;

			// matchCompound is set only if every part is on docID. Parts after the first one that
			// is missing keep their old position state.
			matchPostings = postings != null && postings.docID() == docID;
			
			if (compoundList != null) {
				matchCompound = true;
				for (Item item : compoundList) {
					if (item.postings.docID() != docID) {
						matchCompound = false;
						break;
					}
					item.freqState  = 0;
					item.postPos    = -1;
				}
			}
			else
				matchCompound = false;
		}

		/**
		 * Must be called to advance to the next position within the current document.
		 *
		 * @return	State.Found    -- a postings list element is found at the new position.
		 * 			State.Finshed  -- no more postings list elements at all
		 * 			State.NotFound -- no more postings list elements at this document, move to next document
		 */
		public State nextPosition() throws IOException {
			
			// The lower of the postings position and the compound start is advanced. After
			// resetPosition both are -1, so the first call reads the first position of each.
			int	postPosition   = Integer.MAX_VALUE;
			if (matchPostings && postPos != Integer.MAX_VALUE) {
				postPosition = postPos;
			}
			
			int	compoundPosition = Integer.MAX_VALUE;
			if (matchCompound) {
				compoundPosition = compoundBgn;
			}
			
			if (postPosition == Integer.MAX_VALUE && compoundPosition == Integer.MAX_VALUE)
				return State.Finished;
			
			// If the compound starts at the word's position or one after it, both sources are
			// advanced together.
			if (compoundPosition == postPosition || compoundPosition == postPosition+1) {
				postPos = freqState < postings.freq() ? postings.nextPosition() : Integer.MAX_VALUE;
				freqState++;
				
				if (advanceCompoundToNextPosition() == State.Finished) {
					compoundBgn = Integer.MAX_VALUE;
				}
			}
			else if (postPosition < compoundPosition) {
				postPos = freqState < postings.freq() ? postings.nextPosition() : Integer.MAX_VALUE;
				freqState++;
			}
			else {
				if (advanceCompoundToNextPosition() == State.Finished) {
					compoundBgn = Integer.MAX_VALUE;
				}
			}
			
			// The postings position is reported when it starts before the compound, or when no
			// compound position has been read.
			if (postPos != -1 && postPos != Integer.MAX_VALUE && (compoundBgn == -1 || postPos < compoundBgn)) {
				matchBgn = postPos;
				matchEnd = postPos;
				return State.Found;
			}
			else if (compoundBgn != -1 && compoundBgn != Integer.MAX_VALUE) {
				matchBgn = compoundBgn;
				matchEnd = compoundEnd;
				return State.Found;
			}
			else {
				return State.NotFound;
			}
		}
		
		/**
		 * Checks if the Item has a match at a position following a given position.
		 *
		 * @param currentPos -- position of the preceding match
		 * @return State.Found    -- a postings list element is found at a following position.
		 * 		   State.Finished -- no more postings list elements at all
		 * 		   State.NotFound -- no postings list element at a following position
		 */
		public State advancePosition(int currentPos) throws IOException {
			
			// compute position that should follow postPosition
			
			boolean endOfBlock = (currentPos % 2) == 0;
			// An even position ends a word block, so the next word starts at the next multiple of
			// NEXT_WORD_INCREMENT above it, or one or two after that. For currentPos =
			// k*NEXT_WORD_INCREMENT + r this gives (k+1)*NEXT_WORD_INCREMENT. An odd position
			// expects currentPos + 2 or + 3, and -2 never matches a position.
			int expectedPos1;
			int expectedPos2;
			int expectedPos3;
			if (endOfBlock) {
				expectedPos1 = currentPos + (FieldDefinitions.NEXT_WORD_INCREMENT - (currentPos % FieldDefinitions.NEXT_WORD_INCREMENT));
				expectedPos2 = expectedPos1 + 1;
				expectedPos3 = expectedPos1 + 2;
			}
			else {
				expectedPos1 = currentPos + 2;
				expectedPos2 = -2;
				expectedPos3 = currentPos + 3;
			}

			// The postings are moved to the first position at or past expectedPos1; exhaustion
			// sets postPos to Integer.MAX_VALUE.
			if (matchPostings) {
				if (!advancePosition(this, expectedPos1))
					postPos = Integer.MAX_VALUE;
				else if (postPos == expectedPos1 || postPos == expectedPos2 || postPos == expectedPos3) {
					matchBgn = postPos;
					matchEnd = postPos;
					return State.Found;
				}
			}
			
			if (matchCompound) {
				State state = advanceCompoundToPosition(expectedPos1, expectedPos2, expectedPos3); 
				if (state == State.Found) {
					matchBgn = compoundBgn;
					matchEnd = compoundEnd;
					return state;
				}
				// Finished only when both the postings and the compound parts are exhausted.
				if (state == State.Finished && postPos == Integer.MAX_VALUE)
					return State.Finished;
			}
			
			return State.NotFound;
		}

		/**
		 * Advance all items of the compound list to the next postions after their current positions
		 * that satisfy the condition in advanceCompoundToPosition()
		 *
		 */
		private State advanceCompoundToNextPosition() throws IOException {
			// advance lead item to next position
			Item lead = this.compoundList.get(0);
			// The lead part has no positions left in this doc.
			if (lead.freqState >= lead.postings.freq())
				return State.Finished;
			
			lead.postPos = lead.postings.nextPosition();
			lead.freqState++;
			
			CompoundLoop:
			while (true) {
				
				boolean leadEndOfBlock = (lead.postPos % 2) == 0;
				boolean endOfBlock = leadEndOfBlock;
				int phrasePos = lead.postPos;
				for (int j = 1; j <  this.compoundList.size(); j++) {
					Item item = this.compoundList.get(j);
					
					int expectedPos1;
					int expectedPos2;
					int expectedPos3;
					if (endOfBlock) {
						expectedPos1 = phrasePos + (FieldDefinitions.NEXT_WORD_INCREMENT - (phrasePos % FieldDefinitions.NEXT_WORD_INCREMENT));
						expectedPos2 = expectedPos1 + 1;
						expectedPos3 = expectedPos1 + 2;
					}
					else {
						expectedPos1 = phrasePos + 2;
						expectedPos2 = -2;
						expectedPos3 = phrasePos + 3;
					}
					
					// Each part must sit at one of the expected positions after the previous part.
					if (!advancePosition(item, expectedPos1))
						return State.Finished;
	
					if (item.postPos != expectedPos1 && item.postPos != expectedPos2 && item.postPos != expectedPos3) {

						// On a mismatch the lead moves to the next word position and the whole
						// chain is checked again.
						int nextLeadPos;
						if (leadEndOfBlock)
							nextLeadPos = lead.postPos + (FieldDefinitions.NEXT_WORD_INCREMENT - (lead.postPos % FieldDefinitions.NEXT_WORD_INCREMENT));
						else
							nextLeadPos = lead.postPos + 2;
						if (advancePosition(lead, nextLeadPos))
							continue CompoundLoop;
						else
							return State.Finished;
					}
					
					phrasePos = item.postPos;
					endOfBlock = (phrasePos % 2) == 0;
				}
				
				compoundBgn = lead.postPos;
				compoundEnd = phrasePos; 
				return State.Found;
			}
		}

		/**
		 * Advance all items of the compound list to the next given positions
		 *
		 */
		private State advanceCompoundToPosition(int expectedPos1, int expectedPos2, int expectedPos3) throws IOException {
			
			Item lead = this.compoundList.get(0);
			if (!advancePosition(lead, expectedPos1))
				return State.Finished;

			if (lead.postPos != expectedPos1 && lead.postPos != expectedPos2 && lead.postPos != expectedPos3)
				return State.NotFound;

			boolean endOfBlock = (lead.postPos % 2) == 0;
			
			int phrasePos = lead.postPos;
			for (int j = 1; j <  this.compoundList.size(); j++) {
				Item item = this.compoundList.get(j);
				
				if (endOfBlock) {
					expectedPos1 = phrasePos + (FieldDefinitions.NEXT_WORD_INCREMENT - (phrasePos % FieldDefinitions.NEXT_WORD_INCREMENT));
					expectedPos2 = expectedPos1 + 1;
					expectedPos3 = expectedPos1 + 2;
				}
				else {
					expectedPos1 = phrasePos + 2;
					expectedPos2 = -2;
					expectedPos3 = phrasePos + 3;
				}
				
				if (!advancePosition(item, expectedPos1))
					return State.Finished;

				if (item.postPos != expectedPos1 && item.postPos != expectedPos2 && item.postPos != expectedPos3)
					return State.NotFound;

				endOfBlock = (item.postPos % 2) == 0;
			}
			
			return State.Found;
		}

		/**
		 * Moves item forward until postPos is at or past target and never moves it back. Returns
		 * false when its positions run out first; an item already at or past target reads nothing.
		 */
		private static boolean advancePosition (Item item, int target) throws IOException {
			while (item.postPos < target) {
				if (item.freqState == item.postings.freq())
					return false;
				item.postPos = item.postings.nextPosition();
				item.freqState++;			
			}
			return true;
		}
		
		/**
		 * Returns the start offset of the matching position
		 *
		 */
		public int getMatchBgn() {
			return matchBgn;
		}

		/**
		 * Returns the end offset of the matching position
		 *
		 */
		public int getMatchEnd() {
			return matchEnd;
		}
		
		/**
		 * Returns the boost value for a posting.
		 * 
		 * Must only be called if the last call to either nextPosition(), or advancePosition() returned State.Found
		 *
		 */
		public float getBoost() {
			
			// A compound match gets the average of its parts' boosts; e.g. 1.0 and 0.5 give 0.75.
			if (matchCompound && matchBgn == compoundBgn) {
				float score = 0;
				for (Item item : compoundList)
					score += item.getBoost();
				score /= compoundList.size();
				return score;
			}
			
			return super.getBoost();
		}
	
		/**
		 * Adds Explanations of this Item to the list
		 *
		 * @param	subs -- List to which the Explanation for the document's configuration Item is added 
		 * @param	context  -- Context for the document
		 * @param	doc  -- docId of the document
		 */
		public void getExplain(List<Explanation> subs, LeafReaderContext context, int doc) {
			
			if (matchCompound && matchBgn == compoundBgn) {
				for (Item item : compoundList)
					item.getExplain(subs, context, doc);
			}
			else {
				super.getExplain(subs, context, doc);
			}
		}
	}
	
	
	PostingsEnumPhraseCompound(List<Item> list, ContextCache contextCache, String searchField, boolean isStrict) {
		super((List) list, contextCache, searchField, isStrict);
		// The iterator set by the super constructor is replaced with one that also covers compound
		// alternatives.
		iterator = createApproximation(list);
	}

	
	private DocIdSetIterator createApproximation(List<Item> itemList) {
		
		if (itemList.size() == 1)
			return itemList.get(0).createApproximation();

		else {
			List<DocIdSetIterator> iterators = new ArrayList<>();
			for(var item : itemList) {
				iterators.add(item.createApproximation());
			}
			return ConjunctionUtils.intersectIterators(iterators);
		}
	}

	@Override
	protected boolean advanceToNextPosition() throws IOException {
		
		Item lead = (Item) getItem(0);
		
		// The lead picks a candidate, and each following item must match right after the previous
		// match end. On a miss the lead moves on and the chain is rechecked, while items already
		// advanced only move forward.
		var lstate = lead.nextPosition();
		if (lstate != Item.State.Found)
			return false;
		
		int lastMatchEnd = lead.matchEnd;
		
		Loop:
		while (true) {
			
			int icount = countItems();
			
			for(int j = 1; j < icount; j++) {
				
				Item item = (Item) getItem(j);
	
				var state = item.advancePosition(lastMatchEnd);
				if (state == Item.State.Finished)
					return false;
				else if (state == Item.State.NotFound) {
					lstate = lead.nextPosition();
					if (lstate == Item.State.Found) {
						lastMatchEnd = lead.matchEnd;
						continue Loop;
					}
					else
						return false;
				}
				else {
					lastMatchEnd = item.matchEnd;
				}
			}
			
			return true;
		}
	}
	
	@Override
	protected boolean checkPhraseMatchesStrictMode(int doc) {

		// Strict mode accepts only single-word matches that start a word block, with no token
		// directly before the first word or after the last.
		int icount = countItems();
		
		for(int i = 0; i < icount; i++) {
			int matchBgn = getItem(i).getMatchBgn();
			int matchEnd = getItem(i).getMatchEnd();

			// there should be no compound matches 

			if (matchBgn != matchEnd || matchBgn % FieldDefinitions.NEXT_WORD_INCREMENT != 0)
				return false;
		}
		
		// check for lucene tokens before and after match

		final int firstPos = getItem(0).getMatchBgn();
		final int lastPos = getItem(countItems()-1).getMatchEnd();
		
		// With no positions known for the doc, only the match checks above apply.
		final IntSet termsByDoc = getPositionsByDocId(doc);
		if (termsByDoc != null) {
			for (var pos : termsByDoc) {
				if (pos == (firstPos - FieldDefinitions.NEXT_WORD_INCREMENT))
					return false;
				if (pos == (lastPos + FieldDefinitions.NEXT_WORD_INCREMENT))
					return false;
			}
		}
		
		// if lucene documents are indexes add check here...
		
		return true;
	}
}
