/*
 * Mutable holder for one search request: callers set the public fields directly and the
 * ISearchRequest getters hand them back with no validation or copying. Some collection fields
 * start as empty lists and others start as null. Every getter except getLicenseRange passes null
 * through. Getters return the stored list and map objects themselves, so changes made through a
 * returned list change the request.
 */
package de.rennevio.catalogsearch.api.impl;

import de.rennevio.catalogsearch.api.ISearchRequest;
import de.rennevio.catalogsearch.lucene.search.SearchResultFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SearchRequestImpl implements ISearchRequest {

	public String query = null;

	public int offset = 0;

	public int lineOffset = 0;

	/**
	 * A page holds 10 results when the caller sets no limit.
	 */
	public int limit = 10;

	public int variableFacetCount = 10;

	public boolean facetedSearch = false;

	/**
	 * The default of 3 is handed back unchanged by facetTypes(); nothing here interprets it.
	 */
	public int facetTypes = 3;

	public List<String> facetFilter = null;

	public boolean taxoSearch = false;

	public boolean restoreVarsets = true;

	public boolean keepSearch = false;

	public int searchId = -1;

	public boolean searchDocuments = true;

	/**
	 * Both highlight markers default to empty strings rather than null.
	 */
	public String docHlStart = "";

	public String docHlEnd = "";

	public boolean treeView = false;

	public boolean countProjects = false;

	public boolean evaluateCommonDir = true;

	public boolean binaryResponse = false;

	public boolean explainResults = false;

	/**
	 * languageList, pathFilters, termFilters and rangeFilters start empty and non-null, so callers
	 * can add to them at once without a null check.
	 */
	public List<String> languageList = new ArrayList<String>();

	public List<PathFilter> pathFilters = new ArrayList<ISearchRequest.PathFilter>();

	public SearchResultFilter byProjectFilter = null;

	/**
	 * Has the same map type as FacetsRequestImpl.parts, so a decoded facets request's part map can
	 * be assigned here directly; it is null by default.
	 */
	public Map<String, List<FacetsRequestImpl.PartId>> partFilter = null;

	public Map<String, List<String>> excludedProjects = null;

	public List<TermFilter> termFilters = new ArrayList<ISearchRequest.TermFilter>();

	public List<RangeFilter> rangeFilters = new ArrayList<ISearchRequest.RangeFilter>();

	public String erpGroupName = null;

	public boolean erpPreferredLine = false;

	public String erpFilterQuery = null;

	/**
	 * Null by default; read it through getLicenseRange, which turns null into an empty list.
	 */
	public List<LicenseRange> licenseRange = null;

	public boolean forceFacetCreation = false;

	public int threadCount = 0;

	public String childFolderFilter = null;

	@Override
	public String getQuery() {
		return query;
	}

	@Override
	public int getOffset() {
		return offset;
	}

	@Override
	public int getLineOffset() {
		return lineOffset;
	}

	@Override
	public int getLimit() {
		return limit;
	}

	@Override
	public boolean isTreeView() {
		return treeView;
	}

	@Override
	public boolean countProjects() {
		return countProjects;
	}

	@Override
	public boolean evaluateCommonDir() {
		return evaluateCommonDir;
	}

	@Override
	public boolean isFacetedSearch() {
		return facetedSearch;
	}

	@Override
	public int facetTypes() {
		return facetTypes;
	}

	@Override
	public List<String> facetFilter() {
		return facetFilter;
	}

	@Override
	public boolean keepSearch() {
		return keepSearch;
	}

	@Override
	public int getSearchId() {
		return searchId;
	}

	@Override
	public boolean isTaxoSearch() {
		return taxoSearch;
	}

	@Override
	public boolean restoreVarsets() {
		return restoreVarsets;
	}

	@Override
	public boolean searchDocuments() {
		return searchDocuments;
	}

	@Override
	public String docHlStart() {
		return docHlStart;
	}

	@Override
	public String docHlEnd() {
		return docHlEnd;
	}

	@Override
	public boolean binaryResponse() {
		return binaryResponse;
	}

	@Override
	public boolean explainResults() {
		return explainResults;
	}

	@Override
	public List<String> getLanguageList() {
		return languageList;
	}

	@Override
	public List<PathFilter> getPathFilters() {
		return pathFilters;
	}

	@Override
	public SearchResultFilter getByProjectFilter() {
		return byProjectFilter;
	}

	@Override
	public Map<String, List<FacetsRequestImpl.PartId>> getPartFilter() {
		return partFilter;
	}

	@Override
	public Map<String, List<String>> getExcludedProjectsFilter() {
		return excludedProjects;
	}

	@Override
	public List<TermFilter> getTermFilters() {
		return termFilters;
	}

	@Override
	public List<RangeFilter> getRangeFilters() {
		return rangeFilters;
	}

	@Override
	public String getErpGroupName() {
		return erpGroupName;
	}

	@Override
	public boolean isErpPreferredLine() {
		return erpPreferredLine;
	}

	@Override
	public String getErpFilterQuery() {
		return erpFilterQuery;
	}

	@Override
	public List<LicenseRange> getLicenseRange() {
		// Null becomes Collections.emptyList(), which is immutable. To add ranges, assign a list
		// to licenseRange; adding to the returned empty list throws UnsupportedOperationException.
		if (licenseRange == null) {
			return Collections.emptyList();
		}
		return licenseRange;
	}

	@Override
	public boolean getForceFacetCreation() {
		return forceFacetCreation;
	}

	@Override
	public int getThreadCount() {
		return threadCount;
	}

	@Override
	public int getVariableFacetCount() {
		return variableFacetCount;
	}

	@Override
	public String getChildFolderFilter() {
		return childFolderFilter;
	}

}
