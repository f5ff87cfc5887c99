/*
 * Holds facet filters, a more-variable-facets flag and a common directory, which the IFacetsResult
 * getters return as they are.
 */
package de.rennevio.catalogsearch.api.impl;

import de.rennevio.catalogsearch.api.IFacetsResult;
import de.rennevio.catalogsearch.api.ISearchResultFilter;

import java.util.List;

public class FacetsResultImpl implements IFacetsResult {

	/**
	 * Has no default, so getFilters returns null until it is assigned.
	 */
	public List<ISearchResultFilter> filters;

	public boolean moreVarFacetsAvailable = false;

	public String commonDirectory = null;

	@Override
	public List<ISearchResultFilter> getFilters() {
		return filters;
	}

	@Override
	public boolean getMoreVarFacetsAvailable() {
		return moreVarFacetsAvailable;
	}

	@Override
	public String getCommonDirectory() {
		return commonDirectory;
	}
}
