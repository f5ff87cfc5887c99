package de.rennevio.catalogsearch.api;

import de.rennevio.util.PIntPair;

import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.util.List;
import java.util.Map;
import java.util.Set;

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

    IntList getDocIds( String catalog, int lineId );

    void collectDocIds( String catalog, int start, int lineId, IntList docList, boolean preFilterContainedLines );

    void collectDocIds( String catalog, IntSet resultSet );

    PrjIdentifier findByDocId( int docId );

    String getDocPath( int docId );

    LineData findLineData( int docId );

    /**
     * collect the docIds into docIds for each catalog in filter or if the filter is empty for all catalogs in docIdsByCatalog
     * @param docIdsByCatalog a map of the docIds in different catalogs
     * @param filter the filter set to filter the docIdsByCatalog with. If empty all catalogs will be added to docIds
     */
    void collectDocIds(Map<String, IntSet> docIdsByCatalog, IntSet filter);

    Set<String> getUsedCatalogNames();
}
