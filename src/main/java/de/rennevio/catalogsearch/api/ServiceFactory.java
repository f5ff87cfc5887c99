/*
 * Lazily creates one shared search service and one index manager by reflection from the classes
 * set by initFromCadenasData, which must run first. Each class needs a no-argument constructor.
 * Both getters are synchronized, so concurrent first calls build a single instance. Before that
 * setup, the null class causes a NullPointerException in getSearchService, while getIndexManager
 * wraps any failure in IllegalStateException.
 */
package de.rennevio.catalogsearch.api;

import de.rennevio.catalogsearch.CADENAS;

public class ServiceFactory
{
    private static ISearchServiceApi searchService;
    private static IIndexManager indexManager;

    public static synchronized ISearchServiceApi getSearchService() throws Exception
    {
        if (searchService == null)
            searchService = (ISearchServiceApi) CADENAS.SEARCH_SERVICE_CLASS.getDeclaredConstructor().newInstance();

        return searchService;
    }

    public static synchronized IIndexManager getIndexManager()
    {
        if (indexManager == null)
        {
            try
            {
                indexManager = (IIndexManager) CADENAS.INDEX_MANAGER_CLASS.getDeclaredConstructor().newInstance();
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }

        return indexManager;
    }
}
