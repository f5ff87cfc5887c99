/*
 * Parses a spell-check request from JSON into public fields. The keys word, maxResults, maxWords
 * and maxWordsFulltext are required, and getString and getInt throw JSONException when they are
 * absent; the other keys fall back to defaults.
 */
package de.rennevio.catalogsearch.lucene.spell;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpellCheckRequest {
	
	public String word;
	public List<String> languageList;
	public List<String> catalogList;
	public int maxResults;
	public int maxWords;
	public int maxWordsFulltext;
	public String erpGroupName;
	public Boolean erpPreferredLine;

	public SpellCheckRequest() {
		languageList = null;
		catalogList = null;
		maxResults = 10;
		maxWords = 5;
		maxWordsFulltext = 0;
		erpGroupName = null;
		erpPreferredLine = false;
	}

	static public SpellCheckRequest fromJson(JSONObject obj) {
		SpellCheckRequest request = new SpellCheckRequest();
		
		request.word = obj.getString("word");
		request.maxResults = obj.getInt("maxResults");
		request.maxWords = obj.getInt("maxWords");
		request.maxWordsFulltext = obj.getInt("maxWordsFulltext");
		// An absent key yields an empty string here, not the null that the constructor sets.
		request.erpGroupName = obj.optString("erpGroupName");
		request.erpPreferredLine = obj.optBoolean("erpPreferredLine");

		// Languages are deduplicated in first-seen order, so ["de","en","de"] becomes ["de","en"];
		// a missing array leaves an empty list, not null.
		request.languageList = new ArrayList<String>();
		JSONArray jLangList = obj.optJSONArray("languages");
		if (jLangList != null) {
			for (int i = 0; i < jLangList.length(); i++) {
				String lang = jLangList.getString(i);
				if (!request.languageList.contains(lang)) {
					request.languageList.add(lang);
				}
			}
		}

		// Catalog names use the same first-seen deduplication as the language list.
		request.catalogList = new ArrayList<String>();
		JSONArray jCatalogList = obj.optJSONArray("catalogs");
		if (jCatalogList != null) {
			for (int i = 0; i < jCatalogList.length(); i++) {
				String catname = jCatalogList.getString(i);
				if (!request.catalogList.contains(catname)) {
					request.catalogList.add(catname);
				}
			}
		}

		return request;
	}

}
