/*
 * Filters a child postings enum down to positions that PSolBoost marks as exact-match positions,
 * whose token is not stemmed and whose payload fits the requested word part. nextDoc and advance
 * skip documents without any such position. A small state machine looks one qualifying position
 * ahead: a new document resets the counters, the next qualifying position is searched for once and
 * held until nextPosition hands it out. freq reports how many qualifying positions have been found
 * so far, not a full count.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolBoost;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.util.BytesRef;

/**
 * This PostingsEnum filters another PostingsEnum to the positions that are exact matches,
 * are not stemmed and match the requested word part.<br>
 * If wordPart is WordPart.WordComplete, only positions without payload are returned, otherwise
 * positions whose payload has the bit of the word part set.
 */
public class PostingsEnumExact extends PostingsEnumBase {
	private final PostingsEnumData childData;
	private final PostingsEnum child;
	private int pos;
	private int freq;
	/**
	 * Number of child positions already read in the current document; it keeps reading within
	 * child.freq().
	 */
	private int freqState;
	private int doc;
	private FieldDefinitions.WordPart wordPart; 

	private enum PositionState {
		uninitialized,
		uncalced,
		calced,
		noMorePositions
	}

	/**
	 * Starts as exhausted, so nextPosition and freq called before the first nextDoc or advance
	 * read no child positions.
	 */
	private PositionState positionState = PositionState.noMorePositions;

	PostingsEnumExact(PostingsEnumData child, FieldDefinitions.WordPart wordPart) {
		this.childData = child;
		this.child = child.postings;
		pos = -1;
		this.wordPart = wordPart;
	}


	@Override
	public int docID() {
		return child.docID();
	}

	@Override
	public int nextDoc() throws IOException {
		do {
			doc = child.nextDoc();
			if (doc == NO_MORE_DOCS) {
				positionState = PositionState.noMorePositions;
				return doc;
			}
			positionState = PositionState.uninitialized;
		} while (!calculateNextPosition()) ;
		return doc;
	}

	@Override
	public int advance(int target) throws IOException {
		while (true) {
			doc = child.advance(target);
			if (doc == NO_MORE_DOCS) {
				positionState = PositionState.noMorePositions;
				return doc;
			}
			positionState = PositionState.uninitialized;
			if (calculateNextPosition()) {
				return doc;
			}
			// The child is already on doc, so the retry targets the next document; doc 7 with no
			// exact position continues from 8.
			target = doc + 1;
		}
	}

	@Override
	public long cost() {
		return child.cost();
	}

	@Override
	public int freq() throws IOException {
		// May look ahead one position: with exact hits at child positions 3 and 7, freq is 1 after
		// nextDoc and becomes 2 once nextPosition has returned 3.
		calculateNextPosition();
		return freq;
	}

	@Override
	public int nextPosition() throws IOException {
		if (calculateNextPosition()) {
			// Marks the held position as consumed so that the following call searches further.
			positionState = PositionState.uncalced;
			return pos;
		}
		return NO_MORE_POSITIONS;
	}

	@Override
	public int startOffset() throws IOException {
		return child.startOffset();
	}

	@Override
	public int endOffset() throws IOException {
		return child.endOffset();
	}

	@Override
	public BytesRef getPayload() throws IOException {
		return child.getPayload();
	}

	@Override
	public int getPhraseEnd() {
		if (child instanceof PostingsEnumBase) {
			return ((PostingsEnumBase) child).getPhraseEnd();
		}
		return super.getPhraseEnd();
	}

	@Override
	public boolean foundInCommonField() {
		if (child instanceof PostingsEnumBase) {
			return ((PostingsEnumBase) child).foundInCommonField();
		}
		return super.foundInCommonField();
	}

	@Override
	public Explanation explain(LeafReaderContext context, int doc) {
		Explanation expl;
		if (child instanceof PostingsEnumBase) {
			expl = ((PostingsEnumBase)child).explain(context, doc);
		} else if (childData.term != null) {
			expl = Explanation.match(1, childData.term.toString());
		} else {
			expl = null;
		}
		return expl;
	}

	@Override
	public IntList getReferencedDocList() {
		if (child instanceof PostingsEnumBase) {
			return ((PostingsEnumBase) child).getReferencedDocList();
		}
		return super.getReferencedDocList();
	}

	/**
	 * Returns true while a qualifying position is held. Uninitialized resets the counters,
	 * uncalced searches, calced reuses pos, and a failed search ends the document.
	 */
	private boolean calculateNextPosition() throws IOException {
		if (positionState == PositionState.uninitialized) {
			freq = 0;
			freqState = 0;
			pos = -1;
			positionState = PositionState.uncalced;
		}
		if (positionState == PositionState.uncalced) {
			if (advanceToNextPosition()) {
				positionState = PositionState.calced;
				freq++;
				return true;
			}
			positionState = PositionState.noMorePositions;
		} else if (positionState == PositionState.calced) {
			return true;
		}
		return false;
	}

	private boolean advanceToNextPosition() throws IOException {
		while (freqState < child.freq()) {
			freqState++;
			pos = child.nextPosition();
			boolean isExact = PSolBoost.isOnExactMatchPosition(pos) && !PSolBoost.isStemmedToken(child) && matchWordPart(wordPart);
			if (isExact) return true;
		}
		return false;
	}

}
