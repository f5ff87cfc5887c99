/*
 * Holds items that are searched as alternatives, with optional join data for each item. At weight
 * time each item becomes a weight item, and that list, still in item order, goes with the join
 * data to PSolWeightItemOr.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolBoost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;

/**
 * A disjunction of items, usually one word searched in several fields.
 */
public class PSolQueryItemOr extends PSolQueryItem {

	/**
	 * How an item is joined to the disjunction; aligned by index with the item list.
	 */
	public static class ItemData {
		public final PSolBoost boost;
		public final int posBase;
		public final boolean optional;
		// the item searches a common field
		public final boolean projectField;

		public ItemData(PSolBoost boost, int posBase, boolean optional, boolean projectField) {
			this.boost = boost;
			this.posBase = posBase;
			this.optional = optional;
			this.projectField = projectField;
		}
	}

	private final List<PSolQueryItem> itemList;
	// null: every item leads
	private final List<ItemData> itemData;

	/**
	 * When itemData is not null it must line up with items index by index, because the weight
	 * keeps the item order and takes the data unchanged.
	 */
	public PSolQueryItemOr(List<PSolQueryItem> items, List<ItemData> itemData) {
		this.itemList = items;
		this.itemData = itemData;
	}

	public PSolQueryItemOr(List<PSolQueryItem> items) {
		this(items, null);
	}

	public List<PSolQueryItem> getItemList() {
		return itemList;
	}

	@Override
	public String getSearchField() {
		// The field of the first item stands for the whole disjunction; an empty list gives an
		// empty string.
		if (!itemList.isEmpty())
			return itemList.get(0).getSearchField();
		else
			return "";
	}

	@Override
	public String toString() {
		// Items title:lamp and desc:lamp print as (title:lamp desc:lamp).
		return itemList.stream().map(PSolQueryItem::toString).collect(Collectors.joining(" ", "(", ")"));
	}

	@Override
	PSolWeightItem createWeightItem(IndexSearcher searcher) throws IOException {
		List<PSolWeightItem> weightList = new ArrayList<>(itemList.size());
		for (PSolQueryItem item : itemList)
			weightList.add(item.createWeight(searcher));
		return new PSolWeightItemOr(weightList, itemData);
	}

	@Override
	void visit(QueryVisitor visitor, Query parent) {
		// Every item is visited with the same parent, so visitors see the terms of all
		// alternatives as terms of the enclosing query.
		for (PSolQueryItem item : itemList)
			item.visit(visitor, parent);
	}
}
