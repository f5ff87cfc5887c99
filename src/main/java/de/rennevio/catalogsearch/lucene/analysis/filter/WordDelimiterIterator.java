package de.rennevio.catalogsearch.lucene.analysis.filter;

/**
 * Iterates over the sub-words of a word, like Lucene's WordDelimiterIterator with these changes:
 * no split on case changes (CamelCase compounds are left to the compound word filter),
 * no possessive stemming, and two modes:
 * <ul>
 * <li>keepEnglishPossessive: a sub-word ending in a letter keeps a following 's at the end of the word or before a delimiter</li>
 * <li>keepWildcard: '*' and '?' are no delimiters. A wildcard takes the type of the char before it, a run starting with
 * wildcards takes the type of its first char after them; a run of wildcards only is a sub-word of its own</li>
 * </ul>
 */
public final class WordDelimiterIterator {

	/**
	 * ALPHANUM shares bits with letters and digits, so isBreak never splits it from a letter or a
	 * digit.
	 */
	private static final int ALPHA = 0x03;			// lower or upper
	private static final int ALPHANUM = 0x07;		// type of a run of wildcards only
	public static final int SUBWORD_DELIM = 0x08;

	/** Indicates the end of iteration */
	static final int DONE = -1;

	/** types of the chars 0-255: lower 1, upper 2, digit 4, all others (also '*' and '?') delimiter 8 */
	public static final byte[] DEFAULT_WORD_DELIM_TABLE = org.apache.lucene.analysis.miscellaneous.WordDelimiterIterator.DEFAULT_WORD_DELIM_TABLE;

	private final boolean keepEnglishPossessive;
	private final boolean keepWildcard;

	private char[] text;
	private int length;

	/** end position of text, excluding trailing delimiters */
	private int endBounds;

	/** Beginning of subword */
	int current;
	/** End of subword */
	int end;

	WordDelimiterIterator(boolean keepEnglishPossessive, boolean keepWildcard) {
		this.keepEnglishPossessive = keepEnglishPossessive;
		this.keepWildcard = keepWildcard;
	}

	/**
	 * Advance to the next subword in the string.
	 *
	 * @return end of the next subword, or {@link #DONE} if all subwords have been returned
	 */
	int next() {
		current = end;
		if (current == DONE) {
			return DONE;
		}

		int lastType = 0;
		// The condition assigns lastType, so on exit it holds the type of the sub-word's first
		// char.
		while (current < endBounds && isSubwordDelim(lastType = charType(current))) {
			current++;
		}
		if (current >= endBounds) {
			return end = DONE;
		}

		for (end = current + 1; end < endBounds; end++) {
			int type = charType(end);
			if (isBreak(lastType, type)) {
				break;
			}
			lastType = type;
		}

		// The check end < endBounds - 1 keeps pos + 1 inside the text. "Bob's-x" gives "Bob's"
		// instead of "Bob" and "s".
		if (keepEnglishPossessive && end < endBounds - 1 && isPossessive(end)) {
			end += 2;
		}
		return end;
	}

	/**
	 * Reset the text to a new value, and reset all state
	 */
	void setText(char[] text, int length) {
		// The array is kept, not copied, and must stay unchanged until next returns DONE.
		this.text = text;
		this.length = length;
		current = end = 0;
		endBounds = length;
		// Trailing delimiters are excluded: "M6--" gives endBounds 2.
		while (endBounds > 0 && isSubwordDelim(charType(endBounds - 1))) {
			endBounds--;
		}
	}

	// split on letter/digit changes and at delimiters, not on case changes
	private static boolean isBreak(int lastType, int type) {
		// Breaks where the types share no bit, except between letters: "iPhone" stays one
		// sub-word, while "M6" splits into "M" and "6".
		return (type & lastType) == 0 && !(isAlpha(lastType) && isAlpha(type));
	}

	// 's or ’s at pos after a letter, followed by the end or a delimiter
	private boolean isPossessive(int pos) {
		return (text[pos] == '\'' || text[pos] == '\u2019')
				&& (text[pos + 1] == 's' || text[pos + 1] == 'S')
				&& isAlpha(charType(pos - 1))
				&& (pos + 2 == endBounds || isSubwordDelim(charType(pos + 2)));
	}

	private int charType(int pos) {
		// A wildcard run takes the type of the char before it, or of the char after it when that
		// one is a delimiter or absent. "M6*" splits into "M" and "6*".
		if (keepWildcard && isWildcard(text[pos])) {
			int i = pos;
			while (i > 0 && isWildcard(text[i - 1])) {
				i--;
			}
			if (i > 0 && !isSubwordDelim(getType(text[i - 1]))) {
				return getType(text[i - 1]);
			}
			i = pos + 1;
			while (i < length && isWildcard(text[i])) {
				i++;
			}
			if (i < length && !isSubwordDelim(getType(text[i]))) {
				return getType(text[i]);
			}
			return ALPHANUM;
		}
		return getType(text[pos]);
	}

	private static int getType(char ch) {
		// Chars beyond the table use Lucene's getType.
		if (ch < DEFAULT_WORD_DELIM_TABLE.length) {
			return DEFAULT_WORD_DELIM_TABLE[ch];
		}
		return org.apache.lucene.analysis.miscellaneous.WordDelimiterIterator.getType(ch);
	}

	private static boolean isWildcard(char ch) {
		return ch == '*' || ch == '?';
	}

	private static boolean isAlpha(int type) {
		return (type & ALPHA) != 0;
	}

	private static boolean isSubwordDelim(int type) {
		return (type & SUBWORD_DELIM) != 0;
	}

}
