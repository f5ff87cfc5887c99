/*
 * Splits a token wherever its characters switch between digits (with '.' counted as a digit) and
 * anything else, emitting the pieces one per call in term order. splitLetterNumber records the
 * start and end of each piece within the term and the attributes are captured once. Each later
 * piece restores them before cutting its text and shifting its offsets. Every piece keeps the
 * original position increment, word-position flags are set to show where each piece sits, and a
 * token with no switch passes through unchanged.
 */
package de.rennevio.catalogsearch.lucene.analysis.filter;

import de.rennevio.catalogsearch.lucene.analysis.helper.TokenFlags;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.AttributeSource;

public class SplitLetterNumberFilter extends TokenFilter {

	private final CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
	private final OffsetAttribute offsetAttr = addAttribute(OffsetAttribute.class);
	private final FlagsAttribute flagsAttr = addAttribute(FlagsAttribute.class);

	private AttributeSource.State state = null;

	/**
	 * Start and end per piece, two ints each, with room for eight pieces before growing.
	 */
	private int bufferedParts[] = new int[16];
	private int bufferedLen = 0;
	private int bufferedPos = 0;
	
	public SplitLetterNumberFilter(final TokenStream input) {
		super(input);
	}

	@Override
	public boolean incrementToken() throws IOException {

		if (state == null) {
			if (!input.incrementToken()) {
				return false;
			}
			splitLetterNumber(termAttr.buffer(), termAttr.length());
			if (bufferedLen == 0) {
				return true;
			} else if (bufferedLen > 1) {
				// Any split produces at least two pieces, so the state is always captured when
				// splitting occurs.
				state = captureState(); // buffer all attributes for the current term
			}
		}

		if (bufferedPos < bufferedLen) {
			int startOffset = bufferedParts[2 * bufferedPos];
			int endOffset = bufferedParts[2 * bufferedPos + 1];

			if (bufferedPos > 0) {
				// Restore to the next sub-part of the term after we have restored to the (new) current term.
				restoreState(state);
			}

			// Update term
			termAttr.copyBuffer(termAttr.buffer(), startOffset, endOffset-startOffset);
			// Update offset
			offsetAttr.setOffset(offsetAttr.startOffset() + startOffset, offsetAttr.startOffset() + endOffset);
			// A token already at a word start gets WordMid on every piece after the first, one at
			// a word end gets it on every piece but the last, and a token already flagged WordMid
			// gets no further flag.
			if (TokenFlags.isSet(TokenFlags.Flag.WordBgn, flagsAttr)) {
				if (bufferedPos > 0) {
					TokenFlags.setFlag(TokenFlags.Flag.WordMid, flagsAttr);
				}
			} else if (TokenFlags.isSet(TokenFlags.Flag.WordEnd, flagsAttr)) {
				if ((bufferedPos + 1) != bufferedLen) {
					TokenFlags.setFlag(TokenFlags.Flag.WordMid, flagsAttr);
				}
			} else if (!TokenFlags.isSet(TokenFlags.Flag.WordMid, flagsAttr) && (bufferedLen > 1)) {
				// For an unflagged "abc123def" this gives "abc" WordBgn, "123" WordMid and "def"
				// WordEnd.
				if (bufferedPos == 0) {
					TokenFlags.setFlag(TokenFlags.Flag.WordBgn, flagsAttr);
				} else if ((bufferedPos + 1) == bufferedLen) {
					TokenFlags.setFlag(TokenFlags.Flag.WordEnd, flagsAttr);
				} else {
					TokenFlags.setFlag(TokenFlags.Flag.WordMid, flagsAttr);
				}
			}
			
			bufferedPos++;
			if (bufferedPos == bufferedLen) {
				state = null;
				bufferedLen = 0;
				bufferedPos = 0;
			}

			return true;
		}

		return false;

	}

	private enum CharType {
		none, textual, numeric
	}

	// given term, splits words in term by number and letter boundaries
	private void splitLetterNumber(char termBuffer[], int termBufferLength) {

		// none only marks the start, so the first character never causes a split.
		CharType lastType = CharType.none;
		int subStart = 0;

		for (int i = 0; i < termBufferLength; i++) {
			final char c = termBuffer[i];

			CharType type;
			if (Character.isDigit(c)) {
				type = CharType.numeric;
			} else if (c == '.') { // dots are no split chars in numerics
				type = CharType.numeric;
			} else {
				type = CharType.textual;
			}

			// Example: "v1.5" splits once, into "v" and "1.5".
			if ((lastType != CharType.none) && (type != lastType)) {
				saveOffset(subStart, i);
				subStart = i;
			}
			lastType = type;
		}

		// subStart is nonzero only after a split, and then the last piece runs to the end of the
		// term.
		if ((subStart != 0) && (subStart < termBufferLength)) {
			saveOffset(subStart, termBufferLength);
		} 
	}
	
	private void saveOffset(int startOffset, int endOffset) {
		if ((bufferedLen + 1) * 2 > bufferedParts.length) {
			bufferedParts = ArrayUtil.grow(bufferedParts, (bufferedLen + 1) * 2);
		}
		bufferedParts[bufferedLen * 2] = startOffset;
		bufferedParts[bufferedLen * 2 + 1] = endOffset;
		bufferedLen++;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		bufferedLen = 0;
		bufferedPos = 0;
		state = null;
	}

}
