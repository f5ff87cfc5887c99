/*
 * Computes per-field numeric ranges for facets over the search hits: the overall minimum and
 * maximum and, while every hit segment reports a single value, a list of distinct values with
 * match counts. MinMaxCollector walks the hit segments, filters doc ids through
 * FacetCountingFilter and asks PFacetEvaluator for per-field bounds; given sideways hit lists, it
 * recomputes those fields from the sideways hits into separate entries and copies them over the
 * main results. getMinMaxValuesConcurrent drives the collector and returns one entry per requested
 * field.
 */
package de.rennevio.catalogsearch.lucene.facet;

import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.catalogsearch.api.ServiceFactory;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.search.FacetCountingFilter;
import de.rennevio.util.Containers;
import de.rennevio.util.PDataStream;
import de.rennevio.util.PFacetEvaluator;

import it.unimi.dsi.fastutil.doubles.DoubleArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.DoubleValuesSource;
import org.apache.lucene.util.BytesRef;

public class MinMaxFacetCounts
{
	/**
	 * Sideways hit lists keyed by the prefixed lowercase field name, e.g. facet_var_width; when
	 * null, all sideways work is skipped.
	 */
	private final Map<String, IFacetListBuilder.Result.NumericSideway> sideways;
	private final FacetCountingFilter facetFilter;

	/**
	 * Result for one field; the constructors are private, so only this class creates entries.
	 */
	public static class MinMaxValue
	{
		private MinMaxValue(String fieldName)
		{
			this.fieldName = fieldName;
		}

		private MinMaxValue(String fieldName, boolean useMinMax)
		{
			this.fieldName = fieldName;
			this.useMinMax = useMinMax;

		}
		/**
		 * Set on the first evaluation of an entry, which also switches it into value-list mode.
		 */
		boolean valid = false;
		public String fieldName;
		// how many values are valid
		public int matchCount = 0;
		// if true then use only valueList
		public boolean useValueList = false;
		// for sideways
		public boolean useMinMax = false;

		/**
		 * Start inverted so the first evaluated bounds replace both; an entry that saw no values
		 * keeps minValue above maxValue.
		 */
		public double minValue = Integer.MAX_VALUE;
		public double maxValue = Integer.MIN_VALUE;

