/*
 * Carries the index path for a merge request.
 */
package de.rennevio.catalogsearch.lucene.index;

public class MergeIndexData {
    public String indexPath;
}
