/*
 * Maps the hits of a sub item to other documents through stored doc-id data. For each document the
 * sub postings return, it reads the binary doc value of docIdField: a skipped string, a path, a
 * count and that many line ids. Each path and line id pair is looked up in the doc id index of the
 * parent reader. Found ids are gathered into a map keyed by segment doc id and then loaded into a
 * PostingsEnumDoc, which is committed. The result is null when nothing was found.
 */
package de.rennevio.catalogsearch.lucene.queryparser.psolquery;

import de.rennevio.catalogsearch.api.IDocIdIndex;
import de.rennevio.catalogsearch.api.IIndexManager;
import de.rennevio.catalogsearch.api.ServiceFactory;
import de.rennevio.util.PDataStream;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.lucene.index.BinaryDocValues;
import org.apache.lucene.index.CompositeReader;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.highlight.WeightedSpanTerm;
import org.apache.lucene.util.BytesRef;

public class PSolWeightItemDoc extends PSolWeightItem {
	
	private final PSolWeightItem subWeight;
	private final String docIdField;
	
	PSolWeightItemDoc(PSolWeightItem subWeight, String docIdField) {
		this.subWeight = subWeight;
		this.docIdField = docIdField;	
	}
	
	@Override
	public PostingsEnumData getPostingsEnum(ContextCache context, boolean needPayload) throws IOException {

	
		// Doc values are opened lazily on the first hit, so a segment where the sub item matches
		// nothing never reads the field.
		BinaryDocValues ddv = null;
		
		PostingsEnumData subData = subWeight.getPostingsEnum(context, needPayload);
	
		if (subData == null || subData.postings == null)
			return null;

		PostingsEnumDoc docData = null;
		// Updated from the sub postings on each hit; only the last value read is given to the
		// PostingsEnumDoc.
		float boost = 1.0f;
		
		// key: lucene doc id, value: list of matched doc ids
		Int2ObjectMap<IntList> idLookup = new Int2ObjectOpenHashMap<IntList>();
		
		
		// The sub postings are consumed to the end here, so they cannot be iterated again
		// afterwards.
		while (subData.postings.nextDoc() != DocIdSetIterator.NO_MORE_DOCS) {
	
			if (ddv == null)  // first match: get binary values
				ddv = DocValues.getBinary(context.getLeafReaderContext().reader(), docIdField);
				
			// Documents with no value in docIdField are passed over.
			if (ddv.advanceExact(subData.postings.docID())) {
				
				if (subData.postings instanceof PostingsEnumBase)
					boost = ((PostingsEnumBase)subData.postings).getBoost();
						
				BytesRef v = ddv.binaryValue();
				
				if (v != null) {
					// read the path and the ids of the lines
					String path;
					IntList lineIds;
					try {
						PDataStream dstream = new PDataStream(v);
						// For data whose count is 2 followed by 7 and 9, lineIds becomes [7, 9]
						// for the path just read.
						dstream.readString(); // digest line
						path = dstream.readString();
						int nlines = dstream.readInt();
						lineIds = new IntArrayList();
						for (int i = 0; i < nlines; i++) {
							int lineid = dstream.readInt();
							lineIds.add(lineid);
						}
					} catch(Exception e) {
						// A read error on any document returns null for the whole segment and
						// discards entries already collected.
						return null;  // unreadable doc id data: no match
					}
					
					if (lineIds.isEmpty())  // no line ids: skip
						continue;
					
					IDocIdIndex docIdIndex = null; 
					try {   // get the doc id index of the container
						// A NullPointerException on the way to the index, such as a missing parent
						// or missing reader data, leaves docIdIndex null. The lookup is repeated
						// for every hit.
						CompositeReader composite = context.getLeafReaderContext().parent.reader();
						IIndexManager.IIndexReaderData idxReaderData = ServiceFactory.getIndexManager().findReaderData(composite); 
						docIdIndex = idxReaderData.getDocIdIndex();
					}	catch(NullPointerException ex) {
						// no reader data available
					}
					
					if (docIdIndex == null)  // no doc id index: skip
						continue ;
					

					IntList mFound = new IntArrayList();

					// The ids of all lines are concatenated without removing duplicates.
					for (int lineId : lineIds) {
						IntList found = docIdIndex.getDocIds(path, lineId);
						if (!found.isEmpty()) 
							mFound.addAll(found);
					}										
					if (!mFound.isEmpty()) 
						idLookup.put(subData.postings.docID(), mFound);	
				}
			}
			
		}
		
		if (!idLookup.isEmpty()) {
			
			docData = new PostingsEnumDoc(boost);
			
			Iterator<Int2ObjectMap.Entry<IntList>> it = idLookup.int2ObjectEntrySet().iterator();
			while(it.hasNext()) {
				Int2ObjectMap.Entry<IntList> item = it.next();
				// Each entry is added with its segment doc id and the segment's doc base in its
				// parent.
				docData.addMatchList(item.getValue(), item.getIntKey(), context.getLeafReaderContext().docBaseInParent);
			}
			// commit is called once, after every match list has been added.
			docData.commit();
		
		}
		
		if (docData != null)
			return new PostingsEnumData(docData, null, 1.0f);
		else
			return null;
	}
	
	@Override
	public void extractTerms(Set<Term> queryTerms, Consumer<Query> queryConsumer) {
		subWeight.extractTerms(queryTerms,  queryConsumer);
		
	}

	@Override
	public void extractWeightedSpanTerms(LeafReaderContext context, String field, Map<String, WeightedSpanTerm> terms,
			Consumer<Query> queryConsumer) throws IOException {
		subWeight.extractWeightedSpanTerms(context, field, terms, queryConsumer);

	}

	@Override
	public String getSearchField() {
		return subWeight.getSearchField();
	}

}
