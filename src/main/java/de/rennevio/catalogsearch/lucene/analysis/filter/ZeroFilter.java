/*
 * Strips leading zeros from non-keyword tokens whose remaining chars are all ASCII digits and
 * passes every other token through unchanged; the term is rewritten in place, so the offsets and
 * position stay those of the input token.
 */
package de.rennevio.catalogsearch.lucene.analysis.filter;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;

/**
 * Strips the leading zeros of numbers (0815 -> 815), keeping at least one digit.
 * Keyword tokens (the exact copies) are left unchanged.
 */
public class ZeroFilter extends TokenFilter {

	private final CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
	private final KeywordAttribute keywordAttr = addAttribute(KeywordAttribute.class);

	public ZeroFilter(TokenStream input) {
		super(input);
	}

	@Override
	public boolean incrementToken() throws IOException {
		if (input.incrementToken()) {
			if (!keywordAttr.isKeyword()) {
				char buffer[] = termAttr.buffer();
				int length = termAttr.length();
				int zeros = 0;
				// Stopping one char before the end keeps the last digit, so "000" becomes "0" and
				// "0" stays; an empty term skips the loop because length - 1 is -1.
				while ((zeros < length - 1) && (buffer[zeros] == '0')) {
					zeros++;
				}
				// Only digits may follow the zeros: "0815" becomes "815", while "007a" stays as it
				// is because "7a" fails isNumber.
				if ((zeros > 0) && isNumber(buffer, zeros, length)) {
					termAttr.copyBuffer(buffer, zeros, length - zeros);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	private static boolean isNumber(char buffer[], int start, int end) {
		for (int i = start; i < end; i++) {
			if ((buffer[i] < '0') || (buffer[i] > '9')) {
				return false;
			}
		}
		return true;
	}

}
