/*
 * Decodes a binary facets request into public fields through fromBinary, which reads one
 * PDataStream from start to end in a fixed order. The order is header values, then part lists per
 * classification, then term filters, range filters and facet names. Each section after the header
 * begins with an int count. The decoder does the only checking; the fields themselves are plain
 * public state.
 */
package de.rennevio.catalogsearch.api.impl;

import de.rennevio.catalogsearch.api.ISearchRequest;
import de.rennevio.util.PDataStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FacetsRequestImpl {

	public boolean erpPreferredLine = false;
	public String erpGroupName = "";
	public List<String> languageList = null;
	public int variableFacetCount = 0;

	/**
	 * Keyed by classification and filled only by fromBinary; a repeated classification replaces
	 * the earlier list.
	 */
	public Map<String, List<PartId>> parts = null;

	public List<ISearchRequest.TermFilter> termFilters = new ArrayList<ISearchRequest.TermFilter>();

	public List<ISearchRequest.RangeFilter> rangeFilters = new ArrayList<ISearchRequest.RangeFilter>();

	/**
	 * Stays null unless the encoded facet-name count is above zero.
	 */
	public List<String> facetFilter = null;

	public static class PartId {
		public String classId = null;
		public int lineId = -1;
		public int lineSubId = -1;
	}

	/**
	 * The reads must follow the order in which the data was written, since reordering any read
	 * shifts every later value. A count of zero or below makes its loop run no times.
	 */
	public static FacetsRequestImpl fromBinary(byte[] requestData) {
		FacetsRequestImpl result = new FacetsRequestImpl();
		PDataStream stream = new PDataStream(requestData, 0, requestData.length);
		result.erpPreferredLine = stream.readBool();
		result.erpGroupName = stream.readString();
		result.languageList = stream.readStringList();
		result.variableFacetCount = stream.readInt();
		result.parts = new HashMap<String, List<PartId>>();
		int count = stream.readInt();
		for (int i = 0; i < count; i++) {
			String classification = stream.readString();
			int partCount = stream.readInt();
			// Capacity is clamped because a negative partCount would make the ArrayList
			// constructor throw, and a huge count is capped at the input's byte length so no
			// oversized list is allocated up front.
			List<PartId> parts = new ArrayList<PartId>(Math.max(0, Math.min(partCount, requestData.length)));
			for (int p = 0; p < partCount; p++) {
				PartId id = new PartId();
				id.classId = stream.readString();
				id.lineId = stream.readInt();
				id.lineSubId = stream.readInt();
				parts.add(id);
			}
			result.parts.put(classification, parts);
		}

		count = stream.readInt();
		for (int i = 0; i < count; i++) {
			String field = stream.readString();
			String value = stream.readString();
			boolean erpFitler = stream.readBool();
			boolean andConjunction = stream.readBool();
			ISearchRequest.TermFilter filter = new ISearchRequest.TermFilter(field, value, erpFitler, andConjunction);
			result.termFilters.add(filter);
		}

		count = stream.readInt();
		for (int i = 0; i < count; i++) {
			String field = stream.readString();
			double low = stream.readDouble();
			double high = stream.readDouble();
			boolean erpFilter = stream.readBool();
			ISearchRequest.RangeFilter filter = new ISearchRequest.RangeFilter(field, low, high, erpFilter);
			result.rangeFilters.add(filter);
		}

		count = stream.readInt();
		if (count > 0) {
			result.facetFilter = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				String name = stream.readString();
				result.facetFilter.add(name);
			}
		}

		return result;
	}
}
