/*
 * Converts search results, highlighting responses, string arrays and project info lists into
 * org.json structures, and parses JSON into search, index load, remove-data and merge requests.
 * Serialization walks the result graph from the top down and hands each item, filter, filter value
 * and error to a private toJson overload. Parsing reads required keys with get* calls, which throw
 * JSONException when a key is absent, and optional keys with opt* calls and fallbacks. Every
 * method is static and the class keeps no state, so calls can be made in any order.
 */
package de.rennevio.catalogsearch.lucene.util;

import de.rennevio.catalogsearch.api.IIndexLoadRequest;
import de.rennevio.catalogsearch.api.ISearchRequest;
import de.rennevio.catalogsearch.api.ISearchResult;
import de.rennevio.catalogsearch.api.ISearchResultError;
import de.rennevio.catalogsearch.api.ISearchResultFilter;
import de.rennevio.catalogsearch.api.ISearchResultFilterValue;
import de.rennevio.catalogsearch.api.ISearchResultItem;
import de.rennevio.catalogsearch.api.impl.IndexLoadRequestImpl;
import de.rennevio.catalogsearch.api.impl.SearchRequestImpl;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.index.MergeIndexData;
import de.rennevio.catalogsearch.lucene.index.ProjectInfoData;
import de.rennevio.catalogsearch.lucene.index.RemoveDataRequest;
import de.rennevio.catalogsearch.lucene.search.SearchResultFilter;
import de.rennevio.util.PGenericPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Serialization/Deserialization of request/response objects. */
public class JsonSerialization {

    /**
     * startTime must be a System.nanoTime() reading, because execTime is the nanoTime difference
     * taken near the end. Optional keys are left out rather than written as null or empty, so
     * clients must treat a missing key as "none".
     */
    public static JSONObject toJson(final ISearchResult result, final long startTime) {
        final JSONObject jResult = new JSONObject();
        jResult.put("totalHitCount", result.getTotalHitCount());
        jResult.put("totalProjectCount", result.getProjectCount());
        final String commonDir = result.getCommonDirectory();
        // A null or empty common directory produces no "commonDirectory" key at all.
        if (commonDir != null && !commonDir.isEmpty()) {
            jResult.put("commonDirectory", commonDir);
        }
        final JSONArray jItems = new JSONArray();
        for (final ISearchResultItem item : result.getItems()) {
            // Null entries are skipped, but getItems() itself must not be null, or the for-each
            // throws a NullPointerException; the same holds for getFilters() below.
            if (item != null) {
                jItems.put(toJson(item));
            }
        }
        jResult.put("items", jItems);

        final JSONArray jFilters = new JSONArray();
        for (final ISearchResultFilter filter : result.getFilters()) {
            if (filter != null) {
                jFilters.put(toJson(filter));
            }
        }
        jResult.put("filters", jFilters);

        // "childFolderFilter" and "errors" appear only when the list is non-null; an empty list
        // still yields an empty array.
        if (result.getChildFolderFilter() != null) {
            final JSONArray jChildFilter = new JSONArray();
            for (final String filter : result.getChildFolderFilter()) {
                jChildFilter.put(filter);
            }
            jResult.put("childFolderFilter", jChildFilter);
        }

        if (result.getErrors() != null) {
            final JSONArray jErrors = new JSONArray();
            for (final ISearchResultError err : result.getErrors()) {
                jErrors.put(toJson(err));
            }
            jResult.put("errors", jErrors);
        }

        jResult.put("searchId", result.getSearchId());
        // The elapsed time also covers serializing the items and filters above. For example,
        // startTime 1_000_000 and a current nanoTime of 4_500_000 give execTime 3500000, which is
        // 3.5 ms.
        final long elapsed = (System.nanoTime() - startTime);
        jResult.put("execTime", elapsed);
        jResult.put("moreVarFacetsAvailable", result.getMoreVarFacetsAvailable());
        return jResult;
    }

