package de.rennevio.catalogsearch.api;

import de.rennevio.util.PIntPair;

import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps between Lucene document ids and the project path and line id each document belongs to.
 */
public interface IDocIdIndex
{
    public static class PrjIdentifier
    {
        public String path;
        public int lineId;

        public PrjIdentifier(String path, int lineId)
        {
            this.path = path;
            this.lineId = lineId;
        }
    }

    /**
     * lineSubId and valueRangeDoc stay -1, and hidesOriginalLine stays true, unless set.
     */
    public class LineData
    {
        public String catalogPath;
        public String path;
        public int lineId;
        public int lineSubId = -1;
        public String varset;
        public boolean hidesOriginalLine = true;
        public int valueRangeDoc = -1;
    };

    IntSet createDocIdFilter( Map<String, List<PIntPair>> projectFilters );

    IntList getDocIds( String path, int lineId );

    void collectDocIds( String path, int lineId, int lineSubId, IntList idList, boolean onlyFirst );

    void collectDocIds( String path, IntSet filter );

    PrjIdentifier findByDocId( int docId );

    String getDocPath( int docId );

    LineData findLineData( int docId );

    /**
     * collect the docIds of the given lines into filter
     * @param idsByProject a map of the line ids by project path
     * @param filter the set the docIds of these lines are added to
     */
    void collectDocIds(Map<String, IntSet> idsByProject, IntSet filter);

    Set<String> getUsedCatalogNames();
}
