/*
 * Read-only view of one search request: query text, paging by offset, line offset and limit, facet
 * settings, output and behaviour flags, and filter lists built from the nested value classes.
 * TermFilter, RangeFilter, PathFilter and LicenseRange store what their constructors receive and
 * return it through getters, with only TermFilter.getDim changing the stored value.
 */
package de.rennevio.catalogsearch.api;

import de.rennevio.catalogsearch.api.impl.FacetsRequestImpl;
import de.rennevio.catalogsearch.lucene.search.SearchResultFilter;
import de.rennevio.util.PGenericPair;

import java.util.List;
import java.util.Map;

public interface ISearchRequest
{
    /**
     * One dimension-value pair. The stored dim may carry a "v:" prefix that getDim strips and
     * getFullDim keeps. The ERP and AND flags are returned as passed.
     */
    public static class TermFilter
    {
        private final String dim;
        private final String value;
        private final boolean isErpFilter;
        private final boolean andConjunction;

        public TermFilter( String dim, String value, boolean isErpFilter, boolean andConjunction )
        {
            this.dim = dim;
            this.value = value;
            this.isErpFilter = isErpFilter;
            this.andConjunction = andConjunction;
        }

        public String getDim()
        {
            // Example: "v:length" gives "length", while "length" is returned as is; a null dim
            // throws a NullPointerException here.
            if (dim.startsWith("v:"))
                return dim.substring(2);
            return dim;
        }
        
        public String getFullDim()
        {
            return dim;
        }
        
        public String getValue()
        {
            return value;
        }

        public boolean isErpFilter()
        {
            return isErpFilter;
        }

        public boolean useAndConjunction()
        {
            return andConjunction;
        }
    }

    /**
     * Holds low and high bounds for a dimension as given; the constructor doesn't check their
     * order or reject NaN.
     */
    public static class RangeFilter
    {
        private final String dim;
        private final double low;
        private final double high;
        private final boolean isErpFilter;

        public RangeFilter( String dim, double low, double high, boolean isErpFilter )
        {
            this.dim = dim;
            this.low = low;
            this.high = high;
            this.isErpFilter = isErpFilter;
        }

        public String getDim()
        {
            return dim;
        }

        public double getLow()
        {
            return low;
        }

        public double getHigh()
        {
            return high;
        }

        public boolean isErpFilter()
        {
            return isErpFilter;
        }
    }

    public static class PathFilter
    {
        private final List<String> catalogList;
        private final List<String> treeList;
        private final List<PGenericPair<String, String>> pathList;
        private final List<String> excludeList;

        /**
         * The four lists are stored by reference, not copied, so later changes made by the caller
         * show through the getters, and null lists stay null.
         */
        public PathFilter( List<String> catalogList, List<String> treeList, List<PGenericPair<String, String>> pathList, List<String> excludeList )
        {
            this.catalogList = catalogList;
            this.treeList = treeList;
            this.pathList = pathList;
            this.excludeList = excludeList;
        }

        public List<String> getCatalogList()
        {
            return catalogList;
        }

        public List<String> getTreeList()
        {
            return treeList;
        }

        public List<PGenericPair<String, String>> getPathList()
        {
            return pathList;
        }

        public List<String> getExcludeList()
        {
            return excludeList;
        }
    }

    /**
     * Bounds for one catalog; the -1 defaults are always replaced, because this class has only the
     * one constructor, which sets both.
     */
    public static class LicenseRange
    {
        private final String catalog;
        private int lower = -1, upper = -1;

        public LicenseRange( String catalog, int lower, int upper )
        {
            this.catalog = catalog;
            this.lower = lower;
            this.upper = upper;
        }

        public String getCatalog()
        {
            return catalog;
        }

        public int getLower()
        {
            return lower;
        }

        public int getUpper()
        {
            return upper;
        }
    }

    String getQuery();

    int getOffset();
    
    int getLineOffset();

    int getLimit();

    /**
     *
     * @return 0 if no varset facet is wanted. Otherwise the number of varset facet values.
     */
    int getVariableFacetCount();

    boolean isFacetedSearch();

    /**
     *
     * @return a bitmask of the requested facets.
     */
    int facetTypes();
    
    List<String> facetFilter();

    boolean keepSearch();

    int getSearchId();

    boolean isTaxoSearch();

    boolean restoreVarsets();
    
    boolean searchDocuments();
    
    String docHlStart();

    String docHlEnd();

    boolean binaryResponse();
    
    boolean explainResults();
    
    boolean isTreeView();
    
    boolean countProjects();
    
    boolean evaluateCommonDir();
    
    List<String> getLanguageList();
    
    List<PathFilter>  getPathFilters();
    
    SearchResultFilter getByProjectFilter();
    
    Map<String, List<FacetsRequestImpl.PartId>> getPartFilter();
    
    Map<String, List<String>> getExcludedProjectsFilter();

    List<ISearchRequest.TermFilter> getTermFilters();
    
    List<ISearchRequest.RangeFilter> getRangeFilters();
    
    String getErpGroupName();
    
    boolean isErpPreferredLine();
    
    String getErpFilterQuery();
    
    List<ISearchRequest.LicenseRange> getLicenseRange();
    
    boolean getForceFacetCreation();
    
    int getThreadCount();
    
    String getChildFolderFilter();
}
