/*
 * Facet-only result: filters, whether more variable facets exist, and a common directory.
 */
package de.rennevio.catalogsearch.api;

import java.util.List;

public interface IFacetsResult
{
    List<ISearchResultFilter> getFilters();

    boolean getMoreVarFacetsAvailable();
    
    String getCommonDirectory();
}
