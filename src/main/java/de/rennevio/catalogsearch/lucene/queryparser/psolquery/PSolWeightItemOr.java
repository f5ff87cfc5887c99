/*
 * Disjunction item over a list of children. Children without postings are skipped, and the rest
 * are split into lead and optional groups by the per-item data, each group becoming a
 * PostingsEnumDisjunct. With no optional postings the lead disjunction is returned. Otherwise both
 * groups, together with the group chosen for scoring and FieldDefinitions.OPT_BOOST, go into a
 * PostingsEnumOpt.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.WeightedSpanTerm;

public class PSolWeightItemOr extends PSolWeightItem {

	/**
	 * May be null; otherwise it is read by the same index as weightList, so it needs at least as
	 * many entries.
	 */
	private final List<PSolQueryItemOr.ItemData> itemDataList;
	private final List<PSolWeightItem> weightList;
	
	PSolWeightItemOr(List<PSolWeightItem> weightList, List<PSolQueryItemOr.ItemData> itemDataList) {
		this.weightList = weightList;
		this.itemDataList = itemDataList;
	}
	
	
	@Override
	public PostingsEnumData getPostingsEnum(ContextCache context, boolean needPayload) throws IOException {
		
		float matchCostLead = 0.0f;
		float matchCostOpt = 0.0f;
		
		List<PostingsEnumDisjunct.Item> leadpostList = new ArrayList<>(weightList.size());
		List<PostingsEnumDisjunct.Item> optpostList = new ArrayList<>();

	
		boolean leadHasPosition = false;
		boolean optHasPosition = false;
		
		for (int i = 0; i < weightList.size(); i++) {
			
			PSolWeightItem wsub = weightList.get(i);
			PostingsEnumData p = wsub.getPostingsEnum(context, needPayload);
			if (p == null || p.postings == null)  // no postings: skip item
				continue;
		
			// Each item carries its boost, position base and project flag, and the optional flag
			// picks its group.
			if (itemDataList != null) {
				
				PSolQueryItemOr.ItemData connectData = itemDataList.get(i);
				
				PostingsEnumDisjunct.Item newItem = new PostingsEnumDisjunct.Item(p.postings, p.term, connectData.boost, connectData.posBase, connectData.projectField);
				if (connectData.optional) {
					optpostList.add(newItem);
					matchCostOpt += p.matchCost;
					if (connectData.boost != null && connectData.boost.needPositions())
						optHasPosition = true;
		
				} else {
					matchCostLead += p.matchCost;
					leadpostList.add(newItem);
					if (connectData.boost != null && connectData.boost.needPositions())
						leadHasPosition = true;
				}
				
			} else {
				// no item data: every item leads
				leadpostList.add(new PostingsEnumDisjunct.Item(p.postings, p.term, null, 0, false));
				matchCostLead += p.matchCost;
			}
	
			
		}
		
		// Optional matches alone never match: one lead child without postings and two optional
		// children with postings give null.
		if (leadpostList.isEmpty())
			return null;
				
		
		PostingsEnumDisjunct postListLead = new PostingsEnumDisjunct(leadpostList);
		PostingsEnumDisjunct postListOpt = null;
		if (optpostList.size() > 0) {
			postListOpt = new PostingsEnumDisjunct(optpostList);
		}
		PostingsEnumDisjunct postListScore;
		// The optional group scores only when one of its boosts needs positions and no lead boost
		// does. In every other case the lead group scores.
		if (postListOpt != null && optHasPosition && !leadHasPosition)
			postListScore = postListOpt;
		else
			postListScore = postListLead;
		
		if (postListOpt == null)
			return new PostingsEnumData(postListScore, null, matchCostLead);
		else  {
			PostingsEnumOpt postingResult = new PostingsEnumOpt(postListLead, postListOpt, postListScore, FieldDefinitions.OPT_BOOST);  
			return new PostingsEnumData(postingResult, null, matchCostLead + matchCostOpt);
		}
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
		for (PSolWeightItem ws : weightList) {
			ws.extractWeightedSpanTerms(context, field, terms, queryConsumer);
		}
	
	}


	@Override
	public String getSearchField() {
		// The first child decides the field, and an empty list gives an empty string.
		if (!weightList.isEmpty())
			return weightList.get(0).getSearchField();
		else
			return "";
	}

}
