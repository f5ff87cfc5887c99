/*
 * One facet value with the number of matches it has.
 */
package de.rennevio.catalogsearch.api;

public interface ISearchResultFilterValue
{
    String getValue();

    int getMatchCount();
}
