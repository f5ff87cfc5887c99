/*
 * Splits colon-separated class identifiers into one token per segment: each non-empty segment
 * before a ':' becomes a class name wrapped in '$', and the text after the last ':' stays plain.
 * incrementToken takes one upstream token and splitClassId records its parts as offsets into the
 * term. The parts are then emitted one per call, restoring the captured attributes before each
 * later part; for example "abc:def:42" yields "$abc$", "$def$" and "42".
 */
package de.rennevio.catalogsearch.lucene.analysis.filter;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.AttributeSource;

public class ClassidFilter extends TokenFilter {

	private final CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
	private final OffsetAttribute offsetAttr = addAttribute(OffsetAttribute.class);
	private final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);

	private AttributeSource.State state = null;

	/**
	 * Four ints per part: start and end within the term, position increment, and 1 for a class
	 * name or 0 otherwise. The initial size leaves room for three parts.
	 */
	private int bufferedParts[] = new int[12];
	private int bufferedLen = 0;
	private int bufferedPos = 0;
	
	private final static char[] eClassPrefix = new char[] { 'e', 'c', 'l', 'a', 's', 's' };

	private final boolean isIndexer; 
	
	public ClassidFilter(final TokenStream input, boolean isIndexer) {
		super(input);
		this.isIndexer = isIndexer;
	}

	@Override
	public boolean incrementToken() throws IOException {

		if (state == null) {
			if (!input.incrementToken()) {
				return false;
			}
			splitClassId(termAttr.buffer(), termAttr.length());
			// No part recorded means no ':' split the term, so the token is returned as it
			// arrived.
			if (bufferedLen == 0) {
				return true;
			} else if (bufferedLen > 1) {
				state = captureState(); // buffer all attributes for the current term
			}
		}

		if (bufferedPos < bufferedLen) {
			int startOffset = bufferedParts[4 * bufferedPos];
			int endOffset = bufferedParts[4 * bufferedPos + 1];
			int increment = bufferedParts[4 * bufferedPos + 2];
			int isClassName = bufferedParts[4 * bufferedPos + 3];

			if (bufferedPos > 0) {
				// Restore to the next sub-part of the term after we have restored to the (new) current term.
				restoreState(state);
			}

			// Update term; class name parts are wrapped in '$'
			if (isClassName == 1) {
				// resizeBuffer keeps the existing characters and System.arraycopy handles the
				// overlapping move, so the segment shifts right by one to make room for the
				// leading '$'.
				int tlength = endOffset-startOffset;
				termAttr.resizeBuffer(tlength + 2);
				System.arraycopy(termAttr.buffer(), startOffset, termAttr.buffer(), 1, tlength);
				termAttr.buffer()[0] = '$';
				termAttr.buffer()[tlength + 1] = '$';
				termAttr.setLength(tlength + 2);
			} else {
				termAttr.copyBuffer(termAttr.buffer(), startOffset, endOffset-startOffset);
			}
			// Update offset
			offsetAttr.setOffset(offsetAttr.startOffset() + startOffset, offsetAttr.startOffset() + endOffset);
			posIncAtt.setPositionIncrement(increment);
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

	// given term, splits it at ':' separators; parts before a separator are class names
	private void splitClassId(char termBuffer[], int termBufferLength) {
		int subStart = 0;

		for (int i = 0; i < termBufferLength; i++) {
			final char c = termBuffer[i];
			if (c == ':') {

				if (i > subStart) {
					saveOffset(subStart, i, 1, 1);
					// At index time only, a first segment of a term longer than six characters
					// that starts with "eclass" also yields "$eclass$" with increment 0, stacked
					// on the same position; for "eclass5:12" the parts are "$eclass5$", "$eclass$"
					// and "12".
					if (isIndexer && (subStart == 0)) {
						if (iseClass(termBuffer, termBufferLength)) {
							saveOffset(0, 6, 0, 1);
						}
					}
				}
				subStart = i + 1;
			}
		}

		// A trailing segment is saved only if some ':' was seen: ":abc" gives the single plain
		// part "abc", while "abc:" gives only "$abc$".
		if ((subStart != 0) && (subStart < termBufferLength)) {
			saveOffset(subStart, termBufferLength, 1, 0);
		} 
	}
	
	boolean iseClass(final char[] termBuffer, int termBufferLength) {
		if (termBufferLength > eClassPrefix.length) {
			return Arrays.equals(termBuffer, 0, eClassPrefix.length, eClassPrefix, 0, eClassPrefix.length);
		} else {
			return false;
		}
	}
	
	private void saveOffset(int startOffset, int endOffset, int increment, int isClassName) {
		if ((bufferedLen + 1) * 4 > bufferedParts.length) {
			bufferedParts = ArrayUtil.grow(bufferedParts, (bufferedLen + 1) * 4);
		}
		bufferedParts[bufferedLen * 4] = startOffset;
		bufferedParts[bufferedLen * 4 + 1] = endOffset;
		bufferedParts[bufferedLen * 4 + 2] = increment;
		bufferedParts[bufferedLen * 4 + 3] = isClassName;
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
