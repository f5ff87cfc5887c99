/*
 * Fills in a result item's variable set from what the search query asked for. The constructor
 * walks the query once and collects text terms per field and numeric ranges. processItem then
 * decodes each item's compressed value-range definitions, matches those terms and ranges against
 * them, and writes the first candidate value per variable into the item's varset. Results are
 * cached per distinct raw definition bytes, so items sharing identical definitions reuse one
 * result. Term matches are scored either by comparing stored token bytes directly or by searching
 * a reusable MemoryIndex.
 */
package de.rennevio.catalogsearch.lucene.search;

import de.rennevio.catalogsearch.api.impl.SearchResultItemImpl;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.analysis.FieldAwareAnalyzer;
import de.rennevio.catalogsearch.lucene.analysis.helper.Varset;
import de.rennevio.catalogsearch.lucene.index.MemoryIndex;
import de.rennevio.catalogsearch.lucene.index.valuerange.ValueRangeData;
import de.rennevio.catalogsearch.lucene.queryparser.BooleanQueryBuilder;
import de.rennevio.catalogsearch.lucene.queryparser.IFieldQueryVisitor;
import de.rennevio.util.Containers;
import de.rennevio.util.NumUtils;
import de.rennevio.util.PDataStream;
import de.rennevio.util.PGenericPair;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.analysis.tokenattributes.TermToBytesRefAttribute;
import org.apache.lucene.facet.DrillDownQuery;
import org.apache.lucene.facet.FacetsConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.QueryVisitor;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.ByteArrayDataInput;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.compress.LZ4;

public class ResultVarsetBuilder {

	/**
	 * One variable value found in a value-range definition. varName is upper-cased, defaultValue
	 * marks the definition's first item, and score orders candidates before they are grouped.
	 */
	private final static class VarCandidate {
		public String varName;
		public String internalValue;
		public boolean defaultValue;
		public double score = 0.0;

		public VarCandidate(String varName, String internalValue, boolean defaultValue, double score) {
			this.varName = varName;
			this.internalValue = internalValue;
			this.defaultValue = defaultValue;
			this.score = score;
		}
	}

	/**
	 * Numeric bounds taken from the query for a number field. max stays positive infinity when the
	 * encoded range has no closing bracket. searchConverted means the definition's ranges must be
	 * scaled by its conversion factor before comparing.
	 */
	private static class NumericRange {
		String field;
		double min;
		double max;

		public NumericRange(String field, double min, double max) {
			this.field = field;
			this.min = min;
			this.max = max;
		}

		boolean searchConverted = false;
	}

	/**
	 * One analyzed value in the lookup cache. langGroups and queries are parallel lists, so the
	 * language-group ordinal at index i belongs to the query pair at the same index.
	 */
	private static class TokenizedData {
		String value;
		Containers.IntList langGroups = null;
		List<PGenericPair<Query, String>> queries = null;
	}

	private static class QueryLookup {

		private final List<TokenizedData> data = new ArrayList<>();

