/*
 * Contract for building facet results: each counted reader state contributes one list of
 * FacetResult, and per-field numeric sideways hit lists can be attached, null unless set.
 */
package de.rennevio.catalogsearch.lucene.facet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.FacetsCollector;

public interface IFacetListBuilder
{
	class Result
	{
		public List<List<FacetResult>> facetResults = new ArrayList<>();
		public Map<String, NumericSideway> numericSideways = null;

		public static class NumericSideway
		{
			public List<FacetsCollector.MatchingDocs> sidewaysDocs;
			public List<FacetsCollector.MatchingDocs> specialNumericDocs;
		}
	}

	Result buildResults(boolean loadVariableFacets, boolean loadFilterFacets);
}
