/*
 * Holds process-wide static setup: two strings plus the search service and index manager classes
 * that ServiceFactory instantiates. All four stay null until initFromCadenasData sets them, so it
 * must run before the factory getters.
 */
package de.rennevio.catalogsearch;

import de.rennevio.catalogsearch.lucene.LuceneSearchService;
import de.rennevio.catalogsearch.lucene.io.IndexManager;

public final class CADENAS
{
    public static String CADENAS_DATA = null;

    public static String CADENAS_INDEX = null;

    public static Class<?> SEARCH_SERVICE_CLASS = null;

    public static Class<?> INDEX_MANAGER_CLASS = null;

    public static void initFromCadenasData( String cadencasData, String cadencasIndex )
    {
        CADENAS_DATA = cadencasData;
        CADENAS_INDEX = cadencasIndex;

        SEARCH_SERVICE_CLASS = LuceneSearchService.class;
        INDEX_MANAGER_CLASS = IndexManager.class;
    }
}
