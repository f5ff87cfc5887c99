/*
 * Plain error record that SearchResultImpl.addError fills from a UserInputException, storing the
 * error kind's enum ordinal in no.
 */
package de.rennevio.catalogsearch.api.impl;

import de.rennevio.catalogsearch.api.ISearchResultError;

public class SearchResultErrorImpl implements ISearchResultError {

	public String id;
	public int no;
	public String[] arguments;
	public String[] data;

	@Override
	public String getID() {
		return id;
	}

	@Override
	public int getNo() {
		return no;
	}

	@Override
	public String[] getArguments() {
		return arguments;
	}

	@Override
	public String[] getData() {
		return data;
	}
}
