/*
 * Combines several Facets sources behind one Facets view. A dimension listed in the map is
 * answered only by its mapped Facets; any other dimension falls through the optional commonFacets,
 * varFacets and filterAssistantFacets in that order, stopping at the first usable answer.
 * getAllDims joins the mapped dimensions with every fallback result whose dimension is not in the
 * map.
 */
package de.rennevio.catalogsearch.lucene.facet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.Facets;

public class PSolMultiFacets extends Facets {

    /**
     * Dimensions found here take priority, and the fallback sources are never asked about them in
     * any of the three methods.
     */
    private final Map<String, Facets> dimToFacets;
    private final Facets commonFacets;

    private final Facets varFacets;

    private final Facets filterAssistantFacets;

    public PSolMultiFacets(final Map<String, Facets> dimToFacets) {
        // With all three fallbacks null, only mapped dimensions yield results; other dimensions
        // give null from getTopChildren and 0 from getSpecificValue.
        this(dimToFacets, null, null, null);
    }

    public PSolMultiFacets(final Map<String, Facets> dimToFacets, final Facets commonFacets, final Facets varFacets, final Facets filterAssistantFacets) {
        this.dimToFacets = dimToFacets;
        this.commonFacets = commonFacets;
        this.varFacets = varFacets;
        this.filterAssistantFacets = filterAssistantFacets;
    }
    @Override
    public FacetResult getTopChildren(int topN, String dim, String... path) throws IOException {
        Facets facets = this.dimToFacets.get(dim);
        if (facets != null)
            return facets.getTopChildren(topN, dim, path);
        else {
            FacetResult ret = null;
            if (commonFacets != null)
                ret = commonFacets.getTopChildren(topN, dim, path);
            // A null result counts as not found, so the next source is tried; e.g. common
            // returning null and var returning a result returns the var result without asking
            // filterAssistant.
            if (ret == null && varFacets != null) {
                ret = varFacets.getTopChildren(topN, dim, path);
            }
            if (ret == null && filterAssistantFacets != null) {
                ret = filterAssistantFacets.getTopChildren(topN, dim, path);
            }
            return ret;
        }
    }

    @Override
    public Number getSpecificValue(String dim, String... path) throws IOException {
        Facets facets = this.dimToFacets.get(dim);
        if (facets != null)
            return facets.getSpecificValue(dim, path);
        else {
            Number ret = 0;
            if (commonFacets != null)
                ret = commonFacets.getSpecificValue(dim, path);
            // Here a value whose intValue is 0 counts as not found, so a zero from common moves on
            // to var, then to filterAssistant.
            if (ret.intValue() == 0 && varFacets != null)
                ret = varFacets.getSpecificValue(dim, path);
            if (ret.intValue() == 0 && filterAssistantFacets != null)
                ret = filterAssistantFacets.getSpecificValue(dim, path);
            return ret;
        }
    }

    @Override
    public List<FacetResult> getAllDims(int topN) throws IOException {
        List<FacetResult> results = new ArrayList<>();
        for (Map.Entry<String, Facets> ent : dimToFacets.entrySet()) {
            FacetResult res = ent.getValue().getTopChildren(topN, ent.getKey());
            if (res != null) {
                results.add(res);
            }
        }
        if (commonFacets != null) {
            for (FacetResult result : commonFacets.getAllDims(topN)) {
                // Skipping mapped dimensions keeps each of them from appearing twice, since the
                // first loop already added them.
                if (!dimToFacets.containsKey(result.dim)) {
                    results.add(result);
                }
            }
        }
        if (varFacets != null) {
            for (FacetResult result : varFacets.getAllDims(topN)) {
                if (!dimToFacets.containsKey(result.dim)) {
                    results.add(result);
                }
            }
        }
        if (filterAssistantFacets != null) {
            for (FacetResult result : filterAssistantFacets.getAllDims(topN)) {
                if (!dimToFacets.containsKey(result.dim)) {
                    results.add(result);
                }
            }
        }
        return results;
    }
}
