/*
 * Maps between document ids, integer path ids and path names, and collects the ids of child paths
 * under a parent that match a document.
 */
package de.rennevio.catalogsearch.api;

import it.unimi.dsi.fastutil.ints.IntSet;

public interface ITreePathIndex
{
    int getFirstPathId( int docId );
    
    int getPathId( String path );
    
    String getName( int pathID );
    
    void findMatchingChildPath( int parentPathID, int docId, IntSet childPathIds );
}
