package de.rennevio.catalogsearch.lucene.analysis.helper;

import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;

/**
 * Token properties passed between the filters as bits of the {@link FlagsAttribute},
 * one bit per {@link Flag}. The values are not persisted.
 */
public class TokenFlags {

	public enum Flag {
		ExactToken,		// original surface form of a word (keyword copy)
		ModToken,		// modified variant: stem, folded or duplicated copy
		DupToken,		// duplicate copy, dropped if equal to the preceding exact token
		SynonymToken,	// synonym from the synonym dictionary
		CompoundPart,	// component of a decomposed compound word
		LowPrioToken,	// low-priority decomposition
		CompleteWord,	// token covers the whole input word
		WordBgn,		// first sub-word of a split word
		WordMid,		// middle sub-word of a split word
		WordEnd,		// last sub-word of a split word
		WildcardToken,	// token contains '*' or '?'
		WildcardChar,	// token consists only of '*' and '?'
		AppendMode		// control bit around reset(): positions continue for multi-valued fields
	}

	public static void setFlag(Flag flag, FlagsAttribute flagsAttr) {
		// Each flag's bit is 1 << ordinal, so the enum order fixes the bit values; reordering
		// constants changes all flags, and an ordinal of 32 or more wraps round to a lower bit.
		// The shift binds tighter than | and &.
		flagsAttr.setFlags(flagsAttr.getFlags() | 1 << flag.ordinal());
	}

	public static void clearFlag(Flag flag, FlagsAttribute flagsAttr) {
		flagsAttr.setFlags(flagsAttr.getFlags() & ~(1 << flag.ordinal()));
	}

	public static boolean isSet(Flag flag, FlagsAttribute flagsAttr) {
		return (flagsAttr.getFlags() & 1 << flag.ordinal()) != 0;
	}

}
