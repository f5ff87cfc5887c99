/*
 * Parameters for loading one index: type, catalog name, path, preload and search-index-only flags,
 * and a boost.
 */
package de.rennevio.catalogsearch.api;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;

public interface IIndexLoadRequest
{
    FieldDefinitions.IndexType getIndexType();

    String getCatalogName();

    String getIndexPath();

    boolean getPreload();
    
    boolean getLoadOnlySearchIndex();
    
    float getBoost();
}
