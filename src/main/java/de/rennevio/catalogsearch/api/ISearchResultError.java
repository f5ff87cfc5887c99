/*
 * Describes one error in a search result by id, number, arguments and data.
 */
package de.rennevio.catalogsearch.api;

public interface ISearchResultError
{
    String getID();
    
    int getNo();

    String[] getArguments();
    
    String[] getData();
}
