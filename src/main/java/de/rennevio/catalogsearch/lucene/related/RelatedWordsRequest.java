/*
 * Builds a related-words lookup from JSON: "word" and "maxResults" are required, while "languages"
 * and "catalogs" are optional arrays whose entries are de-duplicated in first-seen order.
 */
package de.rennevio.catalogsearch.lucene.related;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RelatedWordsRequest {
	public String query;
	public List<String>	catalogList	= null;
	public List<String>	languageList	= null;
	public int maxResults = 10;

	public static RelatedWordsRequest fromJson(JSONObject obj) {
		RelatedWordsRequest request = new RelatedWordsRequest();
				
		request.query = obj.getString("word");
		// getInt throws when the key is missing, so the default of 10 never survives this method.
		request.maxResults = obj.getInt("maxResults");
		
		// Languages
		request.languageList = new ArrayList<String>();
		JSONArray jLangList = obj.optJSONArray("languages");
		if (jLangList != null) {
			for (int i = 0; i < jLangList.length(); i++) {
				String lang = jLangList.getString(i);
				// Order matters because RelatedWords treats the first language as preferred; an
				// absent array leaves an empty list.
				if (!request.languageList.contains(lang)) {
					request.languageList.add(lang);
				}
			}
		}
		
		// Catalogs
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
