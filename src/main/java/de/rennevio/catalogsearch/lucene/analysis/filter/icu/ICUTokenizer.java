/*
 * Reads the whole field value into a string in reset, feeds it to an inner ICU tokenizer and
 * copies each of its tokens out, with offsets corrected through this tokenizer's char filters.
 * With keepWildcards, the text from the end of the last emitted token up to the start of the next
 * ICU token, or up to the end of the text, is scanned for a run of wildcards. That run is emitted
 * before the ICU token, and pos records how far the scan and the emitted tokens have reached.
 */
package de.rennevio.catalogsearch.lucene.analysis.filter.icu;

import de.rennevio.catalogsearch.lucene.analysis.helper.TokenFlags;

import java.io.IOException;
import java.io.StringReader;

import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.TypeAttribute;

/**
 * Lucene's ICUTokenizer (default config). With keepWildcards, every run of '*' and '?' between the
 * ICU words, which ICU drops, is emitted as a token of its own, flagged WildcardChar.
 */
public final class ICUTokenizer extends Tokenizer {

	private final CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
	private final OffsetAttribute offsetAttr = addAttribute(OffsetAttribute.class);
	private final TypeAttribute typeAttr = addAttribute(TypeAttribute.class);
	private final FlagsAttribute flagsAttr = addAttribute(FlagsAttribute.class);

	private final org.apache.lucene.analysis.icu.segmentation.ICUTokenizer icuTokenizer = new org.apache.lucene.analysis.icu.segmentation.ICUTokenizer();
	private final CharTermAttribute icuTermAttr = icuTokenizer.addAttribute(CharTermAttribute.class);
	private final OffsetAttribute icuOffsetAttr = icuTokenizer.addAttribute(OffsetAttribute.class);
	private final TypeAttribute icuTypeAttr = icuTokenizer.addAttribute(TypeAttribute.class);

	private final boolean keepWildcards;

	/**
	 * Filled in reset and used by the wildcard scan and end(); the inner tokenizer reads it
	 * through a StringReader, so the inner offsets index into this string.
	 */
	private String text;
	private int pos;				// text position up to which wildcards have been looked for
	private boolean icuPending;		// the current ICU token has not been emitted yet

	public ICUTokenizer(boolean keepWildcards) {
		this.keepWildcards = keepWildcards;
	}

	@Override
	public boolean incrementToken() throws IOException {
		// Clears every attribute first, flags included, so an ICU token carries no WildcardChar
		// bit left from a previous call and the append in nextWildcards starts from an empty term.
		clearAttributes();
		if (!icuPending) {
			// icuPending stays true across a call that returns a wildcard run, so the same ICU
			// token is emitted on the following call instead of being skipped by a new fetch.
			icuPending = icuTokenizer.incrementToken();
		}
		// If ICU yields "M6" at 0 to 2 for "M6*", the first call finds no wildcard before offset 0
		// and emits "M6", setting pos to 2; the next call has no ICU token left, scans up to
		// text.length() 3 and emits "*" at 2 to 3.
		if (keepWildcards && nextWildcards(icuPending ? icuOffsetAttr.startOffset() : text.length())) {
			return true;
		}
		if (!icuPending) {
			return false;
		}
		icuPending = false;
		termAttr.copyBuffer(icuTermAttr.buffer(), 0, icuTermAttr.length());
		offsetAttr.setOffset(correctOffset(icuOffsetAttr.startOffset()), correctOffset(icuOffsetAttr.endOffset()));
		typeAttr.setType(icuTypeAttr.type());
		// Moving pos to the end of the ICU token keeps any wildcard chars inside that token from
		// being emitted again as a run of their own.
		pos = icuOffsetAttr.endOffset();
		return true;
	}

	// takes the next run of wildcards before limit
	private boolean nextWildcards(int limit) {
		while ((pos < limit) && !isWildcard(text.charAt(pos))) {
			pos++;
		}
		// pos reaches limit only when no wildcard lies before it, and it stays there, so the next
		// scan starts at that limit.
		if (pos == limit) {
			return false;
		}
		int start = pos;
		while ((pos < limit) && isWildcard(text.charAt(pos))) {
			pos++;
		}
		termAttr.append(text, start, pos);
		offsetAttr.setOffset(correctOffset(start), correctOffset(pos));
		TokenFlags.setFlag(TokenFlags.Flag.WildcardChar, flagsAttr);
		return true;
	}

	private static boolean isWildcard(char ch) {
		return ch == '*' || ch == '?';
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		// field values are short: read the whole value
		StringBuilder sb = new StringBuilder();
		char buffer[] = new char[1024];
		int len;
		while ((len = input.read(buffer)) != -1) {
			sb.append(buffer, 0, len);
		}
		text = sb.toString();
		pos = 0;
		icuPending = false;
		icuTokenizer.setReader(new StringReader(text));
		icuTokenizer.reset();
	}

	@Override
	public void end() throws IOException {
		super.end();
		icuTokenizer.end();
		// The final offset is the corrected length of the whole value, not the end of the last
		// token.
		int finalOffset = correctOffset(text.length());
		offsetAttr.setOffset(finalOffset, finalOffset);
	}

	@Override
	public void close() throws IOException {
		super.close();
		icuTokenizer.close();
	}

}
