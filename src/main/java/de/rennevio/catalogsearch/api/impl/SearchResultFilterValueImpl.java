/*
 * Holds one facet value and its match count; toString returns only the value, which may be null.
 */
package de.rennevio.catalogsearch.api.impl;

import de.rennevio.catalogsearch.api.ISearchResultFilterValue;

public class SearchResultFilterValueImpl implements ISearchResultFilterValue {

	public String value = null;
	public int matchCount = 0;

	@Override
	public String getValue() {
		return value;
	}

	@Override
	public int getMatchCount() {
		return matchCount;
	}

	@Override
	public String toString() {
		return value;
	}

}
