/*
 * Adds the ExactToken flag to every token from upstream and otherwise passes the stream through
 * unchanged.
 */
package de.rennevio.catalogsearch.lucene.analysis.filter;

import de.rennevio.catalogsearch.lucene.analysis.helper.TokenFlags;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;

public class ExactFlagFilter extends TokenFilter {
	
	private final FlagsAttribute flagsAttr = addAttribute(FlagsAttribute.class);

	public ExactFlagFilter(TokenStream input) {
		super(input);
	}
	
	@Override
	public boolean incrementToken() throws IOException {
		if (input.incrementToken()) {
			// Only filters placed after this one in the chain see the flag on a token.
			TokenFlags.setFlag(TokenFlags.Flag.ExactToken, flagsAttr);
			return true;
		} else {
			return false;
		}
	}

	
}
