/*
 * Counts down a cost counter for each document the disjunction moves to, and aborts with a
 * ParseException when the counter reaches zero.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.lucene.exceptions.ParseException;
import de.rennevio.catalogsearch.lucene.exceptions.UserInputException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A disjunct which throws an exception if number of operations are
 * exceeding a max cost limit. 
 */
public class PostingsEnumAutomaton extends PostingsEnumDisjunct {


	private final AtomicLong costLimit;

	PostingsEnumAutomaton(List<Item> list, AtomicLong cl) {
		super(list);
		costLimit = cl;
	}


	@Override
	protected int resetPositions(int docID) throws IOException {
		// The cost is five per item on this document plus one per item in the list, so 4 items
		// with 2 matching give 2*5+4 = 14. The method returns this cost, not the match count.
		int matchingDocNum = super.resetPositions(docID)*5 + (postList.length);
		if (costLimit.addAndGet(-matchingDocNum) <= 0)	{
			throw new ParseException(UserInputException.NO.WildcardToMuchResults, "", -1);
		}
		return matchingDocNum;
	}



}
