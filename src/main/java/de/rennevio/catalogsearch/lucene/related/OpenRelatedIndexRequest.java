/*
 * Turns a JSON request into the catalog name, index path and Lucene open mode used to open a
 * related-words index.
 */
package de.rennevio.catalogsearch.lucene.related;

import org.json.JSONObject;

public class OpenRelatedIndexRequest {
	public String							catalogName;
	public String							indexPath;
	public org.apache.lucene.index.IndexWriterConfig.OpenMode openMode = org.apache.lucene.index.IndexWriterConfig.OpenMode.CREATE;

	public static OpenRelatedIndexRequest fromJson(JSONObject json) {
		OpenRelatedIndexRequest request = new OpenRelatedIndexRequest();
		request.catalogName = json.getString("catalog");
		request.indexPath = json.optString("indexPath");
		// optString yields an empty string when "openMode" is absent, and that value, like any
		// string other than the three exact lower-case names, keeps the CREATE default.
		String openMode = json.optString("openMode");
		if(openMode != null && !openMode.isEmpty()) {
			if(openMode.equals("create")) {
				request.openMode = org.apache.lucene.index.IndexWriterConfig.OpenMode.CREATE;
			} else if(openMode.equals("append")) {
				request.openMode = org.apache.lucene.index.IndexWriterConfig.OpenMode.APPEND;
			} else if(openMode.equals("create_or_append")) {
				request.openMode = org.apache.lucene.index.IndexWriterConfig.OpenMode.CREATE_OR_APPEND;
			}
		}
			
		return request;
	}
}
