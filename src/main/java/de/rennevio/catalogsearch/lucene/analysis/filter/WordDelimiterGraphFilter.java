package de.rennevio.catalogsearch.lucene.analysis.filter;

import de.rennevio.catalogsearch.lucene.analysis.helper.TokenFlags;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.ArrayUtil;
import org.apache.lucene.util.AttributeSource;

/**
 * Splits words at delimiters and letter/digit changes into word and number parts (see {@link WordDelimiterIterator}).
 * Each part gets its own offsets, with two or more parts they are flagged WordBgn, WordMid and WordEnd.
 * Keyword tokens and words without delimiters pass unchanged, words of delimiters only are dropped.
 */
public final class WordDelimiterGraphFilter extends TokenFilter {

	private final CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
	private final OffsetAttribute offsetAttr = addAttribute(OffsetAttribute.class);
	private final PositionIncrementAttribute posIncAttr = addAttribute(PositionIncrementAttribute.class);
	private final FlagsAttribute flagsAttr = addAttribute(FlagsAttribute.class);
	private final KeywordAttribute keywordAttr = addAttribute(KeywordAttribute.class);

	private final WordDelimiterIterator iterator;

	private AttributeSource.State state = null;

	/**
	 * Start and end of part i within the term sit at 2*i and 2*i+1. bufferedPos is the next part
	 * to emit.
	 */
	private int bufferedParts[] = new int[16];
	private int bufferedLen = 0;
	private int bufferedPos = 0;

	// position increments of dropped tokens, added to the next token
	private int droppedPosInc = 0;

	public WordDelimiterGraphFilter(TokenStream in, boolean keepEnglishPossessive, boolean keepWildcard) {
		super(in);
		iterator = new WordDelimiterIterator(keepEnglishPossessive, keepWildcard);
	}

	@Override
	public boolean incrementToken() throws IOException {

		// Reads input until a term yields parts. Keyword and undivided terms pass unchanged, and
		// terms of delimiters only are dropped with their increment carried over.
		while (bufferedPos == bufferedLen) {
			if (!input.incrementToken()) {
				return false;
			}
			if (keywordAttr.isKeyword() || !splitWord(termAttr.buffer(), termAttr.length())) {
				addDroppedPosInc();
				return true;
			}
			if (bufferedLen == 0) {
				droppedPosInc += posIncAttr.getPositionIncrement();
			} else {
				// The state is only needed for the later parts, because emitting a part overwrites
				// the term text.
				state = captureState(); // buffer all attributes for the current term
			}
		}

		int partStart = bufferedParts[2 * bufferedPos];
		int partEnd = bufferedParts[2 * bufferedPos + 1];

		// Later parts restore the whole term and follow at increment 1. The first part uses the
		// current attributes and takes the carried increments.
		if (bufferedPos > 0) {
			// Restore to the next sub-part of the term after we have restored to the (new) current term.
			restoreState(state);
			posIncAttr.setPositionIncrement(1);
		} else {
			addDroppedPosInc();
		}

		// Update offset, if the offsets match the term text
		int startOffset = offsetAttr.startOffset();
		// Offsets are adjusted only if they span the term text: "M6-8" at 10-14 gives part "8"
		// (3-4) the offsets 13-14.
		if (offsetAttr.endOffset() - startOffset == termAttr.length()) {
			offsetAttr.setOffset(startOffset + partStart, startOffset + partEnd);
		}
		// Update term
		termAttr.copyBuffer(termAttr.buffer(), partStart, partEnd - partStart);

		// A single part ("-M6" gives "M6") gets no position flag.
		if (bufferedLen > 1) {
			if (bufferedPos == 0) {
				TokenFlags.setFlag(TokenFlags.Flag.WordBgn, flagsAttr);
			} else if ((bufferedPos + 1) == bufferedLen) {
				TokenFlags.setFlag(TokenFlags.Flag.WordEnd, flagsAttr);
			} else {
				TokenFlags.setFlag(TokenFlags.Flag.WordMid, flagsAttr);
			}
		}

		bufferedPos++;
		return true;
	}

	// buffers the parts of the term; false if the term has no delimiters
	private boolean splitWord(char termBuffer[], int termBufferLength) {
		bufferedLen = 0;
		bufferedPos = 0;
		iterator.setText(termBuffer, termBufferLength);
		while (iterator.next() != WordDelimiterIterator.DONE) {
			// A first part that spans the whole term means there is nothing to split.
			if ((iterator.current == 0) && (iterator.end == termBufferLength)) {
				return false;
			}
			saveOffset(iterator.current, iterator.end);
		}
		return true;
	}

	private void saveOffset(int startOffset, int endOffset) {
		if ((bufferedLen + 1) * 2 > bufferedParts.length) {
			bufferedParts = ArrayUtil.grow(bufferedParts, (bufferedLen + 1) * 2);
		}
		bufferedParts[bufferedLen * 2] = startOffset;
		bufferedParts[bufferedLen * 2 + 1] = endOffset;
		bufferedLen++;
	}

	private void addDroppedPosInc() {
		posIncAttr.setPositionIncrement(posIncAttr.getPositionIncrement() + droppedPosInc);
		droppedPosInc = 0;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		bufferedLen = 0;
		bufferedPos = 0;
		droppedPosInc = 0;
		state = null;
	}

}
