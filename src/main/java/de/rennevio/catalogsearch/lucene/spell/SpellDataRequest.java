/*
 * Decodes a binary spell-index payload into a language and a word list by wrapping the bytes in a
 * ByteBuffer and reading them through the SpellIndexerRequestData accessors.
 */
package de.rennevio.catalogsearch.lucene.spell;

import de.rennevio.catalogsearch.lucene.spell.SpellIndexerData.SpellIndexerRequestData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class SpellDataRequest {

	public String language;
	public List<String> words;

	public SpellDataRequest() {
		this.words = null;
	}

	static public SpellDataRequest fromBinary(byte[] data) throws IOException {
		ByteBuffer buffer = ByteBuffer.wrap(data);
		SpellIndexerRequestData rd = SpellIndexerRequestData.getRootAsSpellIndexerRequestData(buffer);

		SpellDataRequest pd = new SpellDataRequest();
		pd.language = rd.language();

		pd.words = new ArrayList<String>();
		int wordLength = rd.wordsLength(); 
		// Words are copied in stored order; a payload with zero words gives an empty list, not
		// null.
		for(int w = 0; w < wordLength; w++) {
			pd.words.add(rd.words(w));
		}

		return pd;
	}
}
