/*
 * Builds an index-open request from JSON. The type defaults to Fulltext, and openMode stays empty
 * unless one of three known strings is given. As a side effect, an erpConfiguration object updates
 * the shared ErpConfiguration, which may rewrite its config file.
 */
package de.rennevio.catalogsearch.lucene.index;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;

import java.util.Optional;

import org.apache.lucene.index.IndexWriterConfig;
import org.json.JSONObject;

public class OpenIndexRequest {
    public String catalogName;
    public String indexPath;
    public FieldDefinitions.IndexType type;
    /**
     * Empty means the request names no mode.
     */
    public Optional<IndexWriterConfig.OpenMode> openMode = Optional.empty();
    public boolean useRamDirectory = false;

    public static OpenIndexRequest fromJson(JSONObject json) {
        OpenIndexRequest request = new OpenIndexRequest();
        // getString throws if "catalog" is missing; the optString calls yield "" instead.
        request.catalogName = json.getString("catalog");
        request.indexPath = json.optString("indexPath");
        String indexType = json.optString("type");
        if (!indexType.isEmpty()) {
            request.type = FieldDefinitions.IndexType.fromString(indexType);
        } else {
            request.type = FieldDefinitions.IndexType.Fulltext;
        }
        request.useRamDirectory = json.optBoolean("ramDirectory");

        String openMode = json.optString("openMode");
        // Matching is exact and case-sensitive, so a value such as "CREATE" leaves openMode empty.
        if (openMode != null && !openMode.isEmpty()) {
            if (openMode.equals("create")) {
                request.openMode = Optional.of(IndexWriterConfig.OpenMode.CREATE);
            }
            else if (openMode.equals("append")) {
                request.openMode = Optional.of(IndexWriterConfig.OpenMode.APPEND);
            }
            else if (openMode.equals("create_or_append")) {
                request.openMode = Optional.of(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            }
        }

        JSONObject jErpConfig = json.optJSONObject("erpConfiguration");
        if (jErpConfig != null) {
            ErpConfiguration erpConfiguration = ErpConfiguration.getInstance();
            erpConfiguration.buildFromJson(jErpConfig);
        }

        return request;
    }
}
