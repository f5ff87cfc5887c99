/*
 * Emits each non-keyword upstream token twice. The first is marked as a keyword with the
 * ExactToken flag; on the next call comes a copy of its attributes as they arrived, at the same
 * position and flagged ModToken and DupToken. Tokens already marked as keyword pass once, flagged
 * ExactToken, without a copy.
 */
package de.rennevio.catalogsearch.lucene.analysis.filter;

import de.rennevio.catalogsearch.lucene.analysis.helper.TokenFlags;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;

public class DuplicateTokenFilter extends TokenFilter {

	private boolean repeatToken;
	private AttributeSource.State current;

	private final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);
	private final FlagsAttribute flagsAttr = addAttribute(FlagsAttribute.class);
	private final KeywordAttribute keywordAttr = addAttribute(KeywordAttribute.class);
	
	public DuplicateTokenFilter(TokenStream in) {
		super(in);
	}

	@Override
	public boolean incrementToken() throws IOException {
		if (repeatToken) {
			repeatToken = false;
			restoreState(current);
			posIncAtt.setPositionIncrement(0);
			TokenFlags.setFlag(TokenFlags.Flag.ModToken, flagsAttr);
			TokenFlags.setFlag(TokenFlags.Flag.DupToken, flagsAttr);
			return true;
		}
		if (input.incrementToken()) {
			if (keywordAttr.isKeyword()) {
				TokenFlags.setFlag(TokenFlags.Flag.ExactToken, flagsAttr);
			    return true;
			}
			// The state is captured before the keyword and flag changes, so the copy is not a
			// keyword, and keyword-aware filters further down may change it while leaving the
			// first token alone.
			current = captureState();
			repeatToken = true;
			keywordAttr.setKeyword(true);
			TokenFlags.setFlag(TokenFlags.Flag.ExactToken, flagsAttr);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		repeatToken = false;
	}

}
