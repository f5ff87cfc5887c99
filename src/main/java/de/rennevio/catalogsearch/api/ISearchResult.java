/*
 * Result of one search: total hit and project counts, a common directory, a search id, the items,
 * facet filters, child folder filter values, errors and a flag for more variable facets.
 */
package de.rennevio.catalogsearch.api;

import java.util.List;

public interface ISearchResult
{
    int getTotalHitCount();
    
    int getProjectCount();

    String getCommonDirectory();
    
    int getSearchId();
    
    List<ISearchResultItem> getItems();
    
    List<ISearchResultFilter> getFilters();
    
    List<String> getChildFolderFilter();
    
    List<ISearchResultError> getErrors();
    
    boolean getMoreVarFacetsAvailable();
}
