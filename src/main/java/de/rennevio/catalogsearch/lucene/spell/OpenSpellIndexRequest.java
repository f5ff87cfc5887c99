/*
 * Builds the settings for opening a spell index from a JSON request: the catalog name, the index
 * path and the index open mode, which stays CREATE unless the request names another recognised
 * mode.
 */
package de.rennevio.catalogsearch.lucene.spell;

import org.apache.lucene.index.IndexWriterConfig.OpenMode;
import org.json.JSONObject;

public class OpenSpellIndexRequest {
	public String catalogName;
	public String indexPath;
	public OpenMode openMode;

	public OpenSpellIndexRequest() {
		openMode = OpenMode.CREATE;
	}

	static public OpenSpellIndexRequest fromJson(JSONObject json) {
		OpenSpellIndexRequest request = new OpenSpellIndexRequest();
		request.catalogName = json.getString("catalog");
		// optString yields an empty string when the key is absent, so indexPath is never null
		// after parsing.
		request.indexPath = json.optString("indexPath");

		String openMode = json.optString("openMode");

		if (openMode == null || openMode.isEmpty()) {
			// nothing
		} else if (openMode.equals("create")) {
			request.openMode = OpenMode.CREATE;	
		} else if (openMode.equals("append")) {
			request.openMode = OpenMode.APPEND;	
		} else if (openMode.equals("create_or_append")) {
			request.openMode = OpenMode.CREATE_OR_APPEND;	
		}

		return request;
	}
}
