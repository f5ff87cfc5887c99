/*
 * Loads a binary file that maps document ids to path and line id entries and answers lookups in
 * both directions. load reads the whole file, checks its version and calls loadV3. loadV3 fills
 * per-path arrays of packed longs (line id in the high 32 bits, doc id in the low 32 bits). It
 * also fills arrays indexed by doc id for line id, path and optional sub id, and maps for varset,
 * catalog path and value-range doc. The per-path arrays are sorted once so createDocIdFilter can
 * binary-search line-id ranges; the other collectors scan linearly. In version 4 files the low bit
 * of each sub id is a flag, which findByDocId, findLineData and collectDocIds decode.
 */
package de.rennevio.catalogsearch.lucene.io;

import de.rennevio.catalogsearch.api.IDocIdIndex;
import de.rennevio.util.PDataStream;
import de.rennevio.util.PIntPair;
import de.rennevio.util.PLogger;

import it.unimi.dsi.fastutil.ints.Int2IntMap;
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.ints.IntSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DocIdIndex implements IDocIdIndex
{
    private static final PLogger logger = new PLogger(DocIdIndex.class.getSimpleName());

    /**
     * The catalog name given to the constructor. Entries from this catalog are left out of
     * reverseCatalogPathData, and findLineData falls back to it.
     */
    private final String defaultCatalogPath;
    /**
     * Per path, packed longs lineId<<32 | docId. After sorting they are ordered by line id first,
     * then by doc id within the same line id.
     */
    private final Map<String, long[]> indexData = new HashMap<>();
    /**
     * Indexed by doc id up to the largest doc id read; -1 marks ids with no entry.
     */
    private int []reverseLineIdData = null;
    /**
     * Allocated only for link-db files. In version 4 files bit 0 is a flag and the remaining bits
     * hold the sub id.
     */
    private int []reverseLineSubIdData = null;
    private Int2ObjectMap<String> reverseVarsetData = null;
    private Int2ObjectMap<String> reverseCatalogPathData = null;
    /**
     * Doc id to value-range document; the stored value is the file value minus one, and a file
     * value of 0 stores nothing.
     */
    private final Int2IntMap valueRangeLookupData = new Int2IntOpenHashMap();
    private String[] reversePathData = null;
    private boolean isSorted = false;
    private boolean checkOverwrites = false;

    /**
     * Sorts each path's array in place so that the binary search in createDocIdFilter works. It is
     * synchronized and guarded by isSorted, so the arrays are sorted at most once.
     */
    private synchronized void sort()
    {
        if (!isSorted)
        {
            for (Map.Entry<String, long[]> entry : indexData.entrySet())
            {
                Arrays.sort(entry.getValue());
            }
            isSorted = true;
        }
    }
    
    /**
     * Reads a catalog count, then for each catalog a name and a path count, then for each path a
     * record count. Each record holds a skipped int, doc id, line id, a sub id when linkDbIndex is
     * set, a varset string and a value-range doc. It fills the forward per-path arrays and
     * temporary per-doc maps, then turns the maps into dense reverse arrays.
     */
    private boolean loadV3(PDataStream stream, String filePath)
    {
        boolean linkDbIndex = stream.readBool();
        Int2IntMap lineIdLookup = new Int2IntOpenHashMap();
        Int2IntMap lineSubIdLookup = new Int2IntOpenHashMap();
        Int2ObjectMap<String> pathLookup = new Int2ObjectOpenHashMap<>();
        int maxDocId = 0;
        int catalogSize = stream.readInt();
        for (int c=0; c < catalogSize; ++c)
        {
            String catalog = stream.readString();
            boolean nonDefCatalog = catalog!=null && !catalog.equals(defaultCatalogPath);
            int dataSize = stream.readInt();
            for (int i = 0; i < dataSize; ++i)
            {
                String path = stream.readVString();
                int valueCount = stream.readVInt();
                long[] valueList = new long[valueCount];
                for (int j = 0; j < valueCount; ++j)
                {
                    // This int is read and dropped so that the stream position stays aligned with
                    // the record layout.
                    stream.readInt();

                    int docId = stream.readInt();
                    int lineId = stream.readVInt();
                    long val = ((long)lineId) << 32 | (docId & 0xffffffffL);
                    valueList[j] = val;

                    if (linkDbIndex)
                    {
                        int lineSubId = stream.readVInt();
                        // A sub id of -1 is not stored; such docs get -1 in the reverse array
                        // anyway.
                        if (lineSubId != -1)
                        {
                            lineSubIdLookup.put(docId, lineSubId);
                        }
                    }

                    String varset = stream.readVString();
                    if (varset != null)
                    {
                        if (reverseVarsetData == null)
                        {
                            reverseVarsetData = new Int2ObjectOpenHashMap<>();
                        }
                        reverseVarsetData.put(docId, varset);
                    }

                    int vrDoc = stream.readVInt();
                    // Example: a file value of 1 stores value-range doc 0; a value of 0 stores
                    // nothing, and findLineData then reports -1.
                    if (vrDoc > 0)
                    {
                        valueRangeLookupData.put(docId, vrDoc-1);
                    }
                   
                    if (docId > maxDocId)
                        maxDocId = docId;
                    lineIdLookup.put(docId, lineId);
                    pathLookup.put(docId, path);
                    if (nonDefCatalog)
                    {
                        if (reverseCatalogPathData == null)
                        {
                            reverseCatalogPathData = new Int2ObjectOpenHashMap<>();
                        }
                        reverseCatalogPathData.put(docId, catalog);
                    }
                    
                }
                // If the same path appears again, even in another catalog, its new array replaces
                // the earlier one.
                indexData.put(path, valueList);
            }
        }
        
        // The reverse arrays below are sized maxDocId+1, so a huge doc id means a huge allocation;
        // the value is only logged and loading goes on.
        if (maxDocId > 50000000)
        {
            logger.error("max docId in " + filePath + " is " + maxDocId + ". The index might be broken");
        }
        
        // Lookups by doc id are direct array reads, but memory grows with the largest doc id, not
        // with the number of docs.
        reverseLineIdData = new int[maxDocId+1];
        reversePathData = new String[maxDocId+1];

        if (linkDbIndex)
        {
            reverseLineSubIdData = new int[maxDocId+1];
        }
        
        // fill reverse lookups; docIds without data get -1 or null
        for (int d = 0; d<=maxDocId; ++d)
        {
            int lineId = lineIdLookup.getOrDefault(d, -1);
            reverseLineIdData[d] = lineId;
            String path = pathLookup.get(d);
            reversePathData[d] = path;
            if (linkDbIndex)
            {
                int lineSubId = lineSubIdLookup.getOrDefault(d, -1);
                reverseLineSubIdData[d] = lineSubId;
            }
        }

        // Sorting here leaves the forward arrays ready for binary search before load returns.
        sort();
        
        return true;
    }
    
    public DocIdIndex(String catalogName)
    {
        defaultCatalogPath = catalogName;
    }
    
    /**
     * Reads the whole file into memory and dispatches on the leading int. Versions 3 and 4 go
     * through loadV3, and version 4 also turns on decoding of the sub id flag bit. Version 2 is
     * logged as unsupported, and any other version returns false. An IOException returns false at
     * once. If nothing was loaded, reversePathData becomes an empty array so that getDocPath can
     * check its length.
     */
    public boolean load(String filePath)
    {
        boolean ret = false;
        File file = new File(filePath);
        try (FileInputStream inputStream = new FileInputStream(file))
        {
            byte [] data = new byte[(int) file.length()];
            if (inputStream.read(data)>0)
            {
                PDataStream stream = new PDataStream(data, 0, data.length);
                int version = stream.readInt();
                if (version == 2)
                {
                    logger.error("V2 index not supported: " + filePath);
                }
                else if (version == 4 || version == 3)
                {
                    if (version == 4)
                    {
                        checkOverwrites = true;
                    }
                    ret = loadV3(stream, filePath);
                }
            }
        }
        catch (IOException ex)
        {
            return false;
        }
        
        if (reversePathData == null)
        {
            reversePathData = new String[0];
        }
        
        isSorted = true;
        return ret;
    }
    
    @Override
    public IntSet createDocIdFilter(Map<String, List<PIntPair>> filter)
    {
        // Returns null rather than an empty set when nothing was loaded, so callers can tell "no
        // index" apart from "no matches".
        if (indexData.isEmpty())
        {
            return null;
        }
        
        IntSet idFilter = new IntOpenHashSet();
        // Each entry maps a path to inclusive line-id ranges (first, second). Matching doc ids
        // from all paths and ranges are merged into one set, and paths not in the index are
        // skipped.
        for (Map.Entry<String, List<PIntPair>> entry : filter.entrySet())
        {
            long [] indexValues = indexData.get(entry.getKey());
            if (indexValues == null)
            {
                continue;
            }
            
            for(PIntPair idTuple : entry.getValue())
            {
                // The search key is the range start with doc id 0, so it lands at or before the
                // first entry for that line id. A miss is turned into the insertion point; for
                // example, a result of -4 starts the scan at index 3.
                long searchValue = ((long)idTuple.first) << 32;
                int pos = Arrays.binarySearch(indexValues, searchValue);
                
                if (pos < 0)
                {
                    pos = -1 - pos;
                }
                
                // The scan stops at the first line id above second; because the array is sorted by
                // line id, no later entry can match.
                while (pos <indexValues.length)
                {
                    long iv = indexValues[pos];
                    int lineId = (int)(iv >> 32);
                    if (lineId < idTuple.first)
                    {
                        ++pos;
                        continue;
                    }
                    
                    if (lineId > idTuple.second)
                    {
                        break;
                    }
                    
                    int docId = (int) iv;
                    idFilter.add(docId);
                    ++pos;
                }
            }
        }

        
        return idFilter;
    }

    @Override
    public IntList getDocIds(String path, int lineId)
    {
        IntList idList = new IntArrayList();
        long [] indexValues = indexData.get(path);
        if (indexValues != null)
        {
            for (long indexValue : indexValues)
            {
                int indexLineId = (int) (indexValue >> 32);
                if (indexLineId == lineId)
                {
                    int docId = (int) indexValue;
                    idList.add(docId);
                }            
            }
        }
        return idList;
    }
    
    @Override
    public void collectDocIds(String path, int lineId, int lineSubId, IntList idList, boolean onlyFirst)
    {
        long [] indexValues = indexData.get(path);
        if (indexValues != null)
        {
            for (long indexValue : indexValues)
            {
                int indexLineId = (int) (indexValue >> 32);
                if (indexLineId == lineId)
                {
                    int docId = (int) indexValue;
                    
                    if (reverseLineSubIdData == null)
                    {
                        if (lineSubId == -1)
                        {
                            idList.add(docId);
                            if (onlyFirst)
                            {
                                return;
                            }
                        }
                    }
                    else
                    {
                        int indexSubId = reverseLineSubIdData[docId];
                        
                        
                        if (checkOverwrites)
                        {
                            // Drops the flag bit before comparing; for example, a stored 5
                            // compares as sub id 2.
                            indexSubId = indexSubId >> 1;
                        }
                        
                        if (indexSubId == lineSubId)
                        {
                            idList.add(docId);
                            if (onlyFirst)
                            {
                                return;
                            }
                        }
                    }
                }            
            }
        }
    }
    
    @Override
    public void collectDocIds(String path, IntSet filter)
    {
        long [] indexValues = indexData.get(path);
        if (indexValues != null)
        {
            for (long indexValue : indexValues)
            {
                int docId = (int) indexValue;
                filter.add(docId);
            }
        }
    }
    
    @Override
    public PrjIdentifier findByDocId(int docId)
    {
        if (reverseLineIdData == null)
        {
            return null;
        }
        
        if (docId < 0 || docId >= reverseLineIdData.length)
        {
            return null;
        }

        if (checkOverwrites && reverseLineSubIdData != null && docId < reverseLineSubIdData.length)
        {
            // Example: a stored 5 has bit 0 set and returns null, while a stored 4 goes on.
            int val = reverseLineSubIdData[docId] & 1;
            if (val > 0)
                return null;
        }
        
        int lineId = reverseLineIdData[docId];
        if (lineId == -1)
        {
            return null;
        }
        
        String path = reversePathData[docId];
        if (path == null)
        {
            return null;
        }
        
        return new PrjIdentifier(path, lineId);
    }
    
    @Override
    public String getDocPath(int docId)
    {
        if (docId < 0 || docId >= reversePathData.length)
        {
            return null;
        }
        return reversePathData[docId];
    }
    
    @Override
    public LineData findLineData(int docId)
    {
        if (reverseLineIdData == null)
        {
            return null;
        }
        
        if (docId < 0 || docId >= reverseLineIdData.length)
        {
            return null;
        }
        
        
        int lineId = reverseLineIdData[docId];
        if (lineId == -1)
        {
            return null;
        }
        
        String path = reversePathData[docId];
        if (path == null)
        {
            return null;
        }
        
        LineData data = new LineData();
        data.path = path;
        data.lineId = lineId;
        if (reverseCatalogPathData != null)
        {
            data.catalogPath = reverseCatalogPathData.getOrDefault(docId, defaultCatalogPath);
        }
        else
        {
            data.catalogPath = defaultCatalogPath;
        }

        if (reverseLineSubIdData != null)
        {
            int val = reverseLineSubIdData[docId];
            
            // In version 4 files, bit 0 set makes hidesOriginalLine false and the sub id is the
            // value shifted right once; a 5 gives false and sub id 2. Otherwise hidesOriginalLine
            // keeps LineData's own default.
            if (checkOverwrites)
            {
                if ((val & 1) > 0)
                {
                    data.hidesOriginalLine = false;
                }
                data.lineSubId = val >> 1;
            }
            else
            {
                data.lineSubId = val;
            }
        }
        
        if (reverseVarsetData != null)
        {
            data.varset = reverseVarsetData.get(docId);
        }
        
        // -1 when the file gave no value-range doc for this id.
        data.valueRangeDoc = valueRangeLookupData.getOrDefault(docId, -1);
        
        return data;
    }
    
    @Override
    public void collectDocIds(Map<String, IntSet> idsByProject, IntSet filter)
    {
        if (indexData.isEmpty())
        {
            return;
        }
        
        for (Map.Entry<String, IntSet> entry : idsByProject.entrySet())
        {
            long [] indexValues = indexData.get(entry.getKey());
            if (indexValues == null)
            {
                continue;
            }
            IntSet lineIds = entry.getValue();
            
            for (long indexValue : indexValues)
            {
                int indexLineId = (int) (indexValue >> 32);
                if (lineIds.contains(indexLineId))
                {
                    int docId = (int) indexValue;
                    filter.add(docId);
                }
            }
        }
    }
    
    @Override
    public Set<String> getUsedCatalogNames()
    {
        Set<String> catalogNames = new HashSet<>();
        catalogNames.add(defaultCatalogPath);
        if (reverseCatalogPathData != null)
        {
            catalogNames.addAll(reverseCatalogPathData.values());
        }
        return catalogNames;
    }
    
}