		/**
		 * Builds one TermQuery per non-empty token produced by the field-aware analyzer and
		 * combines them with BooleanQueryBuilder. Returns null when no token remains or analysis
		 * throws an IOException.
		 */
		private Query createQuery (final String fieldName, final String matchingTerm) {

			FieldAwareAnalyzer analyzer = new FieldAwareAnalyzer(true);
			TokenStream stream = analyzer.tokenStream(fieldName, matchingTerm);

			try {
				stream.reset();
				BooleanQueryBuilder builder = new BooleanQueryBuilder();
				TermToBytesRefAttribute termAtt = stream.getAttribute(TermToBytesRefAttribute.class);
				PositionIncrementAttribute posIncrAttribute = stream.addAttribute(PositionIncrementAttribute.class);
				while(stream.incrementToken()) {
					int posIncr = posIncrAttribute.getPositionIncrement();
					// A zero increment stacks the token on the previous position, so only the
					// first token at each position becomes a clause.
					if (posIncr == 0) {
						continue;
					}
					String searchTerm = termAtt.toString();
					if (!searchTerm.isEmpty()) {									
						TermQuery tq = new TermQuery(new Term(fieldName, searchTerm));
						builder.add(tq);
					}					
				}
				stream.close();
				if (builder.isEmpty()) {
					return null;
				} else {
					return builder.build();
				}
			} catch(IOException ioe) {
				return null;
			}
		}
		
		
		/**
		 * Returns the cached query for a value (compared ignoring case) and a language group. On a
		 * miss it either adds the group to an existing entry or creates a new entry. The pair
		 * carries the field name used when it was first built, which may differ from the requested
		 * one, and callers switch to that name. Its query may be null when analysis produced
		 * nothing.
		 */
		public PGenericPair<Query, String> lookupQuery (final String value, final String fieldName, final FieldDefinitions.LanguageGroup group) {

			for (TokenizedData item : data) {
				if (item.value.equalsIgnoreCase(value)) {
					for (int i=0; i<item.langGroups.size(); ++i) {
						if (item.langGroups.getInt(i) == group.ordinal()) {
							return item.queries.get(i);
						}
					}
					item.langGroups.add(group.ordinal());
					Query query = this.createQuery(fieldName, value);
					PGenericPair<Query, String> ret = new PGenericPair<> (query, fieldName);
					item.queries.add(ret);
					return ret;
				}
			}
			TokenizedData item = new TokenizedData();
			item.value = value;
			item.langGroups = new Containers.IntList();
			item.langGroups.add(group.ordinal());
			Query query = this.createQuery(fieldName, value);        
			item.queries = new ArrayList<>();
			PGenericPair<Query, String> ret = new PGenericPair<> (query, fieldName);
			item.queries.add(ret);
			this.data.add(item);
			return ret;
		}

	}
	
	/**
	 * Pairs of field name and term text gathered from the query. The text is null for fields
	 * registered through visit, whose whole query is kept in queriesPerField instead.
	 */
	private final List<PGenericPair<String,String>> queryTerms;
	private final List<NumericRange> queryRanges;

	/**
	 * Per-item results keyed by the raw, still compressed definition bytes. BytesRef compares
	 * contents, so byte-identical definitions share one candidate map.
	 */
	private final Map<BytesRef, Map<String, List<String>>> processedValueRanges = new HashMap<>();    
	private final Map<String, Query> queriesPerField = new HashMap<>();
	/**
	 * Both helpers are created only when the query yielded terms or ranges. processItem returns
	 * early otherwise, so they are set wherever they are used.
	 */
	private MemoryIndex memoryIndex = null;
	private QueryLookup queryLookup = null;

