/*
 * Holds phrase items in position order plus compound and strict flags. Weight creation turns them
 * into weight items in the same order for PSolWeightItemPhrase.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;

/**
 * Items on consecutive positions. In a compound phrase an item can be followed by compound parts that belong to it.
 */
public class PSolQueryItemPhrase extends PSolQueryItem {

	private final List<PSolQueryItem> itemList;
	private final boolean isCompoundPhrase;
	// strict phrase matching
	private final boolean isStrict;

	public PSolQueryItemPhrase(List<PSolQueryItem> items, boolean isCompoundPhrase, boolean isStrict) {
		this.itemList = items;
		this.isCompoundPhrase = isCompoundPhrase;
		this.isStrict = isStrict;
	}

	public List<PSolQueryItem> getItemList() {
		return itemList;
	}

	public boolean isStrict() {
		return isStrict;
	}

	@Override
	public String getSearchField() {
		// The field of the first item is taken as the phrase field; an empty phrase gives an empty
		// string.
		if (!itemList.isEmpty())
			return itemList.get(0).getSearchField();
		else
			return "";
	}

	@Override
	public String toString() {
		// Items title:red and title:lamp print as "title:red title:lamp", in double quotes.
		return itemList.stream().map(PSolQueryItem::toString).collect(Collectors.joining(" ", "\"", "\""));
	}

	@Override
	PSolWeightItem createWeightItem(IndexSearcher searcher) throws IOException {
		// Each item goes through createWeight so that its compound-part flag reaches its weight
		// item. This lets a compound phrase see which weight items belong to the one before them.
		PSolWeightItem[] weightList = new PSolWeightItem[itemList.size()];
		for (int i = 0; i < weightList.length; i++)
			weightList[i] = itemList.get(i).createWeight(searcher);
		return new PSolWeightItemPhrase(weightList, isCompoundPhrase, isStrict);
	}

	@Override
	void visit(QueryVisitor visitor, Query parent) {
		for (PSolQueryItem item : itemList)
			item.visit(visitor, parent);
	}
}