		// if all values are the same then store in value list
		public DoubleArrayList valueList = new DoubleArrayList();
		/**
		 * In value-list mode entry i counts the matches for valueList entry i; leaving that mode
		 * clears the counts but keeps the values.
		 */
		public IntArrayList matchCountList = new IntArrayList();

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append(fieldName);
			sb.append(":");
			sb.append(useValueList);
			sb.append(": ");
			if (useValueList)
			{
				boolean first = true;
				for(double d : valueList)
				{
					if (!first) sb.append(",");
					first = false;
					sb.append(d);
				}
			}
			else
			{
				sb.append(minValue);
				sb.append(" - ");
				sb.append(maxValue);
				sb.append(valueList.size());

			}
			return sb.toString();
		}
	}

	/**
	 * Collects bounds for all requested fields over a list of hit segments; main results go to
	 * minMaxValues and sideways results to sidewaysMinMax, keyed like the sideways map.
	 */
	private static class MinMaxCollector implements Callable<MinMaxValue[]>
	{
		List<FacetsCollector.MatchingDocs> matchingDocs;
	    DoubleValuesSource[] sourceList;
	    String[] fieldNames;
	    MinMaxValue[] minMaxValues;
	    Map<String, MinMaxValue> sidewaysMinMax = new HashMap<>();
	    Map<String, IFacetListBuilder.Result.NumericSideway> sideways;
	    FacetCountingFilter facetFilter;

		public MinMaxCollector(List<FacetsCollector.MatchingDocs> matchingDocs, DoubleValuesSource[] sourceList, String[] fieldNames,
		                       Map<String, IFacetListBuilder.Result.NumericSideway> sideways, FacetCountingFilter facetFilter)
		{
			this.matchingDocs = matchingDocs;
			this.sourceList = sourceList;
			this.fieldNames = fieldNames;
			this.sideways = sideways;
			this.facetFilter = facetFilter;

        	minMaxValues = new MinMaxValue[fieldNames.length];
	        for (int i = 0 ; i < fieldNames.length; i++)
	        	minMaxValues[i] = new MinMaxValue(fieldNames[i]);
		}

		@Override
		public MinMaxValue[] call() throws IOException
		{
			IIndexManager indexManager = ServiceFactory.getIndexManager();
			// The main pass runs first so the sideways results can later overwrite its fields.
			processMatchingDocs(indexManager, matchingDocs, null, false);
			if (sideways != null)
			{
				// drilldown fields
				for (Map.Entry<String, IFacetListBuilder.Result.NumericSideway> item : sideways.entrySet())
				{
					List<FacetsCollector.MatchingDocs> sidewaysDocs = item.getValue().sidewaysDocs;
					// Each sideways field is evaluated over its own hit list, with only that field
					// updated.
					if (sidewaysDocs != null)
						processMatchingDocs(indexManager, sidewaysDocs, item.getKey(), true);
					MinMaxValue drilldownEntry = sidewaysMinMax.get(item.getKey());
					if (drilldownEntry != null)
					{
						// useMinMax ends true only if a sideways segment reported a real range,
						// which turned value-list mode off.
						drilldownEntry.useMinMax = !drilldownEntry.useValueList;
						// special numeric fields: collect drilldown values as value list if min-max values are in use
						List<FacetsCollector.MatchingDocs> specialNumericDocs = item.getValue().specialNumericDocs;
						if (specialNumericDocs != null && drilldownEntry.useMinMax)
						{
							// Values and counts are reset and recollected from the special numeric
							// hits; their bounds also widen the stored range.
							drilldownEntry.valueList.clear();
							drilldownEntry.matchCountList.clear();
							drilldownEntry.useValueList = true;
							processMatchingDocs(indexManager, specialNumericDocs, item.getKey(), true);
						}
					}
				}

				// get sideways min/max
				for (MinMaxValue minMax : minMaxValues)
				{
					// Map keys use the prefixed lowercase form, so field Width is looked up as
					// facet_var_width.
					String fieldName = "facet_var_" + minMax.fieldName.toLowerCase();
					IFacetListBuilder.Result.NumericSideway sideWay = sideways.get(fieldName);
					if (sideWay != null)
					{
						MinMaxValue drilledDownMinMax = sidewaysMinMax.get(fieldName);
						if (drilledDownMinMax != null)
						{
							// Fields with a sideways entry take their range and range flag from
							// the sideways pass, replacing the main pass's bounds.
							minMax.useMinMax = drilledDownMinMax.useMinMax;
							minMax.minValue = drilledDownMinMax.minValue;
							minMax.maxValue = drilledDownMinMax.maxValue;
							// Values are only copied when the sideways entry is still a value list
							// and either came from special numeric hits or never saw a range.
							if (drilledDownMinMax.useValueList && (sideWay.specialNumericDocs != null || !drilledDownMinMax.useMinMax))
							{
								minMax.valueList = drilledDownMinMax.valueList;
								minMax.matchCountList = drilledDownMinMax.matchCountList;
							}
						}
					}
				}
			}
			return minMaxValues;
		}

		/**
		 * sideWayField null means the main pass over all fields; otherwise only the named field is
		 * updated and the field loop stops after it.
		 */
		private void processMatchingDocs(IIndexManager indexManager, List<FacetsCollector.MatchingDocs> matchingDocs,
		                                 String sideWayField, boolean forSideways) throws IOException
		{
			for (FacetsCollector.MatchingDocs docs : matchingDocs)
			{
				// Segments without hits, or without reader data from the index manager, are
				// skipped.
				if (docs.totalHits == 0) continue;
				IndexReader reader = docs.context.parent.reader();
				IIndexManager.IIndexReaderData container = indexManager.findReaderData(reader);
				if (container == null) continue;
				container.cacheFacets();
				int baseDocId = container.getBaseDocId();
				int parentBase = docs.context.docBaseInParent;

				// The filter gets the segment's global doc base, e.g. reader base 1000 plus
				// segment offset 250 gives 1250, and returns the filtered doc ids.
				Containers.IntList idList = facetFilter.getFilteredDocIds(container, docs, sideWayField, baseDocId + parentBase);
				int[] idArray = idList.getData();

				for(int m = 0; m < minMaxValues.length; m++)
				{
					String fieldName = "facet_var_" + fieldNames[m].toLowerCase();
					boolean isSideways = sideWayField != null;
					MinMaxValue minMax = minMaxValues[m];
					if (isSideways && !sideWayField.equals(fieldName))
						continue;
					// During sideways passes results go to a separate entry flagged useMinMax,
					// leaving the main entry untouched.
					if (sideways != null && forSideways && sideways.containsKey(fieldName))
					{
						minMax = sidewaysMinMax.computeIfAbsent(fieldName, k -> new MinMaxValue(fieldName, true));
					}
					// firstRun is captured before valid is set, so the duplicate search below is
					// skipped during an entry's first evaluation.
					boolean firstRun = !minMax.valid;
					if (!minMax.valid)
					{
						// on first execution only
						minMax.useValueList = true;
						minMax.valid = true;
					}
					// collectValues is false once the entry has left value-list mode or its list
					// has grown past FieldDefinitions.maxDistinctValues.
					boolean collectValues = minMax.useValueList && minMax.valueList.size() <= FieldDefinitions.maxDistinctValues;
					double[] ret = PFacetEvaluator.evaluateMinMax(fieldNames[m], baseDocId, idArray, idList.size(), collectValues);
					// ret holds the match count at index 0 followed by triples of minimum, maximum
					// and match count; ret.length / 3 is the triple count, e.g. a length of 7
					// gives 2 triples at indices 1 to 6.
					if (ret != null)
					{
						minMax.matchCount += (int)ret[0];
						int totalMatches = 0;
						for (int k = 0 ; k < ret.length / 3; k++)
						{
							double mini = ret[k * 3 + 1];
							double maxi = ret[k * 3 + 1 + 1];
							int matches = (int)ret[k * 3 + 2 + 1];
							totalMatches += matches;

							if (mini < minMax.minValue)
								minMax.minValue = mini;
							if (maxi > minMax.maxValue)
								minMax.maxValue = maxi;

							// Equal bounds mean a single value: it is appended to the list or,
							// when within 0.00001 of a listed value, its count is added there.
							if (mini == maxi)
							{
								boolean found = false;
								if (!firstRun && minMax.useValueList)
								{
									// check if value is already registered
									for (int i = 0; i < minMax.valueList.size(); i++)
									{
										if (Math.abs(minMax.valueList.getDouble(i) - mini) < 0.00001)
										{
											minMax.matchCountList.set(i, minMax.matchCountList.getInt(i) + matches);
											found = true;
											break;
										}
									}
								}
								if (!found && minMax.useValueList)
								{
									minMax.valueList.add(mini);
									minMax.matchCountList.add(matches);
								}
							}
							else
							{
								// Any real range ends value-list mode for this entry; later single
								// values are no longer recorded.
								minMax.useValueList = false;
								if (!minMax.matchCountList.isEmpty())
									minMax.matchCountList.clear();
							}
						}
					}
					// A sideways pass concerns one field only, so the rest are not visited.
					if (sideWayField != null)
						break;
				}
			}
		}
	}

	/**
	 * Collects bounds for one hit segment from precomputed facet_range_ binary doc values instead
	 * of the evaluator.
	 */
	private class MinMaxRangeCollector implements Callable<MinMaxValue[]>
	{
		FacetsCollector.MatchingDocs matchingDocs;
		MinMaxValue[] minMaxValues;

		public MinMaxRangeCollector(FacetsCollector.MatchingDocs matchingDocs, List<String> fieldNames)
		{
			this.matchingDocs = matchingDocs;
			minMaxValues = new MinMaxValue[fieldNames.size()];
			int index = 0;
			for(String fieldName : fieldNames)
				minMaxValues[index++] = new MinMaxValue(fieldName);
		}

		@Override
		public MinMaxValue[] call() throws IOException
		{
			BinaryDocValues[] binaryValues = new BinaryDocValues[minMaxValues.length];
			for (int m = 0; m < binaryValues.length; m++)
			{
				binaryValues[m] = DocValues.getBinary(matchingDocs.context.reader(), "facet_range_" + minMaxValues[m].fieldName);
			}
			// Iterates the segment-local doc ids of the hits, matching the segment reader the doc
			// values came from.
			DocIdSetIterator docs = matchingDocs.bits.iterator();
			evaluateMinMax(docs, binaryValues, minMaxValues, binaryValues.length);
			return minMaxValues;
		}
	}

	/**
	 * For each hit doc and each of the first end fields with a stored value, widens that field's
	 * entry with the stored bounds.
	 */
	private void evaluateMinMax(DocIdSetIterator docs, BinaryDocValues[] binaryValues, MinMaxValue[] minMaxVals, int end) throws IOException
	{
      	for (int doc = docs.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS; doc = docs.nextDoc()) {

			for (int m = 0; m < end; m++)
			{
				BinaryDocValues bv = binaryValues[m];
				if (bv.advanceExact(doc))
				{
					BytesRef data = binaryValues[m].binaryValue();
					PDataStream stream = new PDataStream(data);
					// Each stored value starts with an int, read to reach the two doubles that
					// follow.
					int coverage = stream.readInt();
					double minValue = stream.readDouble();
					double maxValue = stream.readDouble();
					MinMaxValue minMax = minMaxVals[m];
					if (minValue < minMax.minValue)
						minMax.minValue = minValue;
					if (maxValue < minMax.minValue)
						minMax.minValue = maxValue;

					if (minValue > minMax.maxValue)
						minMax.maxValue = minValue;
					if (maxValue > minMax.maxValue)
						minMax.maxValue = maxValue;
				}
			}
		}
	}

	/**
	 * Merges collector results into minMaxValues: the first future's entries are adopted as they
	 * are, later ones only widen min and max; a result of the wrong length or one that throws is
	 * skipped.
	 */
	private void awaitAndMergeResults(MinMaxValue[] minMaxValues, List<Future<MinMaxValue[]>> results)
	{
		boolean first = true;
		for (Future<MinMaxValue[]> result : results)
		{
			try
			{
				MinMaxValue[] ret = result.get();
				if (ret != null && ret.length == minMaxValues.length)
				{
					for (int f = 0; f < minMaxValues.length; f++)
					{
						if (first)
						{
							minMaxValues[f] = ret[f];
						}
						else
						{
							minMaxValues[f].minValue = Math.min(minMaxValues[f].minValue, ret[f].minValue);
							minMaxValues[f].maxValue = Math.max(minMaxValues[f].maxValue, ret[f].maxValue);
						}
					}
				}
			} catch (Exception ignored)
			{
			}
			first = false;
		}

	}

	public MinMaxFacetCounts(Map<String, IFacetListBuilder.Result.NumericSideway> sideways, FacetCountingFilter facetFilter)
	{
		this.sideways = sideways;
		this.facetFilter = facetFilter;
	}

	/**
	 * Returns one entry per field in the given order; if no segment has hits, the fresh entries
	 * come back unevaluated.
	 */
	public MinMaxValue[] getMinMaxValuesConcurrent(List<String> fieldNames, List<FacetsCollector.MatchingDocs> matchingDocs)
	{
		DoubleValuesSource[] sourceList = new DoubleValuesSource[fieldNames.size()];
		MinMaxValue[] minMaxValues = new MinMaxValue[fieldNames.size()];

		String[] namesArray = fieldNames.toArray(new String[0]);
		for (int s = 0; s < fieldNames.size(); s++)
		{
			String fieldName = fieldNames.get(s);
			minMaxValues[s] = new MinMaxValue(fieldName);
		}

		// Segments without hits are dropped before collection.
		List<FacetsCollector.MatchingDocs> matchingDocList = new ArrayList<>();
        for(FacetsCollector.MatchingDocs mhits : matchingDocs)
        {
            if(mhits.totalHits == 0) continue;

			matchingDocList.add(mhits);
        }

		if (!matchingDocList.isEmpty())
		{
			MinMaxCollector collector = new MinMaxCollector(matchingDocList, sourceList, namesArray, sideways, facetFilter);
			// runs in the calling thread
			try
			{
				minMaxValues = collector.call();
			}
			catch (IOException e) { throw new UncheckedIOException(e); }
		}

		return minMaxValues;
	}
}
