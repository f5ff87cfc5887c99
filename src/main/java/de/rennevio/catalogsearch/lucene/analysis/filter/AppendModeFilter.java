/*
 * Passes tokens through untouched and acts only on reset. When setAppendMode(true) has been
 * called, the AppendMode flag is set on the flags attribute the chain shares while the upstream
 * stages reset, then cleared again.
 */
package de.rennevio.catalogsearch.lucene.analysis.filter;

import de.rennevio.catalogsearch.lucene.analysis.helper.TokenFlags;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;

public class AppendModeFilter extends TokenFilter {

	private final FlagsAttribute flagsAttr = addAttribute(FlagsAttribute.class);
	private boolean appendMode = false;
	
	public AppendModeFilter(final TokenStream input) {
		super(input);
	}
	
	@Override
	public boolean incrementToken() throws IOException {
		return input.incrementToken();
	}

	@Override
	public void reset() throws IOException {
		// Clearing the flag right after super.reset() limits it to the reset call itself.
		if (appendMode) {
			TokenFlags.setFlag(TokenFlags.Flag.AppendMode, flagsAttr);
			super.reset();
			TokenFlags.clearFlag(TokenFlags.Flag.AppendMode, flagsAttr);
		} else {
			super.reset();
		}
	}
	
	public void setAppendMode(boolean yesno) {
		appendMode = yesno;
	}

	
}
