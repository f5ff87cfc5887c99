/*
 * Accumulates search output: hits, hit and project counts, facet filters, child folder filters,
 * errors and a more-facets flag. merge folds another ISearchResult into this one, and addError
 * turns a UserInputException into a stored error. errors and childFolderFilter stay null until
 * something is added.
 */
package de.rennevio.catalogsearch.api.impl;

import de.rennevio.catalogsearch.api.ISearchResult;
import de.rennevio.catalogsearch.api.ISearchResultError;
import de.rennevio.catalogsearch.api.ISearchResultFilter;
import de.rennevio.catalogsearch.api.ISearchResultItem;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.exceptions.UserInputException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class SearchResultImpl implements ISearchResult {

	public int totalHitCount = 0;
	public int totalProjectCount = 0;
	public int searchId = -1;
	public String commonDirectory = null;
	public List<ISearchResultItem> items = new ArrayList<ISearchResultItem>();

	public List<ISearchResultFilter> filters = new ArrayList<ISearchResultFilter>();

	public List<String> childFolderFilter = null;

	public List<ISearchResultError> errors = null;

	public boolean moreFacetsAvailable = false;

	/**
	 * Builds an empty result whose only content is the given error.
	 */
	public SearchResultImpl(UserInputException e) {
		addError(e);
	}

	public SearchResultImpl() {

	}

	public void merge(ISearchResult other) {

		// Items are rescored only when both sides have hits, judged by this side's count before it
		// grows below. Each held item is cast to SearchResultItemImpl, scaled by erpIndexBoost,
		// then all items are sorted highest score first. For example, scores 0.8 and 0.5 here and
		// 0.6 there become 0.8k, 0.5k and 0.6 before sorting, where k is the boost. Every such
		// merge scales the held items again.
		if (totalHitCount > 0 && other.getTotalHitCount() > 0) {
			for (ISearchResultItem item : items) {
				SearchResultItemImpl itemImpl = (SearchResultItemImpl) item;
				itemImpl.score *= FieldDefinitions.erpIndexBoost;
			}
			items.addAll(other.getItems());
			items.sort(Comparator.comparingDouble((ISearchResultItem i) -> i.getScore()).reversed());
		}
		else {
			items.addAll(other.getItems());
		}

		totalHitCount += other.getTotalHitCount();
		totalProjectCount += other.getProjectCount();

		// merge filters
		for (ISearchResultFilter filter : other.getFilters()) {
			boolean foundFilter = false;
			for (ISearchResultFilter f : filters) {
				if (f.getName().equals(filter.getName())) {
					foundFilter = true;
					break;
				}
			}
			if (!foundFilter) {
				filters.add(filter);
			}
		}

		List<String> folderFilter = other.getChildFolderFilter();
		if (folderFilter != null) {
			if (childFolderFilter == null) {
				// Takes over the other result's list object itself, so later merges append into
				// that same list.
				childFolderFilter = folderFilter;
			} else {
				childFolderFilter.addAll(folderFilter);
			}
		}

		if (other.getErrors() != null) {
			if (errors == null) {
				errors = new ArrayList<ISearchResultError>();
			}
			errors.addAll(other.getErrors());
		}

		moreFacetsAvailable = moreFacetsAvailable || other.getMoreVarFacetsAvailable();
	}

	public void addError(UserInputException e) {
		SearchResultErrorImpl error = new SearchResultErrorImpl();
		error.id = e.getID();
		// Stores the enum ordinal, so reordering that enum changes the numbers reported.
		error.no = e.getNO().ordinal();
		error.arguments = e.getArguments();
		error.data = e.getData();
		if (errors == null) {
			errors = new ArrayList<ISearchResultError>();
		}
		errors.add(error);
	}

	@Override
	public int getTotalHitCount() {
		return totalHitCount;
	}

	@Override
	public int getProjectCount() {
		return totalProjectCount;
	}

	@Override
	public String getCommonDirectory() {
		return commonDirectory;
	}

	@Override
	public int getSearchId() {
		return searchId;
	}

	@Override
	public List<ISearchResultItem> getItems() {
		return items;
	}

	@Override
	public List<ISearchResultFilter> getFilters() {
		return filters;
	}

	@Override
	public List<String> getChildFolderFilter() {
		return childFolderFilter;
	}

	@Override
	public List<ISearchResultError> getErrors() {
		return errors;
	}

	@Override
	public boolean getMoreVarFacetsAvailable() {
		return moreFacetsAvailable;
	}
}