    /**
     * Writes score, catalog, path, lineId and lineSubId for every item. varset and explanation are
     * added only when non-empty, and hidesOriginalLine only when true, so its absence means false.
     */
    private static JSONObject toJson(final ISearchResultItem item) {
        final JSONObject jItem = new JSONObject();
        jItem.put("score", item.getScore());
        jItem.put("catalog", item.getCatalog());
        jItem.put("path", item.getPath());
        jItem.put("lineId", item.getLineId());
        jItem.put("lineSubId", item.getLineSubId());
        if (item.getVarset() != null && !item.getVarset().isEmpty()) {
            jItem.put("varset", item.getVarset());
        }
        if (item.hidesOriginalLine()) {
            jItem.put("hidesOriginalLine", true);
        }
        if (item.getExplanation() != null && !item.getExplanation().isEmpty()) {
            jItem.put("explanation", item.getExplanation());
        }

        final List<ISearchResultItem.DocumentInfo> docInfos = item.getDocumentInfos();
        // "documents" is written only for a non-null list, and each document gets "fragments" only
        // when its fragment list is non-null.
        if (docInfos != null) {
            final JSONArray jDocList = new JSONArray();
            for (final ISearchResultItem.DocumentInfo docInfo : docInfos) {
                final JSONObject jDocInfo = new JSONObject();
                jDocInfo.put("column", docInfo.columnName);
                jDocInfo.put("path", docInfo.documentPath);
                jDocInfo.put("basePath", docInfo.basePath);
                jDocInfo.put("relPath", docInfo.documentRelPath);
                if (docInfo.fragments != null) {
                    final JSONArray jFrags = new JSONArray();
                    for (final String fragment : docInfo.fragments) {
                        jFrags.put(fragment);
                    }
                    jDocInfo.put("fragments", jFrags);
                }
                jDocList.put(jDocInfo);
            }
            jItem.put("documents", jDocList);
        }
        return jItem;
    }

    /**
     * getArguments() must be non-null, since it is iterated unchecked and "arguments" is always
     * written, possibly as an empty array. "data" is added only when getData() is non-null.
     */
    private static JSONObject toJson(final ISearchResultError error) {
        final JSONObject jError = new JSONObject();
        jError.put("id", error.getID());
        jError.put("no", error.getNo());
        final JSONArray jArguments = new JSONArray();
        final String[] args = error.getArguments();
        for (final String arg : args) {
            jArguments.put(arg);
        }
        jError.put("arguments", jArguments);
        if (error.getData() != null) {
            final JSONArray jData = new JSONArray();
            final String[] datas = error.getData();
            for (final String data : datas) {
                jData.put(data);
            }
            jError.put("data", jData);
        }
        return jError;
    }

    private static JSONObject toJson(final ISearchResultFilter filter) {
        final JSONObject jFilter = new JSONObject();
        jFilter.put("name", filter.getName());
        jFilter.put("matchCount", filter.getMatchCount());
        if (filter.isRangeFilter()) {
            jFilter.put("rangeFilter", true);
        }
        // "valueList" is emitted only when a value list is used and min/max is not, so a filter
        // using both reports no valueList flag.
        if (filter.useValueList() && !filter.useMinMax()) {
            jFilter.put("valueList", true);
        }
        if (filter.isErp()) {
            jFilter.put("erp", true);
        }
        final JSONArray jFilterValues = new JSONArray();
        // getValues() must be non-null; each value becomes an object holding its value and match
        // count.
        final List<ISearchResultFilterValue> values = filter.getValues();
        for (final ISearchResultFilterValue value : values) {
            jFilterValues.put(toJson(value));
        }
        jFilter.put("values", jFilterValues);
        return jFilter;
    }

    private static JSONObject toJson(final ISearchResultFilterValue value) {
        final JSONObject jValue = new JSONObject();
        jValue.put("value", value.getValue());
        jValue.put("matchCount", value.getMatchCount());
        return jValue;
    }

    /**
     * Returns the fragments in order, followed by one extra string element "true" or "false" taken
     * from the pair's second value. For example, fragments ["a","b"] with TRUE give
     * ["a","b","true"]. A null second value yields "false", and readers must treat the last
     * element as the flag, not a fragment.
     */
    public static JSONArray highlightingResponseToJson(final PGenericPair<List<String>, Boolean> response) {
        final JSONArray arr = new JSONArray();
        for (final String frag : response.first) {
            arr.put(frag);
        }
        arr.put(Boolean.TRUE.equals(response.second) ? "true" : "false");
        return arr;
    }

    /**
     * Copies the array in order; a null array throws a NullPointerException.
     */
    public static JSONArray stringArrayToJson(final String[] stringList) {
        final JSONArray arr = new JSONArray();
        for (final String item : stringList) {
            arr.put(item);
        }
        return arr;
    }

    // Parsing

