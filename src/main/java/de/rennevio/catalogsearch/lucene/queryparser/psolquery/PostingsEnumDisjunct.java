package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolBoost;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.util.BytesRef;

/**
 * A disjunction of PostingsEnums.
 */
public class PostingsEnumDisjunct extends PostingsEnumBase {
	/**
	 * An item of a PostingsEnumDisjunct. Holds a PostingsEnum and all necessary data to iterate trough
	 * postings.
	 */
	public static class Item {
		public PostingsEnum postings;
		public Term         term;
		public PSolBoost    boost;
		public int posBase;
		/**
		 * pos is -1 before the first position of the doc and -2 when the item is not on the
		 * current doc. Otherwise it is the child's position plus posBase.
		 */
		public int pos;
		/**
		 * Number of positions already read from this item's postings in the current doc.
		 */
		public int freqState;
		/**
		 * Index in postList of the next item on the current doc, or -1 at the end of the chain.
		 */
		public int nextItem;
		public boolean isCommonField;

		public Item(PostingsEnum postings, Term term) {
			this(postings, term, null, 0, false);

		}

		public Item(PostingsEnum postings, Term term, PSolBoost boost, int posBase, boolean isCommonField) {
			this.postings  = postings;
			this.term      = term;
			this.boost     = boost;
			this.posBase   = posBase;
			this.isCommonField = isCommonField;
		}


	}	
	protected int doc;
	private int minPosIndex;
	protected int freq;
	/**
	 * freq() recomputes the sum only while freq equals freqState. A new doc sets both to 0, which
	 * forces a recompute.
	 */
	private int freqState;
	protected final Item[] postList;
	// The postings of postList, kept as a plain array
	protected final PostingsEnum[] postings;
	protected int firstItem;

	PostingsEnumDisjunct(List<Item> list) {

		doc = -1;
		minPosIndex = -1;
		freq = 0;
		freqState = 0;
		postList = new Item[list.size()];
		postings = new PostingsEnum[list.size()];
		for (int i = 0;i<list.size();i++) {
			postList[i] = list.get(i);
			postings[i] = postList[i].postings;
		}
	}

	@Override
	public int docID() {
		return doc;
	}

	@Override
	public int nextDoc() throws IOException {
		// Once exhausted the disjunction stays on NO_MORE_DOCS and no child is moved again.
		if (doc != NO_MORE_DOCS) {
			int minDoc = NO_MORE_DOCS;
			int d;
			for (PostingsEnum post : postings) {
				d = post.docID();
				// No resetPositions will be done, if we aren't at the
				// the current position, then the next position
				// will still be the first position available
				// otherwise it is probably the case that we are done with
				// this doc and we need to move to the net one.
				if (d <= doc) {
					d = post.nextDoc();			
				}
				if (d < minDoc) {
					minDoc = d;
				} 
			}

			doc = minDoc;
			if (doc != NO_MORE_DOCS) {
				resetPositions(doc);
				freq = 0;
				freqState = 0;
			}
		}
		return doc;
	}

	@Override
	public int advance(int target) throws IOException {
		// The smallest child doc at or past target becomes the current doc. If every child is
		// exhausted the result is NO_MORE_DOCS.
		doc = NO_MORE_DOCS;
		for (PostingsEnum post : postings) {
			int d = post.docID();
			if (d < target) {
				d = post.advance(target);
			}			
			if (d < doc) {
				doc = d;
			}
		}
		if (doc != NO_MORE_DOCS) {
			resetPositions(doc);
			freq = 0;
			freqState = 0;
		}

		return doc;
	}

	@Override
	public long cost() {
		long sumCost = 0;
		for (PostingsEnum post : postings) {
			long c = post.cost();
			// Costs of zero or less are not added.
			if (c > 0) {
				sumCost += c;
			}
		}
		return sumCost;
	}

	@Override
	public int freq() throws IOException {
		if (freq == freqState) {
			freq = 0;
			if (doc != -1 && doc != NO_MORE_DOCS) {
				for (int i = firstItem; i != -1; ) {
					Item item = postList[i];
					int f = item.postings.freq();
					if (f > 0) {
						freq += f;
					}
					i = item.nextItem;
				}
			}
		}
		return freq;
	}

	/**
	 * Links all items that are positioned on docID into a list starting at firstItem
	 * (chained by nextItem, ended by -1) and resets their position state.
	 * @param docID the current document
	 * @return the number of items positioned on docID
	 * @throws IOException
	 */
	protected int resetPositions(int docID) throws IOException {
		int matchingDocNum = 0;
		freq = 0;
		freqState = 0;
		minPosIndex = -1;
		firstItem = -1;
		
		// Walking backwards and prepending keeps the chain in ascending postList order.
		for (int i=postList.length;i > 0;) {
			--i;
			Item item = postList[i];
			if (item.postings.docID() == docID) {
				item.freqState = 0;
				item.pos = -1;
				item.nextItem = firstItem;
				firstItem = i;
				matchingDocNum++;
			} else {
				// no Position is set for this
				item.pos = -2;
			}
		}
		return matchingDocNum;
	}


	@Override
	public int nextPosition() throws IOException {
		int lastMinPosIndex = minPosIndex;
		minPosIndex = -1;
		freqState++;

		if (doc == -1 || doc == NO_MORE_DOCS) {
			return NO_MORE_POSITIONS;
		}

		// The first call for a doc reads one position from every chained item. Later calls only
		// advance the item that gave the last minimum.
		if (freqState == 1) {
			return firstPosition();
		}

		return advancePosition(lastMinPosIndex);
	}

