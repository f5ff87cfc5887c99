package de.rennevio.catalogsearch.lucene.analysis.filter;

import de.rennevio.catalogsearch.lucene.analysis.helper.TokenFlags;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;

/**
 * Flags tokens with '*' or '?' for the query parser: WildcardChar if the token has only wildcards,
 * else WildcardToken. Both become keywords, so that the following filters leave the pattern alone.
 */
public class WildcardFilter extends TokenFilter {

	private final CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
	private final FlagsAttribute flagsAttr = addAttribute(FlagsAttribute.class);
	private final KeywordAttribute keywordAttr = addAttribute(KeywordAttribute.class);

	public WildcardFilter(TokenStream input) {
		super(input);
	}

	@Override
	public boolean incrementToken() throws IOException {
		if (input.incrementToken()) {
			char buffer[] = termAttr.buffer();
			int length = termAttr.length();
			int wildcards = 0;
			for (int i = 0; i < length; i++) {
				if ((buffer[i] == '*') || (buffer[i] == '?')) {
					wildcards++;
				}
			}
			if (wildcards > 0) {
				// WildcardChar only if every char is a wildcard ("*", "??"), while "M6*" is a
				// WildcardToken. Empty tokens get no flag.
				TokenFlags.setFlag(wildcards == length ? TokenFlags.Flag.WildcardChar : TokenFlags.Flag.WildcardToken, flagsAttr);
				// Keyword tokens pass unchanged through the later filters that check the keyword
				// flag.
				keywordAttr.setKeyword(true);
			}
			return true;
		} else {
			return false;
		}
	}

}
