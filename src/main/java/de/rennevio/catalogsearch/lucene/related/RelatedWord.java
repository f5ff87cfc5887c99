/*
 * Holds one related-word result; equality and hash use only word and language, so a HashMap keyed
 * by it merges hits for the same word and language while count and valid stay mutable.
 */
package de.rennevio.catalogsearch.lucene.related;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

//A data structure to handle the related words

public class RelatedWord {

	String word;
	String language;
	int count;
	boolean valid = false;
	
	public String getWord() {
		return word;
	}
	
	public int getCount() {
		return count;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RelatedWord other = (RelatedWord) obj;
		return word.equals(other.word) && language.equals(other.language);
	}

	@Override
	public int hashCode() {
		return word.hashCode() + language.hashCode();
	}	
	
	/**
	 * Emits only word and count for each item, e.g. {"word":"wheel","count":7}, in list order.
	 */
	public static JSONArray serializeList(List<RelatedWord> list) {
		JSONArray arr = new JSONArray();
		for(RelatedWord word: list) {
			JSONObject jItem = new JSONObject();
			jItem.put("word", word.getWord());
			jItem.put("count", word.getCount());
			arr.put(jItem);
		}
		return arr;
		
	}
}
