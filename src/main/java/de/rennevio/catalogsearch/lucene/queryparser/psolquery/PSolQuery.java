package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.ScoreMode;
import org.apache.lucene.search.Weight;

/**
 * A query of items that all have to match (one item per search word, in word order).
 */
public class PSolQuery extends Query {

	/**
	 * Held as given, not copied. The single-item constructor uses an immutable list.
	 */
	private final List<PSolQueryItem> queryItems;
	// set after construction, so not part of equals()
	private boolean checkInCommonField = false;

	public PSolQuery(PSolQueryItem item) {
		this(Collections.singletonList(item));
	}

	public PSolQuery(List<PSolQueryItem> items) {
		this.queryItems = items;
	}

	public List<PSolQueryItem> getQueryItems() {
		return queryItems;
	}

	public void setCheckInCommonField(boolean yesno) {
		checkInCommonField = yesno;
	}

	// returns the PSolWeight itself; the weight items keep the order of the query items
	@Override
	public Weight createWeight(IndexSearcher searcher, ScoreMode scoreMode, float boost) throws IOException {
		// Weight items are built in query item order, so index i of the weight matches item i.
		PSolWeightItem[] weightList = new PSolWeightItem[queryItems.size()];
		for (int i = 0; i < weightList.length; i++)
			weightList[i] = queryItems.get(i).createWeight(searcher);
		return new PSolWeight(this, weightList, checkInCommonField);
	}

	@Override
	public void visit(QueryVisitor visitor) {
		// Every item is visited under MUST, matching that all items have to match.
		QueryVisitor subVisitor = visitor.getSubVisitor(BooleanClause.Occur.MUST, this);
		for (PSolQueryItem item : queryItems)
			item.visit(subVisitor, this);
	}

	@Override
	public String toString(String field) {
		// The field argument is not used. Items render themselves, separated by spaces.
		return queryItems.stream().map(PSolQueryItem::toString).collect(Collectors.joining(" ", "PSolQuery(", ")"));
	}

	@Override
	public boolean equals(Object other) {
		return sameClassAs(other) && queryItems.equals(((PSolQuery) other).queryItems);
	}

	@Override
	public int hashCode() {
		// Built from the same parts as equals, so equal queries hash alike.
		return 31 * classHash() + queryItems.hashCode();
	}
}