    public static ISearchRequest fromJson(final JSONObject json) throws JSONException {
        // "query" is required and throws JSONException when missing. offset, limit and
        // variableFacetCount fall back to the values SearchRequestImpl already holds. lineOffset
        // falls back to 0, and facetTypes to 3.
        final SearchRequestImpl req = new SearchRequestImpl();
        req.query = json.getString("query");
        req.offset = json.optInt("offset", req.offset);
        req.lineOffset = json.optInt("lineOffset");
        req.limit = json.optInt("limit", req.limit);
        req.variableFacetCount = json.optInt("variableFacetCount", req.variableFacetCount);
        req.facetedSearch = json.optBoolean("facets");
        req.facetTypes = json.optInt("facetTypes", 3);
        final JSONArray jFacetFilter = json.optJSONArray("facetFilter");
        // A missing or empty "facetFilter" leaves req.facetFilter at its initial value instead of
        // setting an empty list.
        if (jFacetFilter != null && jFacetFilter.length() > 0) {
            req.facetFilter = new ArrayList<>();
            for (int i = 0; i < jFacetFilter.length(); i++) {
                req.facetFilter.add(jFacetFilter.getString(i));
            }
        }

        // restoreVarsets, searchDocuments and evaluateCommonDir default to true. The opt booleans
        // given no default, such as "facets", "taxo" and "keepSearch", default to false.
        req.restoreVarsets = json.optBoolean("restoreVarsets", true);
        req.searchDocuments = json.optBoolean("searchDocuments", true);
        req.docHlStart = json.optString("docHlStart", "");
        req.docHlEnd = json.optString("docHlEnd", "");
        req.binaryResponse = json.optBoolean("binaryResponse", false);
        req.explainResults = json.optBoolean("explainResults", false);

        req.taxoSearch = json.optBoolean("taxo");
        req.treeView = json.optBoolean("treeView");
        // countProjects is read only in tree view; otherwise it keeps the SearchRequestImpl value
        // even if the JSON sets it.
        if (req.treeView) {
            req.countProjects = json.optBoolean("countProjects");
        }
        req.evaluateCommonDir = json.optBoolean("evaluateCommonDir", true);
        req.keepSearch = json.optBoolean("keepSearch");
        // A searchId of -1 marks an absent id, and threadCount falls back to 0.
        req.searchId = json.optInt("searchId", -1);
        req.forceFacetCreation = json.optBoolean("forceFacetCreation");
        req.threadCount = json.optInt("threadCount", 0);

        // optString without a default returns "" when the key is absent, whereas childFolderFilter
        // on the next line uses an explicit null default, so the two absent cases differ.
        req.erpFilterQuery = json.optString("erpFilterQuery");

        req.childFolderFilter = json.optString("childFolderFilter", null);

        // Languages are appended to req.languageList and duplicates are dropped while keeping
        // first-occurrence order; ["de","en","de"] adds de and en once each.
        if (json.has("languages")) {
            final JSONArray arr = json.getJSONArray("languages");
            for (int i = 0; i < arr.length(); i++) {
                final String lang = arr.getString(i);
                if (!req.languageList.contains(lang)) {
                    req.languageList.add(lang);
                }
            }
        }

        // Each path filter object may carry four arrays; any absent one reaches PathFilter as
        // null, not as an empty list. pathList entries are objects with required "c" and "p" keys,
        // so {"c":"x","p":"y"} becomes the pair (x, y).
        if (json.has("pathFilters")) {
            final JSONArray arr = json.getJSONArray("pathFilters");
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject jPathFilter = arr.getJSONObject(i);
                final JSONArray jCatalogList = jPathFilter.optJSONArray("catalogList");
                final JSONArray jTreeList = jPathFilter.optJSONArray("treeList");
                final JSONArray jPathList = jPathFilter.optJSONArray("pathList");
                final JSONArray jExcludeList = jPathFilter.optJSONArray("excludeList");
                req.pathFilters.add(new ISearchRequest.PathFilter(toStringList(jCatalogList), toStringList(jTreeList),
                        toStringPairList(jPathList, "c", "p"), toStringList(jExcludeList)));
            }
        }
        // Builds a fresh map from catalog name to project paths, replacing whatever
        // excludedProjects held; every value must be an array of strings.
        if (json.has("excludedProjects")) {
            req.excludedProjects = new HashMap<>();
            final JSONObject catMap = json.getJSONObject("excludedProjects");
            for (final String catalog : catMap.keySet()) {
                final List<String> pathList = new ArrayList<>();
                final JSONArray arr = catMap.getJSONArray(catalog);
                for (int i = 0; i < arr.length(); i++) {
                    pathList.add(arr.getString(i));
                }
                req.excludedProjects.put(catalog, pathList);
            }
        }

