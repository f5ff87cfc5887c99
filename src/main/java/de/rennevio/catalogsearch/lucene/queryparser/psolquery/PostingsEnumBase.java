package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;

import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.util.BytesRef;

/**
 * Base for this package's postings enums. The defaults below mean: boost 1.0, no phrase, not a
 * common field, no referenced docs and no explanation.
 */
public abstract class PostingsEnumBase extends PostingsEnum {
	// returned by nextPosition() when the positions of the current document run out
	public static final int NO_MORE_POSITIONS = Integer.MAX_VALUE;

	/**
	 * Get boost which is attached to this position in current document 
	 * @return A boost factor
	 */
	public float getBoost() {
		return 1.0f;
	}

	/**
	 *  If this is a single word, return -1. 
	 *  If this is a phrase and the nextPosition call hits a term in this phrase,
	 *  then the last position of the phrase will be returned, otherwise -1. 
	 */
	public int getPhraseEnd() {
		return -1;
	}

	/**
	 * Returns true if the current match was found in a common field.
	 */
	public boolean foundInCommonField() {
		return false;
	}

	/**
	 * Some instances provide a list of docIds that also have a valid match using the current position.
	 * @return the referenced docIds, or null if there are none
	 */
	public IntList getReferencedDocList() {
		return null;
	}

	/**
	 * Explains the match of this postings enum for the given document.
	 * @return the explanation, or null by default
	 */
	public Explanation explain(LeafReaderContext context, int doc) {
		return null;
	}
	
	/**
	 * Check if current Term could match the WordPart part.<br>
	 * WordComplete matches a missing or empty payload, any other part matches a payload whose
	 * first byte has the bit of this part set.
	 * @param wordPart the part of a word that is asked for.
	 * @return true if current term could match word part, false otherwise.
	 */
	boolean matchWordPart(FieldDefinitions.WordPart wordPart) {
		boolean match = false;

		// If reading the payload throws an IOException, the term counts as not matching any word
		// part.
		try {
			BytesRef payLoad = getPayload();
			if (wordPart == FieldDefinitions.WordPart.WordComplete) {
				match = ( payLoad == null || payLoad.length == 0 );
			} else {
				// Only the first payload byte is tested, so a word part flag must lie in that
				// byte.
				match = ( payLoad != null && payLoad.length > 0 && ( payLoad.bytes[payLoad.offset] & wordPart.getPayLoad() ) != 0 );
			}
		} catch (IOException e) {
			// do nothing
		}
		return match;
	}

}