	/**
	 * Parses a range from a query's string form: the field, a colon, then "<[from:to]". Example:
	 * "col_number_w:<[10:20]>" gives the substring "<[10:20]>", so from is 10 and to is 20.
	 * Without a closing bracket, to stays positive infinity; any other shape yields null.
	 */
	private NumericRange numericRangeFromFieldDescription (final String field, final String encodedData, final int index) {

		if ((field.startsWith("col_number_")) || (field.equals("numbervalues"))) {
			String substr = encodedData.substring(index+1);
			if (substr.startsWith("<")) {
				int start = substr.indexOf('[');
				if (start != -1) {
					int sep = substr.indexOf(':', start+1);
					if (sep != -1) {
						String sFrom = substr.substring(start+1, sep);
						double from = NumUtils.getNumeric(sFrom);
						double to = Double.POSITIVE_INFINITY;
						int end = substr.indexOf(']', sep+1);
						if (end != -1) {
							String sTo = substr.substring(sep+1, end);
							to = NumUtils.getNumeric(sTo);
						}
						return new NumericRange (field, from, to);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reads entries, each a VInt followed by a byte sequence, and returns 1.0 at the first
	 * sequence equal to the term's bytes, or 0.0 at the end of the stream. The VInt is read only
	 * to step past it.
	 */
	private double findTermInStoredValue (final Term term, final PDataStream valueStream) {

		BytesRef br = new BytesRef();

		while (!valueStream.atEnd()) {
			valueStream.readVInt();
			valueStream.readBytes(br);
			if (br.compareTo(term.bytes()) == 0) {
				return 1.0;
			}
		}
		return 0.0;
	}


	/**
	 * Scores each item of one variable's definition against the query and returns a candidate for
	 * every item scoring above zero, or null if none does. Translated definitions use the bytes
	 * stored for the given language, others use the tokenized value; items with no bytes are
	 * skipped.
	 */
	private List<VarCandidate> findTermInValueRangeDef (final String language, final String variable, final String fieldName, final ValueRangeData vrData, final Query query) {

		List<VarCandidate> matchList = null;

		for (int i=0; i<vrData.values.size(); ++i) {
			ValueRangeData.Item item = vrData.values.get(i);
			byte[] value = null;
			if (vrData.isTranslated) {
				value = item.translatedValues.get(language);
			} else {
				value = item.tokenizedValue;
			}
			if (value != null) {
				PDataStream valueStream = new PDataStream (value, 0, value.length);
				double matchesScore = 0.0;
				if (query instanceof TermQuery) {
					Term term = ((TermQuery) query).getTerm();
					matchesScore = findTermInStoredValue (term, valueStream);
					// A single-term hit scores 1 divided by the stored length, so shorter values
					// rank higher: a 20-byte value scores 0.05, a 40-byte one 0.025.
					if ((matchesScore > 0.0) && (value.length>0)) {
						matchesScore /= value.length;
					}
				} else {
					// The shared index is reset first so that only this item's tokens are
					// searched.
					memoryIndex.reset();
					memoryIndex.addField(fieldName, valueStream);
					matchesScore = memoryIndex.search(query);
				}
				if (matchesScore > 0.0) {
					// The empty string is written into the shared item itself, so later passes
					// over the same definition see it too.
					if (item.internalValue == null) {
						item.internalValue = "";
					}
					// Index 0 is flagged as the default value; getCandidatesPerVar drops such
					// candidates from its result.
					VarCandidate match = new VarCandidate (variable.toUpperCase(), item.internalValue, (i==0), matchesScore);
					if (matchList == null) {
						matchList = new ArrayList<>();
					}
					matchList.add(match);
				}
			}
		}
		return matchList;
	}


	/**
	 * Turns one collected field/term pair into candidates. For textvalues fields every non-range
	 * variable is tried; for col_text_ and facet_text fields only the variable named in the field
	 * is tried. A query registered for the field is used instead of one built from the term text.
	 * Returns null when no query or definition applies.
	 */
	private List<VarCandidate> findInternalValue (String fieldName, final String matchingTerm, final Map<String,ValueRangeData> vrData) {

		if (fieldName.startsWith("textvalues")) {

			List<VarCandidate> candidates = null;
			String lang = FieldDefinitions.getLanguageOfField(fieldName);

			Query query = this.queriesPerField.get(fieldName);
			if (query == null) {
				PGenericPair<Query, String> qf = this.queryLookup.lookupQuery(matchingTerm, fieldName, FieldDefinitions.getLanguageGroup(lang));
				query = qf.first;
				fieldName = qf.second;
			}
			if (query == null) {
				return null;
			}

			for (Map.Entry<String,ValueRangeData> vrItem : vrData.entrySet()) {
				if (vrItem.getValue().isRange) continue;
				List<VarCandidate> varCandidates = this.findTermInValueRangeDef(lang, vrItem.getKey(), fieldName, vrItem.getValue(), query);
				if ((varCandidates != null) && (!varCandidates.isEmpty())) {
					if (candidates == null) {
						candidates = new ArrayList<>();
					}
					candidates.addAll(varCandidates);

				}
			}
			return candidates;

		} else if ((fieldName.startsWith("col_text_")) || (fieldName.startsWith("facet_text"))) {
			PGenericPair<String,String> langAndVar = FieldDefinitions.getLanguageAndVarName(fieldName);
			if (langAndVar != null) {
				ValueRangeData data = vrData.get(langAndVar.second.toUpperCase());
				if ((data != null) && (!data.isRange)) {

					Query query = this.queriesPerField.get(fieldName);
					if (query == null) {
						PGenericPair<Query, String> qf = this.queryLookup.lookupQuery(matchingTerm, fieldName, FieldDefinitions.getLanguageGroup(langAndVar.first));
						query = qf.first;
						fieldName = qf.second;
					}
					if (query != null) {
						return this.findTermInValueRangeDef(langAndVar.first, langAndVar.second, fieldName, data, query);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Snaps the search minimum onto the grid vrMin + k*vrStep by rounding, never below vrMin, and
	 * moves one step up if that lands below the search minimum. Returns NaN when the result
	 * exceeds the clipped maximum by more than 0.0001. Example: vrMin 0, step 5, vrMax 100, search
	 * [12,20]: round(2.4)*5 = 10, which is below 12, so 15; max 20; result 15.
	 */
	private double findIntersection (NumericRange searchRange, double vrMin, double vrMax, double vrStep) {
		
		double min;
		if (vrStep != 0.0) {
			min = Math.max(Math.round((searchRange.min - vrMin) / vrStep) * vrStep + vrMin, vrMin);
		} else {
			min = Math.max(searchRange.min, vrMin);
		}
		double max = Math.min(searchRange.max,  vrMax);
		if (min < searchRange.min) {
			min += vrStep;
		}
		if ((min-max) > 0.0001) {
			return Double.NaN;
		} else {
			return min;
		}
	}

	/**
	 * Stores at most one value for varName: where the found range first intersects one of the
	 * definition's numeric ranges, tried in order.
	 */
	private void processRangeList (ValueRangeData data, NumericRange foundRange, String varName, Map<String,List<String>> candidates) {

		double f = 1.0;
		// Ranges are scaled only when the search bounds were converted. A zero or negative factor
		// falls back to 1 so the scaling cannot collapse or flip the ranges.
		if (foundRange.searchConverted) {
			f = data.conversionFactor;
		}
		if (f <= 0.0) {
			f = 1.0;
		}

		if (data.numRange != null) {
			for (int i=0; i<data.numRange.size(); ++i) { 
				ValueRangeData.Range range = data.numRange.get(i);
				double intersection = this.findIntersection(foundRange, range.min * f, range.max * f, range.step * f);
				if (!Double.isNaN(intersection)) {
					// Hitting exactly the first range's minimum is treated like the default: the
					// variable gets no value and later ranges are not tried.
					if ((i==0) && (intersection == range.min * f)) {
						return;
					}
					if (foundRange.searchConverted) {
						double inverseFactor = 1.0 / f;
						intersection *= inverseFactor;
					}
					List<String> valueList = new ArrayList<>();
					// Stepped values use Double.toString, for example "15.0". Unstepped ones use
					// the root locale with at most three decimals and no grouping, so 12.34567
					// becomes "12.346".
					if (range.step != 0.0) {
						valueList.add(Double.toString(intersection));
					} else {
						NumberFormat format = NumberFormat.getNumberInstance(Locale.ROOT);
						format.setMaximumFractionDigits(3);
						format.setGroupingUsed(false);
						valueList.add(format.format(intersection));
					}
					// put replaces any text-derived values already stored for this variable.
					candidates.put(varName, valueList);
					return;
				}
			}
		}
	}

	/**
	 * A range on "numbervalues" is tried against every range-type definition. A col_number_ field
	 * targets only the variable named by the text after its last underscore, upper-cased, so
	 * "col_number_width" targets WIDTH.
	 */
	private void findMatchingRangeCandidates (final Map<String,ValueRangeData> vrData, final List<NumericRange> numericFields, Map<String,List<String>> candidates) {
		for (NumericRange foundRange : numericFields) {


			if (foundRange.field.equals("numbervalues")) {
				for (Map.Entry<String,ValueRangeData> vrItem : vrData.entrySet()) {
					final ValueRangeData data = vrItem.getValue();
					if (data.isRange && (data.numRange != null)) {
						this.processRangeList(data, foundRange, vrItem.getKey(), candidates);
					}
				}
			} else if (foundRange.field.startsWith("col_number_")) {
				int index = foundRange.field.lastIndexOf('_');
				if (index != -1) {
					String varName = foundRange.field.substring(index + 1);
					varName = varName.toUpperCase();

					final ValueRangeData data = vrData.get(varName);
					if (data != null) {
						this.processRangeList(data, foundRange, varName, candidates);
					}

				}
			}
		}

	}

	/**
	 * Builds the final map from variable name to values, best score first. Text pairs are merged
	 * per variable in collection order; default-flagged values are then removed, and variables
	 * left empty are dropped. Numeric ranges are applied last and may replace text results.
	 */
	private Map<String,List<String>> getCandidatesPerVar (final Map<String,ValueRangeData> vrData, final List<PGenericPair<String,String>> fieldInfos, final List<NumericRange> numericFields) {

		Map<String,List<CandidateValue>> candidatesPerVar = new HashMap<>();
		
		for (PGenericPair<String,String> fieldInfo : fieldInfos) {
			List<VarCandidate> fieldCandidates = this.findInternalValue(fieldInfo.first, fieldInfo.second, vrData);
			if ((fieldCandidates != null) && (!fieldCandidates.isEmpty())) {
				// Facet and col_text fields name their variable directly, and their candidates are
				// flagged so later merges keep them.
				boolean isVarField = (fieldInfo.first.startsWith("facet_") || fieldInfo.first.startsWith("col_text"));
				if (fieldCandidates.size() > 1) {
					// Sorting by descending score before grouping keeps each variable's list best
					// first; processItem relies on that by taking element 0.
					fieldCandidates.sort(Comparator.comparingDouble((VarCandidate l) -> l.score).reversed());
				}
				Map<String,List<CandidateValue>> currentCandidates = new HashMap<> ();
				for (VarCandidate cand : fieldCandidates) {
					List<CandidateValue> currentList = currentCandidates.computeIfAbsent(cand.varName, k -> new ArrayList<>());
					currentList.add(new CandidateValue(cand.internalValue, cand.defaultValue, isVarField));
				}
				// A variable seen for the first time takes this list as is. A variable-specific
				// field discards earlier free-text candidates and appends its own. A free-text
				// field only narrows: earlier free-text candidates survive only if this field
				// produced the same internal value, and nothing new is added. For example, earlier
				// [A,B] and now [B,C] give [B].
				for (Map.Entry<String, List<CandidateValue>> item : currentCandidates.entrySet()) {
					String varName = item.getKey();
					List<CandidateValue> currentList = item.getValue();
					List<CandidateValue> candidateList = candidatesPerVar.get(varName);
					if (candidateList == null) {
						candidatesPerVar.put(varName,  currentList);
					}  else {
						if (isVarField) {
							// Bisherige Ergebnisse wegwerfen
							for (int i=candidateList.size()-1; i>=0; --i) {
								CandidateValue value = candidateList.get(i);
								if (!value.valueFromVariable()) {
									candidateList.remove(i);
								}
							}
							candidateList.addAll(currentList);
						} else {							
							for (int i=candidateList.size()-1; i>=0; --i) {
								CandidateValue value = candidateList.get(i);
								if (!value.valueFromVariable()) {
									if (currentList.stream().noneMatch(s -> s.internalValue().equals(value.internalValue()))) {
										candidateList.remove(i);
									}
								}
							}																	
						}
					}
				}
			}
		}
		
		Map<String, List<String>> resultMap = new HashMap<>();
		for (Map.Entry<String, List<CandidateValue>> item : candidatesPerVar.entrySet()) {
			List<String> valueList = new ArrayList<>();
			item.getValue().stream().filter(val -> !val.defaultValue()).forEach(val -> valueList.add(val.internalValue()));
			if (!valueList.isEmpty()) {
				resultMap.put(item.getKey(), valueList);
			}
		}
		
		if (numericFields != null) {
			this.findMatchingRangeCandidates(vrData,  numericFields, resultMap);
		}
		return resultMap;
	}




	/**
	 * Collects from the query everything later matched against value ranges, and creates the
	 * helpers only if something was found.
	 */
	public ResultVarsetBuilder (final Query query) {

		// Fills termList and rangeList and, through visit, the enclosing builder's
		// queriesPerField.
		class TermCollector extends QueryVisitor implements IFieldQueryVisitor {

			final List<PGenericPair<String,String>> termList = new ArrayList<>();
			final List<NumericRange> rangeList = new ArrayList<>();

			List<PGenericPair<String,String>> getFoundTerms() {
				return this.termList;
			}

			List<NumericRange> getFoundRanges() {
				return this.rangeList;
			}

			@Override
			public void consumeTerms (Query query, Term... terms) {
				for (Term term : terms) {
					String field = term.field();
					// The text holds a field name and a value separated by the facets delimiter.
					// Terms whose delimiter is missing or at position 0 are ignored.
					if (field.equals("$varfacets")) {
						String termText = term.text();
						final int index = termText.indexOf(FacetsConfig.DELIM_CHAR);
						if (index > 0) {
							String fieldName = termText.substring(0, index);
							String text = termText.substring(index+1);
							this.termList.add(new PGenericPair<String,String> (fieldName, text));
						}
					} else if ((field.startsWith("col_text_")) || (field.startsWith("textvalues"))) {					
						String termText = term.text();
						if (!termText.endsWith("#")) {
							this.termList.add(new PGenericPair<String,String> (term.field(), term.text()));
						}					
					} 
				}
			}		

			@Override
			public void visitLeaf (Query query) {
				// The base query and dimension queries are read from private fields by reflection
				// and visited in turn. Any exception is swallowed, keeping only what was collected
				// before it.
				if (query instanceof DrillDownQuery) {
					Field baseField;
					DrillDownQuery ddq = (DrillDownQuery) query;
					try {
						baseField = ddq.getClass().getDeclaredField("baseQuery");
						baseField.setAccessible(true);
						Query baseQuery = (Query) baseField.get(ddq);
						if (baseQuery != null) {
							baseQuery.visit(this);
						}

						baseField = ddq.getClass().getDeclaredField("dimQueries");
						baseField.setAccessible(true);
						@SuppressWarnings("unchecked")
						List<BooleanQuery.Builder> dimQueries = (List<BooleanQuery.Builder>) baseField.get(ddq);
						if (dimQueries != null) {
							if (!dimQueries.isEmpty()) {
								for (BooleanQuery.Builder builder : dimQueries) {
									// Each dimension builder is built into a new BooleanQuery only
									// so that its clauses can be visited.
									BooleanQuery bq = builder.build();
									bq.visit(this);
								}
							}
						}
					} catch(Exception e) {}

				} else if (query instanceof ValueRangeQuery) {
					final ValueRangeQuery vrQuery = (ValueRangeQuery) query;
					final String field = vrQuery.field;
					if ((field.startsWith("col_number_")) || (field.equals("numbervalues"))) {
						// A search for one original value becomes a zero-width range, so 42
						// becomes [42,42]; otherwise the query's own min and max are used.
						double originalValue = vrQuery.originalValue;
						NumericRange range;
						if (!Double.isNaN(originalValue)) {
							range = new NumericRange (field, originalValue, originalValue);
						} else {
							range = new NumericRange (field, vrQuery.getMin(), vrQuery.getMax());
						}
						range.searchConverted = !vrQuery.isSearchOriginalValue();
						this.rangeList.add(range);
					}					
				} else {
					// Other leaves are recognized only by their string form: the text before the
					// first colon must name a number field.
					String encodedData = query.toString();
					int index = encodedData.indexOf(':');
					if (index > 0) {
						String field = encodedData.substring(0, index);
						if ((field.startsWith("col_number_")) || (field.equals("numbervalues"))) {
							NumericRange range = numericRangeFromFieldDescription(field, encodedData, index);
							if (range != null) {
								this.rangeList.add(range);
							}
						}
					}				
				}
			}


			@Override
			public void visit (String field, Query query) {
				if ((field.equals("$varfacets")) || (field.startsWith("col_text_")) || (field.startsWith("textvalues"))) {
					queriesPerField.put(field, query);
					termList.add(new PGenericPair<String,String> (field, null));
				}
			}
		}

		TermCollector visitor = new TermCollector();
		query.visit(visitor);
		this.queryTerms = visitor.getFoundTerms();
		this.queryRanges = visitor.getFoundRanges();

		if (!this.queryTerms.isEmpty() || !this.queryRanges.isEmpty()) {
			this.memoryIndex = new MemoryIndex();	
			this.queryLookup = new QueryLookup();
		}    	
	}


	/**
	 * Adds matched variable values to one result item. rawVrData starts with its decompressed
	 * length as a VInt, followed by LZ4 data. Decompressed, it holds an int count, then that many
	 * field names, each followed by its ValueRangeData. With linkDbIndex set, only definitions
	 * flagged isFm are kept.
	 */
	public void processItem (SearchResultItemImpl resultItem,  BytesRef rawVrData, boolean linkDbIndex) {

		if (this.queryTerms.isEmpty() && this.queryRanges.isEmpty()) {
			return;
		}

		Map<String, List<String>> candidatesPerVar = this.processedValueRanges.get(rawVrData);

		if (candidatesPerVar == null) {

			Map<String, ValueRangeData> vrData = new HashMap<>();
			try {
				ByteArrayDataInput stream = new ByteArrayDataInput(rawVrData.bytes, rawVrData.offset, rawVrData.length);
				int decompressedLength = stream.readVInt();
				byte[] decompressedData = new byte[decompressedLength];
				LZ4.decompress(stream, decompressedLength, decompressedData, 0);
				stream = new ByteArrayDataInput(decompressedData);

				int count = stream.readInt();
				for (int i=0; i<count; ++i) {
					String fieldName = stream.readString();
					ValueRangeData data = new ValueRangeData();
					// Returning here, on an IOException, or on an empty map leaves the item
					// unchanged and caches nothing, so identical bytes are decoded again for the
					// next item.
					if (!data.loadFromStream(stream))  {
						return;
					}
					if (!linkDbIndex || data.isFm) {
						vrData.put(fieldName, data);
					}
				}
			} catch(IOException ioe) {
				return;
			}
			if (vrData.isEmpty()) return;

			candidatesPerVar = this.getCandidatesPerVar(vrData, this.queryTerms, this.queryRanges);     
			this.processedValueRanges.put(rawVrData, candidatesPerVar);
		}

		if (!candidatesPerVar.isEmpty()) {
			// Only the first, highest-scoring value of each variable is written. The varset string
			// is rebuilt only if at least one value was added.
			Varset varset = new Varset(resultItem.varset);
			boolean changed = false;
			for (Map.Entry<String, List<String>> varItem : candidatesPerVar.entrySet()) {
				List<String> valueCandidates = varItem.getValue();
				if (valueCandidates.isEmpty()) continue;
				varset.addVarValue(varItem.getKey(), valueCandidates.get(0));
				changed = true;
			}
			if (changed) {
				resultItem.varset = varset.makeVarset();
			}
		}
	}

}
