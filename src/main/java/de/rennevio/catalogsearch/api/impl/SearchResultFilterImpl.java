/*
 * Mutable facet filter descriptor holding flags, a name, a match count and a value list, each
 * returned unchanged through the ISearchResultFilter getters.
 */
package de.rennevio.catalogsearch.api.impl;

import de.rennevio.catalogsearch.api.ISearchResultFilter;
import de.rennevio.catalogsearch.api.ISearchResultFilterValue;

import java.util.ArrayList;
import java.util.List;

public class SearchResultFilterImpl implements ISearchResultFilter {

	public boolean isRangeFilter = false;
	public boolean useValueList = false;
	public boolean useMinMax = false;
	public boolean isErp = false;
	/**
	 * SearchResultImpl.merge calls equals on the name of each filter it already holds, so a stored
	 * filter needs a non-null name.
	 */
	public String name = null;
	public int matchCount = 0;
	public List<ISearchResultFilterValue> values = new ArrayList<ISearchResultFilterValue>();

	@Override
	public boolean isRangeFilter() {
		return isRangeFilter;
	}

	@Override
	public boolean isErp() {
		return isErp;
	}

	@Override
	public boolean useValueList() {
		return useValueList;
	}

	@Override
	public boolean useMinMax() {
		return useMinMax;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getMatchCount() {
		return matchCount;
	}

	@Override
	public List<ISearchResultFilterValue> getValues() {
		return values;
	}

	/**
	 * Returns the name, which may be null.
	 */
	@Override
	public String toString() {
		return name;
	}
}
