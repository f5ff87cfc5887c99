package de.rennevio.catalogsearch.lucene.analysis.filter;

import de.rennevio.catalogsearch.lucene.analysis.helper.TokenFlags;

import java.io.IOException;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;

/**
 * For order numbers and type codes: emits the whole value as exact token, followed at the same position
 * by a copy without the chars that are no letter or digit ("DIN 912-M6" -> "DIN 912-M6", "DIN912M6").
 */
public class TypecodeFilter extends TokenFilter {

	private final CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
	private final PositionIncrementAttribute posIncAttr = addAttribute(PositionIncrementAttribute.class);
	private final FlagsAttribute flagsAttr = addAttribute(FlagsAttribute.class);
	private final KeywordAttribute keywordAttr = addAttribute(KeywordAttribute.class);

	private AttributeSource.State state = null;

	public TypecodeFilter(TokenStream input) {
		super(input);
	}

	@Override
	public boolean incrementToken() throws IOException {
		// On the second call for a value with separators, this emits the copy.
		if (state != null) {
			restoreState(state);
			state = null;
			removeSeparators();
			// An increment of 0 stacks the copy on the exact token's position.
			posIncAttr.setPositionIncrement(0);
			TokenFlags.setFlag(TokenFlags.Flag.ModToken, flagsAttr);
			TokenFlags.setFlag(TokenFlags.Flag.DupToken, flagsAttr);
			return true;
		}
		if (input.incrementToken()) {
			if (hasSeparators()) {
				// The state is captured before keyword and ExactToken are set below, so the copy
				// gets neither from this filter.
				state = captureState(); // the copy is emitted next
			}
			keywordAttr.setKeyword(true);
			TokenFlags.setFlag(TokenFlags.Flag.ExactToken, flagsAttr);
			return true;
		} else {
			return false;
		}
	}

	// true if the value has letters or digits and other chars
	private boolean hasSeparators() {
		int letterOrDigits = 0;
		for (int i = 0; i < termAttr.length(); i++) {
			if (Character.isLetterOrDigit(termAttr.charAt(i))) {
				letterOrDigits++;
			}
		}
		// There is no copy for values made only of letters and digits ("M6"), or with none of them
		// ("--"), where the copy would be empty.
		return (letterOrDigits > 0) && (letterOrDigits < termAttr.length());
	}

	private void removeSeparators() {
		char buffer[] = termAttr.buffer();
		int length = 0;
		for (int i = 0; i < termAttr.length(); i++) {
			if (Character.isLetterOrDigit(buffer[i])) {
				// This compacts in place, which works because the write index never passes the
				// read index.
				buffer[length++] = buffer[i];
			}
		}
		termAttr.setLength(length);
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		state = null;
	}

}
