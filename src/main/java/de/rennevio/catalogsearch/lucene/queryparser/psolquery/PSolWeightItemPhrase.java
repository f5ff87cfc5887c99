/*
 * Phrase item over an ordered array of children. In standard mode every child must have postings,
 * and they feed a PostingsEnumPhraseStandard. In compound mode each regular child is grouped with
 * the compound-part children that follow it, and the groups feed a PostingsEnumPhraseCompound.
 * Both modes take the field from the first child that reports a non-empty one and pass on
 * isStrict. For highlighting, the phrase postings are run over the segment and their match
 * positions are attached to the children's span terms.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.PositionSpan;
import org.apache.lucene.search.highlight.WeightedSpanTerm;

public class PSolWeightItemPhrase extends PSolWeightItem {

	private final PSolWeightItem[] weightList;
	private final boolean isCompoundPhrase;
	
	// strict phrase matching
	private final boolean isStrict;
	
	PSolWeightItemPhrase(PSolWeightItem[] weightList, boolean isCompoundPhrase, boolean isStrict) {
		this.weightList = weightList;
		this.isCompoundPhrase = isCompoundPhrase;
		this.isStrict = isStrict;
	}
	
	@Override
	public PostingsEnumData getPostingsEnum(ContextCache context, boolean needPayload) throws IOException {
		
		if (isCompoundPhrase)
			return getPostingEnumCompound(context, needPayload);
		else
			return getPostingEnumStandard(context, needPayload);	
	}

	// a phrase where an item can be followed by compound parts that belong to it
	private PostingsEnumData getPostingEnumCompound(ContextCache context, boolean needPayload) throws IOException {
		
		float matchCost = 0.0f;

		// The field stays empty until a child reports a non-empty search field.
		String field = "";
				
		List<PostingsEnumPhraseCompound.Item> postList = new ArrayList<>(weightList.length);
		
		for (int i = 0; i < weightList.length; i++) {
			PSolWeightItem wsub = weightList[i];
			// the item and its following compound parts
			
			
			PostingsEnumData p = wsub.getPostingsEnum(context, needPayload);
			
			if (field.isEmpty())
				field = wsub.getSearchField();
			
			PostingsEnumPhraseCompound.Item postingItem = null;
			// A regular child may lack postings; the group can then still match through its
			// compound parts.
			if (p != null && p.postings != null) {
				postingItem = new PostingsEnumPhraseCompound.Item(p.postings, p.term);
				matchCost += p.matchCost;
			}
				
			List<PostingsEnumPhraseCompound.Item> extraList = null;
			// the following compound parts all need to exist, they are matched together with the item
			boolean found = false;
			
			// The inner loop advances the outer index over the compound parts, so they are never
			// handled again as regular items.
			for (int k = i +1; k < weightList.length; k++) {
				PSolWeightItem nextItem = weightList[k];
				if (!nextItem.isCompoundPart()) { // hit a next regular item
					break;
				} 
				
				i++;
				PostingsEnumData pnext = nextItem.getPostingsEnum(context, needPayload);
				// Only a null result counts as missing here, unlike the regular child, which also
				// checks for null postings.
				found = (pnext != null);

				if (!found) {
					// On a missing part the rest of the run is skipped. For children A, b, c, D,
					// where b and c are parts and b has no postings, the next outer pass starts at
					// D and A keeps no compound list.
					while (i + 1 < weightList.length && weightList[i + 1].isCompoundPart())
						i++;
					break;
				}
			
				if (extraList == null) 
					extraList = new ArrayList<>();


				extraList.add(new PostingsEnumPhraseCompound.Item(pnext.postings, pnext.term)); 
				matchCost += pnext.matchCost;
			}
			
			// the index is advanced past the compound parts even when they don't match
			
			if (found) {
				if (postingItem == null) // no plain posting found, only the compound parts
					postingItem = new PostingsEnumPhraseCompound.Item(null, null);
				postingItem.compoundList = extraList;
			}
			
			// The whole phrase fails when a group has neither regular postings nor a complete set
			// of compound parts.
			if (postingItem == null)  // both not there
				return null;
			
			postList.add(postingItem);
		}
		
		if (!postList.isEmpty()) {
			PostingsEnumPhraseCompound mpost = new PostingsEnumPhraseCompound(postList, context, field, isStrict);
			return new PostingsEnumData(mpost, null, matchCost);
		} else
			return null;
	}
		
	private PostingsEnumData getPostingEnumStandard(ContextCache context, boolean needPayload) throws IOException {

		float matchCost = 0.0f;
				
		List<PostingsEnumPhraseStandard.Item> postList = new ArrayList<>(weightList.length);
		
		String field = "";
		
		for (PSolWeightItem wsub : weightList) {
			PostingsEnumData p = wsub.getPostingsEnum(context, needPayload);
			// One child without postings makes the whole phrase fail.
			if (p == null || p.postings == null)
				return null; // no match
			if (field.isEmpty())
				field = wsub.getSearchField();

			postList.add(new PostingsEnumPhraseStandard.Item(p.postings, p.term));
			matchCost += p.matchCost;
		}
		
		// An empty child array gives null.
		if (!postList.isEmpty()) {
			PostingsEnumPhrase mpost = new PostingsEnumPhraseStandard(postList, context, field, isStrict);
			return new PostingsEnumData(mpost, null, matchCost);
		} else
			return null;
	}
	
	@Override
	public void extractTerms(Set<Term> queryTerms, Consumer<Query> queryConsumer) {
		for (PSolWeightItem ws : weightList) {
			ws.extractTerms(queryTerms, queryConsumer);
		}
			
	}

	@Override
	public void extractWeightedSpanTerms(LeafReaderContext context, String field, Map<String, WeightedSpanTerm> terms, 
			Consumer<Query> queryConsumer)
			throws IOException {
	
		List<PositionSpan> posList = new ArrayList<>();

		// collect the positions where the phrase matches
		PostingsEnumData postingsdata = getPostingsEnum(new ContextCache(context), false); 
		if (postingsdata != null) {
			while(postingsdata.postings.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) {
				for (int freqstate = 0; freqstate < postingsdata.postings.freq(); freqstate++) {
					int pos = postingsdata.postings.nextPosition();
					// Each span starts at the position returned and covers as many positions as
					// there are children. A match at 4 in a three-child phrase gives span 4 to 7.
					posList.add(new PositionSpan(pos, pos + weightList.length));
				}
			}
		}
		
		
			
		for (PSolWeightItem ws : weightList) {
			Map<String, WeightedSpanTerm> subTerms = new HashMap<String, WeightedSpanTerm>();
			ws.extractWeightedSpanTerms(context, field, subTerms, queryConsumer);
			// A term already in the map only gains the phrase spans. A new term is also made
			// position sensitive, so it is highlighted only inside the phrase.
			subTerms.forEach((s, wterm) -> {
				WeightedSpanTerm wfound = terms.get(s);
				if (wfound != null) {
					wfound.addPositionSpans(posList);
				} else {
					// new term: restrict it to the phrase positions
					wterm.setPositionSensitive(true);
					wterm.addPositionSpans(posList);
					terms.put(s, wterm);	
				}
			});
		}
	}

	@Override
	public String getSearchField() {
		// The first child decides the field, and an empty array gives an empty string.
		if (weightList.length > 0) {
			return weightList[0].getSearchField();
		} else
			return "";
	}

}