	private int firstPosition() throws IOException {
		int minpos = Integer.MAX_VALUE;
		// We have a new docId, so we have to reset our accounting here
		int prevItem = -1;
		for (int i = firstItem; i != -1;) {
			final Item item = postList[i];
			// the current item has a next position
			if (item.postings.freq() > item.freqState) {
				item.pos = item.postings.nextPosition()+item.posBase;
				item.freqState++;

				if (item.pos < minpos) {
					minpos        = item.pos;
					minPosIndex   = i;
				}
			} else {
				item.pos = -2;
				if (prevItem == -1) {
					firstItem = i;
				} else {
					postList[prevItem].nextItem = i;
				}
			}
			prevItem = i;
			i = item.nextItem;
		}

		// Integer.MAX_VALUE, the same as NO_MORE_POSITIONS, when no item had a position.
		return minpos;
	}

	private int advancePosition(int lastMinPosIndex) throws IOException {
		if (lastMinPosIndex != -1) {
			Item mItem = postList[lastMinPosIndex];
			if (mItem.postings.freq() > mItem.freqState) {
				mItem.pos = mItem.postings.nextPosition()+mItem.posBase;
				mItem.freqState++;
			} else {
				// An exhausted item gets Integer.MAX_VALUE so it never wins the minimum again.
				mItem.pos = Integer.MAX_VALUE;
			}	
		}
		int minPos = Integer.MAX_VALUE;
		for (int i= firstItem; i != -1;) {
			Item item = postList[i];
			int curpos = item.pos;
			// The scan stops at the first item whose posBase exceeds the best position so far.
			// Items after it in the chain are not looked at.
			if ( item.posBase > minPos) {
				break;
			}
			if (curpos < minPos) {
				minPos      = curpos;
				minPosIndex = i;
			} 
			i = item.nextItem;
		}
		return minPos;
	}

	@Override
	public int startOffset() throws IOException {
		// Offsets, payload and the match data below come from the item that gave the last returned
		// position. minPosIndex is -1 before any position of the doc.
		if (minPosIndex != -1) {
			return postList[minPosIndex].postings.startOffset();
		} 

		return -1;
	}

	@Override
	public int endOffset() throws IOException {
		if (minPosIndex != -1) {
			return postList[minPosIndex].postings.endOffset();
		} 

		return -1;
	}

	@Override
	public BytesRef getPayload() throws IOException {
		if (minPosIndex != -1) {
			return postList[minPosIndex].postings.getPayload();
		} 

		return null;
	}

	@Override
	public int getPhraseEnd() {
		if (minPosIndex != -1) {
			Item item = postList[minPosIndex];
			PostingsEnum posting = item.postings;
			if (posting instanceof PostingsEnumBase) {
				PostingsEnumBase basePost = (PostingsEnumBase)posting;
				int phraseEnd = basePost.getPhraseEnd();
				if (phraseEnd != -1) {
					// posBase is added so the phrase end is in the same position space as
					// nextPosition.
					return item.posBase+basePost.getPhraseEnd();
				}
			}
		}

		return -1;
	}

	@Override
	public boolean foundInCommonField() {
		if (minPosIndex != -1) {
			Item item = postList[minPosIndex];
			return item.isCommonField;
		} 
		return false;
	}

	@Override
	public float getBoost() {
		float score = 1.0f;
		if (minPosIndex != -1) {
			Item item = postList[minPosIndex];
			if (item.boost != null) {
				// The boost is computed at item.pos, which already includes posBase.
				score = item.boost.computeBoost(item.pos, item.postings);
			}
			if (item.postings instanceof PostingsEnumBase) {
				PostingsEnumBase basePost = (PostingsEnumBase) item.postings;
				score *= basePost.getBoost();
			}
		}
		return score;
	}

	@Override
	public Explanation explain(LeafReaderContext context, int doc) {
		Explanation expl = null;
		if (minPosIndex != -1) {
			Item item = postList[minPosIndex];
			if (item.postings instanceof PostingsEnumBase) {
				PostingsEnumBase basePost = (PostingsEnumBase)item.postings;
				expl = basePost.explain(context, doc);
			} else if (item.term != null) {
				expl = Explanation.match(1,  item.term.toString());
			}
			if (item.boost != null) {
				float score = item.boost.computeBoost(item.pos, item.postings);
				if (score != 1.0f) {	// if score is equal to 1.0 then there is no change 
					// If we have no explanation, the use a default explanation with score == 1.0
					float childScore = expl == null ? 1.0f : expl.getValue().floatValue();
					expl = Explanation.match(childScore * score, item.boost.explainBoost(item.pos,  item.postings), expl);
				}
			}
		} else {
			// Without a current position, the first item positioned on doc is explained.
			for (Item postItem : postList) {
				if (postItem.postings.docID() == doc) {
					if (postItem.postings instanceof PostingsEnumBase) {
						PostingsEnumBase basePost = (PostingsEnumBase)postItem.postings;
						return basePost.explain(context, doc);
					} else if (postItem.term != null) {
						return Explanation.match(1,  postItem.term.toString());
					}
				}
			}
		}
		return expl;
	}

	@Override
	public IntList getReferencedDocList() {
		if (minPosIndex != -1) {
			PostingsEnum posting = postList[minPosIndex].postings;
			if (posting instanceof PostingsEnumBase) {
				PostingsEnumBase basePost = (PostingsEnumBase)posting;
				return basePost.getReferencedDocList();
			}
		}
		return null;
	}

}
