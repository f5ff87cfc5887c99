/*
 * Decodes a binary request buffer into a language and a list of plain related-word records, one
 * per entry of the buffer's words vector and in the same order.
 */
package de.rennevio.catalogsearch.lucene.related;

import de.rennevio.catalogsearch.lucene.related.RelatedIndexerData.CreateRelatedWordData;
import de.rennevio.catalogsearch.lucene.related.RelatedIndexerData.RelatedIndexerRequestData;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class RelatedDataRequest {

	/**
	 * One row for the related-words index: the word to return, the word it is found by, and its
	 * count.
	 */
	public static class RelatedWord {
		String nearWord;
		String srcWord;
		int count = 0;
	}
	
	public List<RelatedWord> words = null;
	public String language;
	
	public static RelatedDataRequest fromBinary(byte[] data) throws IOException {
		// wrap shares the caller's array rather than copying it, so the array must not change
		// while the loop below reads from it.
		ByteBuffer buffer = ByteBuffer.wrap(data);
		RelatedIndexerRequestData rd =  RelatedIndexerRequestData.getRootAsRelatedIndexerRequestData(buffer);
		RelatedDataRequest pd = new RelatedDataRequest();
		pd.language = rd.language();
		pd.words = new ArrayList<RelatedWord>();
		int wordLength = rd.wordsLength();
		for (int w = 0;w < wordLength;++w) {
			CreateRelatedWordData rw = rd.words(w);
			RelatedWord word = new RelatedWord();
			word.nearWord = rw.nearWord();
			word.srcWord = rw.srcWord();
			word.count = rw.count();
			pd.words.add(word);
		}
		
		return pd;
	}

}
