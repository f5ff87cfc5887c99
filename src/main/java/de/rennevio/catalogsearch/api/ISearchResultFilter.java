/*
 * A facet in a search result: its name, match count and values, plus range, value-list, min-max
 * and isErp flags.
 */
package de.rennevio.catalogsearch.api;

import java.util.List;

public interface ISearchResultFilter
{
    boolean isRangeFilter();
    
    boolean useValueList();
    
    boolean useMinMax();
    
    boolean isErp();
    
    String getName();
    
    int getMatchCount();
    
    List<ISearchResultFilterValue> getValues();
}
