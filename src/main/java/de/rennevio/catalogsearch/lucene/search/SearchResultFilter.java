/*
 * Parses a JSON object that maps catalog names to paths, and each path to an array of
 * "lower-upper" strings, into nested maps of integer pairs. getCatalogFilter then returns those
 * pairs for one catalog. Calling fromJson again replaces the entries for catalogs it names and
 * keeps the others.
 */
package de.rennevio.catalogsearch.lucene.search;

import de.rennevio.util.PIntPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Filter used for filtering queries according to a list of (documentId, lineNumbers)
 */
public class SearchResultFilter
{
    private final Map<String, Map<String, List<PIntPair>>> filter = new HashMap<>();
    
    public Map<String, List<PIntPair>> getCatalogFilter(String catalogName)
    {
        // Returns null for a catalog that no fromJson call has loaded.
        return filter.get(catalogName);
    }
    
    public void fromJson(JSONObject jFilter)
    {
        for (String catalog : jFilter.keySet())
        {
            Map<String, List<PIntPair>> catalogFilter = new HashMap<>();
            filter.put(catalog, catalogFilter);
            
            JSONObject jCatFilter = jFilter.getJSONObject(catalog);
            
            for (String prjPath :jCatFilter.keySet())
            {
                List<PIntPair> lineIdList = new ArrayList<>();
                catalogFilter.put(prjPath, lineIdList);
                
                // optJSONArray yields null for a missing or non-array value, and the path then
                // keeps an empty list.
                JSONArray jPrjFilter = jCatFilter.optJSONArray(prjPath);
                
                if (jPrjFilter != null)
                {
                    for (int i = 0; i < jPrjFilter.length(); i++)
                    {
                        String strLineIds = jPrjFilter.getString(i);
                        String[] lineIds = strLineIds.split("-");
                        
                        // "12-30" gives the pair (12, 30), while "7" or "1-2-3" splits into some
                        // other number of parts and is dropped.
                        if (lineIds.length == 2)
                        {
                            int lb, ub;
                            
                            try
                            {
                                lb = Integer.parseInt(lineIds[0]);
                                ub = Integer.parseInt(lineIds[1]);
                            }
                            catch (NumberFormatException ex)
                            {
                                // A non-numeric half such as "a-3" skips only that entry instead
                                // of aborting the parse.
                                continue;
                            }
                            
                            lineIdList.add(new PIntPair(lb, ub));
                        }
                    }
                }
            }
        }
    }
}