        // "field" and "value" are required per term filter, and "erp" and "and" default to false.
        if (json.has("termFilters")) {
            final JSONArray arr = json.getJSONArray("termFilters");
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject jFilter = arr.getJSONObject(i);
                req.termFilters.add(new ISearchRequest.TermFilter(jFilter.getString("field"), jFilter.getString("value"),
                        jFilter.optBoolean("erp"), jFilter.optBoolean("and")));
            }
        }

        // A missing "low" or "high" becomes Double.NaN rather than 0, so an absent bound stays
        // distinguishable from a zero bound.
        if (json.has("rangeFilters")) {
            final JSONArray arr = json.getJSONArray("rangeFilters");
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject jFilter = arr.getJSONObject(i);
                req.rangeFilters.add(
                        new ISearchRequest.RangeFilter(jFilter.getString("field"), jFilter.optDouble("low", Double.NaN),
                                jFilter.optDouble("high", Double.NaN), jFilter.optBoolean("erp")));
            }
        }

        // erpPreferredLine is read only together with erpGroupName; without a group name both keep
        // their defaults.
        if (json.has("erpGroupName")) {
            req.erpGroupName = json.getString("erpGroupName");
            req.erpPreferredLine = json.optBoolean("erpPreferredLine", req.erpPreferredLine);
        }

        // Parsing of the nested filter object is delegated to SearchResultFilter.fromJson on a new
        // instance.
        if (json.has("byProjectFilter")) {
            req.byProjectFilter = new SearchResultFilter();
            req.byProjectFilter.fromJson(json.getJSONObject("byProjectFilter"));
        }

        // Per license entry, a missing "catalog" becomes "", and a missing "low" or "up" becomes
        // 0.
        if (json.has("licenseRange")) {
            req.licenseRange = new ArrayList<>();
            final JSONArray jLicRange = json.getJSONArray("licenseRange");
            for (int i = 0; i < jLicRange.length(); i++) {
                final JSONObject jLicItem = jLicRange.getJSONObject(i);
                req.licenseRange.add(new ISearchRequest.LicenseRange(jLicItem.optString("catalog"),
                        jLicItem.optInt("low"), jLicItem.optInt("up")));
            }
        }

        return req;
    }

    /**
     * Returns null for a null array, not an empty list, so callers can tell "key absent" from "key
     * present but empty".
     */
    private static List<String> toStringList(final JSONArray jArray) {
        if (jArray != null) {
            final List<String> result = new ArrayList<>();
            for (int i = 0; i < jArray.length(); i++) {
                result.add(jArray.getString(i));
            }
            return result;
        }
        return null;
    }

    /**
     * The raw PGenericPair construction needs the unchecked suppression. Both keys are required in
     * every entry, and a missing one throws JSONException.
     */
    @SuppressWarnings("unchecked")
    private static List<PGenericPair<String, String>> toStringPairList(final JSONArray jArray, final String key1,
            final String key2) {
        if (jArray != null) {
            final List<PGenericPair<String, String>> ret = new ArrayList<>();
            for (int i = 0; i < jArray.length(); i++) {
                final JSONObject jobj = jArray.getJSONObject(i);
                final String first = jobj.getString(key1);
                final String second = jobj.getString(key2);
                ret.add(new PGenericPair(first, second));
            }
            return ret;
        }
        return null;
    }

    /**
     * Parses the fulltext and linkdb index load requests from JSON.
     */
    public static List<IIndexLoadRequest> indexLoadRequestFromJson(final JSONObject json) throws JSONException {
        // All "fulltext" entries come first in the result, then all "linkdb" entries; either array
        // may be absent, and with both absent the list is empty.
        final List<IIndexLoadRequest> result = new ArrayList<>();

        final JSONArray jFullText = json.optJSONArray("fulltext");
        if (jFullText != null) {
            for (int i = 0; i < jFullText.length(); i++) {
                final JSONObject jItem = jFullText.getJSONObject(i);
                result.add(indexLoadRequestFromJson(FieldDefinitions.IndexType.Fulltext, jItem));
            }
        }

        final JSONArray jLinkDb = json.optJSONArray("linkdb");
        if (jLinkDb != null) {
            for (int i = 0; i < jLinkDb.length(); i++) {
                final JSONObject jItem = jLinkDb.getJSONObject(i);
                result.add(indexLoadRequestFromJson(FieldDefinitions.IndexType.LinkDb, jItem));
            }
        }

        return result;
    }

    /**
     * All five keys are required; any missing or mistyped one throws JSONException.
     */
    private static IIndexLoadRequest indexLoadRequestFromJson(final FieldDefinitions.IndexType type, final JSONObject jItem)
            throws JSONException {
        final String catalogName = jItem.getString("catalogName");
        final String indexPath = jItem.getString("indexPath");
        final boolean preload = jItem.getBoolean("preload");
        final boolean onlySearchIndex = jItem.getBoolean("onlySearchIndex");
        final float boost = jItem.getFloat("boost");
        return new IndexLoadRequestImpl(type, catalogName, indexPath, preload, onlySearchIndex,
                boost);
    }

    /**
     * Entries without a non-empty "path" are skipped without error, and a missing "catalog"
     * becomes "". lineIds stays null when absent but becomes a list, possibly empty, when present.
     */
    public static RemoveDataRequest removeDataRequestFromJson(final JSONArray json) throws JSONException {
        final RemoveDataRequest request = new RemoveDataRequest();
        for (int i = 0; i < json.length(); i++) {
            final JSONObject obj = json.getJSONObject(i);
            if (obj != null) {
                final String path = obj.optString("path");
                if (path != null && !path.isEmpty()) {
                    final RemoveDataRequest.Item item = new RemoveDataRequest.Item();
                    item.catalog = obj.optString("catalog");
                    item.path = path;
                    final JSONArray jLineIds = obj.optJSONArray("lineIds");
                    if (jLineIds != null) {
                        item.lineIds = new ArrayList<>();
                        for (int l = 0; l < jLineIds.length(); l++) {
                            final int lineId = jLineIds.getInt(l);
                            item.lineIds.add(lineId);
                        }
                    }
					request.itemsToRemove.add(item);
                }
			}
        }
        return request;
    }

    /**
     * Only "indexPath" is read, and it becomes "" when absent.
     */
    public static MergeIndexData mergeRequestFromJson(final JSONObject json) throws JSONException {
        final MergeIndexData request = new MergeIndexData();
        request.indexPath = json.optString("indexPath");
		return request;
    }

    /**
     * "path" is written for every project. "lines" and "docInfos" are written only when lines is
     * non-null and non-empty, because the document block sits inside that check: a project without
     * lines emits no docInfos even if it has documents.
     */
    public static JSONArray toJson(final List<ProjectInfoData> projectInfos) {
        final JSONArray jProjects = new JSONArray();
        for (final ProjectInfoData projectInfo : projectInfos) {
            final JSONObject jProject = new JSONObject();
            jProject.put("path", projectInfo.path);
            if ((projectInfo.lines != null) && !projectInfo.lines.isEmpty()) {
                final JSONArray jLines = new JSONArray();
                for (final ProjectInfoData.Line line : projectInfo.lines) {
                    final JSONObject jLine = new JSONObject();
                    jLine.put("docId", line.docId);
                    jLine.put("lineId", line.lineId);
                    jLine.put("lineSubId", line.lineSubId);
                    if ((line.varset != null) && !line.varset.isEmpty()) {
                        jLine.put("varset", line.varset);
                    }
                    jLines.put(jLine);
                }
                jProject.put("lines", jLines);

                if (projectInfo.documents != null) {
                    final JSONArray jDocInfos = new JSONArray();
                    for (final ProjectInfoData.DocInfo doc : projectInfo.documents) {
                        final JSONObject jDoc = new JSONObject();
                        jDoc.put("docId", doc.docId);
                        jDoc.put("column", doc.column);
                        jDoc.put("content", doc.content);
                        if (doc.lineIds != null) {
                            final JSONArray jLineIds = new JSONArray();
                            for (final int lineId : doc.lineIds) {
                                jLineIds.put(lineId);
                            }
                            jDoc.put("lineIds", jLineIds);
                        }
                        jDocInfos.put(jDoc);
                    }
                    jProject.put("docInfos", jDocInfos);
                }
            }
            jProjects.put(jProject);
        }
        return jProjects;
    }

}
