/*
 * Drops a DupToken copy whose term and start offset equal those of the exact token before it, as
 * DuplicateTokenFilter produces when nothing changed the copy, and attaches a one-byte payload
 * chosen from the token flags to each remaining token. The start offset and term of the last
 * exact, non-synonym token are kept in offset and buffer, and lastWasExact tells whether a
 * following copy is compared against them.
 */
package de.rennevio.catalogsearch.lucene.analysis.filter;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.analysis.helper.TokenFlags;

import java.io.IOException;
import java.util.Arrays;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.util.BytesRef;

public class RemoveDuplicateTokenFilter extends TokenFilter {

	private final CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
	private final OffsetAttribute offsetAttr = addAttribute(OffsetAttribute.class);
	private final FlagsAttribute flagsAttr = addAttribute(FlagsAttribute.class);
	private final PayloadAttribute payloadAttr = addAttribute(PayloadAttribute.class);

	private boolean lastWasExact = false;
	private int  offset = -1;
	private char buffer[] = null;
	
	/**
	 * Indexes 1 to 3 mark word begin, middle and end, 4 and 5 mark stemmed and low-priority
	 * tokens, and 6 combines both of those bits.
	 */
	private final static byte payloadBytes[] = new byte[] { 0x00, FieldDefinitions.PAYLOAD_BGN, FieldDefinitions.PAYLOAD_MID, FieldDefinitions.PAYLOAD_END,
		FieldDefinitions.PAYLOAD_STEMMED, FieldDefinitions.PAYLOAD_LOWPRIO, FieldDefinitions.PAYLOAD_STEMMED | FieldDefinitions.PAYLOAD_LOWPRIO };
	private final static BytesRef payLoad[] = new BytesRef[payloadBytes.length];
	static {
		for (int i=0; i<payloadBytes.length; i++) {
			// Each BytesRef is a one-byte view into the shared static array, and the same objects
			// are given to every token.
			payLoad[i] = new BytesRef(payloadBytes, i, 1);
		}
	}
	
	public RemoveDuplicateTokenFilter(TokenStream in) {
		super(in);
	}

	@Override
	public boolean incrementToken() throws IOException {
		while (input.incrementToken()) {
		    if (TokenFlags.isSet(TokenFlags.Flag.ExactToken, flagsAttr) && !TokenFlags.isSet(TokenFlags.Flag.SynonymToken, flagsAttr)) {
		    	lastWasExact = true;
		    	offset = offsetAttr.startOffset();
		    	// The copy is trimmed to the term length, which equalsBuffer relies on when it
		    	// compares lengths.
		    	buffer = Arrays.copyOf(termAttr.buffer(), termAttr.length());
		    } else if (TokenFlags.isSet(TokenFlags.Flag.DupToken, flagsAttr)) {
		    	// lastWasExact survives a DupToken, so several copies after one exact token are
		    	// each checked; any other token ends the comparison.
		    	if (lastWasExact) {
		    		if (offset == offsetAttr.startOffset() && equalsBuffer(buffer, termAttr.buffer(), termAttr.length())) {
		    			// skip a duplicate identical to the preceding exact token
		    			continue;
		    		}
		    	}
			} else {
				lastWasExact = false;
			}
			int payPos = 0;
		    // Example: an exact "houses" at offset 10 followed by a copy "houses" at 10 drops the
		    // copy, while a copy "hous" is kept and, being ModToken without LowPrioToken, gets
		    // payload index 4.
		    if (TokenFlags.isSet(TokenFlags.Flag.ModToken, flagsAttr)) {
		    	if (TokenFlags.isSet(TokenFlags.Flag.LowPrioToken, flagsAttr)) {
		    		payPos = 6;
		    	} else {
		    		payPos = 4;
		    	}
		    } else if (TokenFlags.isSet(TokenFlags.Flag.LowPrioToken, flagsAttr)) {
		    	payPos = 5;
		    } else if (!TokenFlags.isSet(TokenFlags.Flag.CompoundPart, flagsAttr)) {
		    	if (TokenFlags.isSet(TokenFlags.Flag.WordBgn, flagsAttr)) {
			    	payPos = 1;
			    } else if (TokenFlags.isSet(TokenFlags.Flag.WordMid, flagsAttr)) {
			    	payPos = 2;
			    } else if (TokenFlags.isSet(TokenFlags.Flag.WordEnd, flagsAttr)) {
			    	payPos = 3;
			    }
		    }
		    if (payPos > 0) {
		    	payloadAttr.setPayload(payLoad[payPos]);
		    }
			return true;
		}
		return false;
	}

	@Override
	public void reset() throws IOException {
		super.reset();
		lastWasExact = false;
	}

	private static boolean equalsBuffer(char first[], char second[], int secondLen) 
	{
		if ((first == null) || (second == null)) {
			return false;
		}
		if (first.length != secondLen) {
			return false;
		}
		for (int i=0; i<secondLen; i++) {
			if (first[i] != second[i]) {
				return false;
			}
		}
		return true;
	}

    
	
}
