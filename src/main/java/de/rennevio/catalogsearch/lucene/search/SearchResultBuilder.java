/*
 * Turns Lucene facet results into the filters of a search result, merging the results of several
 * calls into the same filter objects. State kept in foundVariables (numeric fields) and
 * foundTextVariables (text dimensions) lets a later call, for example on an ERP index after a
 * non-ERP one, add its counts and values to filters created earlier instead of adding duplicates.
 * The facet name list given to the constructor is split into include and exclude sets that decide
 * which facets appear, and it also sets their order. Language-dependent dimensions are reduced to
 * one language per variable before text facets are built. fillSearchResultWithMinMax removes the
 * numeric dimensions from the list it is given, so when it runs first on a list,
 * fillSearchResultWithFacets never sees those dimensions.
 */
package de.rennevio.catalogsearch.lucene.search;

import de.rennevio.catalogsearch.api.ISearchResultFilter;
import de.rennevio.catalogsearch.api.ISearchResultFilterValue;
import de.rennevio.catalogsearch.api.impl.SearchResultFilterImpl;
import de.rennevio.catalogsearch.api.impl.SearchResultFilterValueImpl;
import de.rennevio.catalogsearch.api.impl.SearchResultImpl;
import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.facet.IFacetListBuilder;
import de.rennevio.catalogsearch.lucene.facet.MinMaxFacetCounts;
import de.rennevio.catalogsearch.lucene.index.ErpConfiguration;
import de.rennevio.util.PGenericPair;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.lucene.facet.FacetResult;
import org.apache.lucene.facet.FacetsCollector;
import org.apache.lucene.facet.LabelAndValue;
import org.jetbrains.annotations.NotNull;

public class SearchResultBuilder
{
  /**
   * Links a filter already added to the result with the flags of the call that created it, so a
   * later call can tell whether it comes from the same kind of index and the same kind of
   * dimension.
   */
  private static class ProcessedFilter
  {
    SearchResultFilterImpl filter;
    boolean                isErp;
    boolean                isRange;

    public ProcessedFilter(SearchResultFilterImpl filter, boolean erp, boolean range)
    {
      this.filter = filter;
      this.isErp = erp;
      this.isRange = range;
    }

    @Override
    public String toString()
    {
      if (filter == null)
      {
        // With no filter, the string form is empty rather than "null".
        return "";
      }
      return filter.toString();
    }
  }

  /**
   * Numeric filters keyed by the raw field label, without the "facet_var_" prefix their filter
   * name carries; entries are never removed.
   */
  private final Map<String, ProcessedFilter> foundVariables;

  /**
   * Text filters keyed by the facet dimension name; an entry lets a later call merge counts and
   * get past the facet count limit.
   */
  private final Map<String, ProcessedFilter> foundTextVariables;

  private final FacetCountingFilter          facetFilter;

  private final List<String>                 languageList;

  /**
   * Raw filter list: a leading "-" marks an exclusion and a trailing "*" marks a prefix; entries
   * without "-" also set the display order.
   */
  private final List<String>                 facetNameFilter;

  /**
   * The four parsed sets stay null when the name list is null or empty, which includeFacet reads
   * as "include everything".
   */
  private Set<String>                        excludeFacetFilter;

  private List<String>                       excludePrefixFilter;

  private Set<String>                        includeFacetFilter;

  private List<String>                       includePrefixFilter;

  /**
   * When false, numeric labels starting with "f:" are skipped.
   */
  private boolean                            includeFilterAssistantFacets = false;

  /**
   * Limit on new non-ERP numeric fields per dimension and on text dimensions per call; ERP numeric
   * fields are not counted.
   */
  private int                                variableFacetCount          = 20;

  private final NumberFormat                 format;

  public SearchResultBuilder(FacetCountingFilter facetFilter, List<String> facetNameFilter, List<String> languageList)
  {
    this.foundVariables = new HashMap<>();
    this.foundTextVariables = new HashMap<>();
    this.facetFilter = facetFilter;
    this.languageList = languageList;
    // Locale.ROOT without grouping keeps a dot as the decimal sign and no thousands separators, so
    // the strings can be read back with Double.parseDouble and compared as strings when merging;
    // 1234.5 formats as "1234.5", and 0.123456789 is rounded to "0.12345679".
    format = NumberFormat.getNumberInstance(Locale.ROOT);
    format.setMaximumFractionDigits(8);
    format.setGroupingUsed(false);
    this.facetNameFilter = facetNameFilter;
    if (facetNameFilter != null && !facetNameFilter.isEmpty())
    {
      excludeFacetFilter = new HashSet<>();
      excludePrefixFilter = new ArrayList<>();
      includeFacetFilter = new HashSet<>();
      includePrefixFilter = new ArrayList<>();
      // Example: ["-color", "-size_*", "brand", "weight*"] gives excludeFacetFilter {color},
      // excludePrefixFilter [size_], includeFacetFilter {brand} and includePrefixFilter [weight].
      // A lone "-" adds nothing.
      for (String filter : facetNameFilter)
      {
        if (filter.startsWith("-"))
        {
          if (filter.length() > 1)
          {
            if (filter.endsWith("*"))
            {
              excludePrefixFilter.add(filter.substring(1, filter.length() - 1));
            }
            else
            {
              excludeFacetFilter.add(filter.substring(1));
            }
          }
        }
        else
        {
          if (filter.endsWith("*"))
          {
            includePrefixFilter.add(filter.substring(0, filter.length() - 1));
          }
          else
          {
            includeFacetFilter.add(filter);
          }
        }
      }
    }
  }

  public void setIncludeFilterAssistantFacets(boolean include)
  {
    includeFilterAssistantFacets = include;
  }

  /**
   * Tests both the label and the dimension name. A match in the include lists wins over the
   * exclude lists, and a name matched by no list is still included, so include entries only
   * override exclusions. Example with the filter above: "size_xl" is excluded, "color" is
   * excluded, "weight_net" and "price" are included.
   */
  private boolean includeFacet(String facetName, String dimName)
  {
    if (facetNameFilter == null || includeFacetFilter == null)
    {
      // no filter: include
      return true;
    }
    else
    {
      if (includeFacetFilter.contains(facetName) || includeFacetFilter.contains(dimName))
      {
        // in include list: include
        return true;
      }
      for (String prefix : includePrefixFilter)
      {
        if (facetName.startsWith(prefix) || dimName.startsWith(prefix))
        {
          // in include prefix list: include
          return true;
        }
      }
      // not in include list or include prefix list, check exclude list
      if (excludeFacetFilter.contains(facetName) || excludeFacetFilter.contains(dimName))
      {
        // in exclude list: exclude
        return false;
      }
      // not in exclude list, check exclude prefix
      for (String prefix : excludePrefixFilter)
      {
        if (facetName.startsWith(prefix) || dimName.startsWith(prefix))
        {
          // in exclude prefix list: exclude
          return false;
        }
      }
      // not in any list: include
      return true;
    }
  }

  /**
   * Reads each value as a number and skips values that do not parse. If none parse, the pair stays
   * at (Double.MAX_VALUE, -Double.MAX_VALUE), which any real value replaces in the other overload.
   */
  private PGenericPair<Double, Double> getMinMax(ISearchResultFilter filter)
  {
    double minValue = Double.MAX_VALUE;
    // -Double.MAX_VALUE is the lowest finite double; Double.MIN_VALUE would be the smallest
    // positive one.
    double maxValue = -Double.MAX_VALUE;
    List<ISearchResultFilterValue> values = filter.getValues();
    for (ISearchResultFilterValue value : values)
    {
      try
      {
        double val = Double.parseDouble(value.getValue());
        if (val < minValue)
        {
          minValue = val;
        }
        if (val > maxValue)
        {
          maxValue = val;
        }
      }
      catch (NumberFormatException nfe)
      {
        // ignore
      }
    }
    return new PGenericPair<>(minValue, maxValue);
  }

  /**
   * Widens the bounds passed in with the new field values: with a value list, every listed value
   * is checked; otherwise both the new minimum and the new maximum are checked against both
   * bounds. Example: bounds (5, 10) and a new min 3, max 12 give (3, 12).
   */
  private PGenericPair<Double, Double> getMinMax(double minValue, double maxValue, MinMaxFacetCounts.MinMaxValue minMax)
  {
    if (minMax.useValueList)
    {
      for (double val : minMax.valueList)
      {
        if (val < minValue)
        {
          minValue = val;
        }
        if (val > maxValue)
        {
          maxValue = val;
        }
      }
    }
    else
    {
      if (minMax.minValue < minValue)
      {
        minValue = minMax.minValue;
      }
      if (minMax.minValue > maxValue)
      {
        maxValue = minMax.minValue;
      }
      if (minMax.maxValue < minValue)
      {
        minValue = minMax.maxValue;
      }
      if (minMax.maxValue > maxValue)
      {
        maxValue = minMax.maxValue;
      }
    }    
    return new PGenericPair<>(minValue, maxValue);
  }
  
  /**
   * Appends minimum then maximum with the same count, so filters built here keep the minimum at
   * index 0 and the maximum at index 1.
   */
  private void createMinMax(ISearchResultFilter filter, double min, double max, int matchCount)
  {
    SearchResultFilterValueImpl searchFilterMinValue = new SearchResultFilterValueImpl();
    searchFilterMinValue.value = format.format(min);
    searchFilterMinValue.matchCount = matchCount;
    filter.getValues().add(searchFilterMinValue);
    SearchResultFilterValueImpl searchFilterMaxValue = new SearchResultFilterValueImpl();
    searchFilterMaxValue.value = format.format(max);
    searchFilterMaxValue.matchCount = matchCount;
    filter.getValues().add(searchFilterMaxValue);
  }

  /**
   * Runs the language selection over the union of both lists, so both lists keep the same language
   * for a variable.
   */
  public static void filterLanguageDependentFacets(List<FacetResult> list1, List<FacetResult> list2, List<String> languageList)
  {
    Map<String, List<String>> varFacets = new HashMap<>();
    collectVarFacets(list1, languageList, varFacets);
    collectVarFacets(list2, languageList, varFacets);
    if (!varFacets.isEmpty())
    {
      List<PGenericPair<String, String>> toRemove = createRemoveList(languageList, varFacets);
      removeFacetResults(list1, toRemove);
      removeFacetResults(list2, toRemove);
    }
  }

  /**
   * For each variable, keeps the language that comes first in languageList and lists every other
   * language as a (variable, language) pair to remove. Example: languageList [de, en] and variable
   * "color" found in [en, de] keeps de and yields (color, en). The languages collected are all in
   * languageList, so indexOf never returns -1 here.
   */
  @NotNull
  private static List<PGenericPair<String, String>> createRemoveList(List<String> languageList, Map<String, List<String>> varFacets)
  {
    List<PGenericPair<String, String>> toRemove = new ArrayList<>();
    varFacets.forEach((k, v) -> {
      Optional<String> lang = v.stream().min(Comparator.comparingInt(languageList::indexOf));
      lang.ifPresent(s -> v.forEach(l -> {
        if (!l.equals(s))
        {
          toRemove.add(new PGenericPair<>(k, l));
        }
      }));
    });
    return toRemove;
  }

  private static void removeFacetResults(List<FacetResult> facetResults, List<PGenericPair<String, String>> toRemove)
  {
    // Walks backwards so removing an entry does not shift entries still to be checked.
    for (int i = facetResults.size() - 1; i >= 0; i--)
    {
      String label = facetResults.get(i).dim;
      boolean remove = false;
      for (PGenericPair<String, String> p : toRemove)
      {
        int secondIndex = label.indexOf(p.second);
        int firstIndex = label.indexOf(p.first);
        // A dimension is removed when it contains the variable name and the language occurs after
        // the start of that name.
        if (firstIndex > -1 && secondIndex > firstIndex)
        {
          remove = true;
          break;
        }
      }
      if (remove)
      {
        facetResults.remove(i);
      }
    }
  }

  /**
   * Looks only at dimensions ending in "_lang". Dimensions whose language and variable cannot be
   * read are kept. Those in a language missing from languageList are removed at once. ERP
   * dimensions are grouped under their ERP variable name. The backward walk keeps indexes valid
   * while removing.
   */
  private static void collectVarFacets(List<FacetResult> facetResults, List<String> languageList, Map<String, List<String>> varFacets)
  {
    for (int i = facetResults.size() - 1; i >= 0; i--)
    {
      FacetResult fr = facetResults.get(i);
      if (fr != null)
      {
        if (fr.dim.endsWith("_lang"))
        {
          PGenericPair<String, String> langAndVar = FieldDefinitions.getLanguageAndVarName(fr.dim);
          if (langAndVar == null)
          {
            continue;
          }
          if (!languageList.contains(langAndVar.first))
          {
            // unsupported language
            facetResults.remove(i);
          }
          else
          {
            if (fr.dim.startsWith("facet_erp_"))
            {
              langAndVar.second = FieldDefinitions.getVarNameFromErpFacet(fr.dim);
            }
            List<String> values = varFacets.computeIfAbsent(langAndVar.second, k -> new ArrayList<>());
            values.add(langAndVar.first);
          }
        }
      }
    }
  }

  /**
   * Same selection as the static variant, for one list and the builder's own language list.
   */
  private void filterLanguageDependentFacets(List<FacetResult> facetResults)
  {
    Map<String, List<String>> varFacets = new HashMap<>();
    collectVarFacets(facetResults, languageList, varFacets);
    if (!varFacets.isEmpty())
    {
      List<PGenericPair<String, String>> toRemove = createRemoveList(languageList, varFacets);
      removeFacetResults(facetResults, toRemove);
    }
  }

  public void fillSearchResultWithMinMax(SearchResultImpl searchResult, List<FacetResult> facetResults, List<FacetsCollector.MatchingDocs> matchingDocs, Map<String, IFacetListBuilder.Result.NumericSideway> numericSideways,
      String erpGroupName)
  {
    // A non-null ERP group name marks this call as one for an ERP index.
    boolean isErpIndex = erpGroupName != null;
    ErpConfiguration erpConfiguration = ErpConfiguration.getInstance();

    // Fields that must still be collected after the count limit: the keys of numericSideways and
    // any variable found earlier by a call of the other index kind, so it gets merged.
    Set<String> requiredVariables = null;
    if (numericSideways != null && !numericSideways.isEmpty())
    {
      requiredVariables = new HashSet<>(numericSideways.keySet());
    }
    if (!foundVariables.isEmpty())
    {
      for (Map.Entry<String, ProcessedFilter> fv : foundVariables.entrySet())
      {
        if (fv.getValue().isErp != isErpIndex)
        {
          if (requiredVariables == null)
          {
            requiredVariables = new HashSet<>();
          }
          requiredVariables.add(fv.getKey());
        }
      }
    }
    // Walks backwards because numeric dimensions are removed from the caller's list while
    // iterating.
    for (int f = facetResults.size() - 1; f >= 0; f--)
    {
      FacetResult fr = facetResults.get(f);
      if (fr != null)
      {
        // Stays empty for non-numeric dimensions, so they skip the merge step below.
        MinMaxFacetCounts.MinMaxValue[] minMaxList = new MinMaxFacetCounts.MinMaxValue[0];
        int count = 0;
        // Four dimensions are numeric: the plain and ERP forms of "numvar" and "rangevar".
        boolean isErp = fr.dim.equals("facet_erp_numvar") || fr.dim.equals("facet_erp_rangevar");
        boolean isNumeric = isErp;
        if (!isNumeric)
        {
          isNumeric = fr.dim.equals("facet_numvar") || fr.dim.equals("facet_rangevar");
        }
        boolean isNumVar = fr.dim.equals("facet_numvar") || fr.dim.equals("facet_erp_numvar");
        boolean isRangeVar = false;
        if (isNumeric)
        {
          isRangeVar = fr.dim.equals("facet_rangevar") || fr.dim.equals("facet_erp_rangevar");
          facetResults.remove(f);

          List<String> fieldNames = new ArrayList<>();

          List<LabelAndValue> labelAndValues = new ArrayList<>(Arrays.asList(fr.labelValues));
          // order the labels by the facet name filter, labels not matched by the filter follow
          if (facetNameFilter != null)
          {
            List<LabelAndValue> sortedLabels = new ArrayList<>();
            for (String filter : facetNameFilter)
            {
              if (filter.startsWith("-"))
              {
                continue;
              }
              if (filter.endsWith("*"))
              {
                String prefix = filter.substring(0, filter.length() - 1);
                for (int i = 0; i < labelAndValues.size(); i++)
                {
                  LabelAndValue lav = labelAndValues.get(i);
                  if (fr.dim.startsWith(prefix) || lav.label.startsWith(prefix))
                  {
                    sortedLabels.add(lav);
                    labelAndValues.remove(i);
                    i--;
                  }
                }
              }
              else
              {
                for (int i = 0; i < labelAndValues.size(); i++)
                {
                  LabelAndValue lav = labelAndValues.get(i);
                  if (fr.dim.equals(filter) || lav.label.equals(filter))
                  {
                    sortedLabels.add(lav);
                    labelAndValues.remove(i);
                    break;
                  }
                }
              }
            }
            sortedLabels.addAll(labelAndValues);
            labelAndValues = sortedLabels;
          }
          for (int i = 0; i < labelAndValues.size(); i++)
          {
            String fieldName = labelAndValues.get(i).label;
            if (includeFacet(fieldName, fr.dim) && (includeFilterAssistantFacets || !fieldName.startsWith("f:")))
            {
              ProcessedFilter filter = foundVariables.get(fieldName);
              if (filter == null || filter.isErp != isErpIndex || filter.isRange == isRangeVar)
              {
                // ERP fields are checked against the ERP configuration for the group and are not
                // counted. The part before '@' is the checked name; for example "weight@kg" is
                // checked as "weight".
                if (isErp)
                {
                  String fieldNameToCheck = fieldName;
                  int sepIndex = fieldNameToCheck.indexOf('@');
                  if (sepIndex != -1)
                  {
                    fieldNameToCheck = fieldNameToCheck.substring(0, sepIndex);
                  }
                  if (erpConfiguration.isVariableVisible(fieldNameToCheck, erpGroupName))
                  {
                    fieldNames.add(fieldName);
                  }
                }
                else
                {
                  boolean addField = false;
                  // After the limit, a field is added only if a required variable matches it
                  // exactly or ends with "_" plus its lowercase label; for example "Weight"
                  // matches "de_weight". Each match is taken out of the set, and an empty set
                  // becomes null so the next field over the limit ends the loop.
                  if (count >= variableFacetCount)
                  {
                    if (requiredVariables == null)
                    {
                      // no point to continue, we have no need to search for more fields
                      break;
                    }
                    String postfix = "_" + fieldName.toLowerCase();
                    for (String fName : requiredVariables)
                    {
                      if (fName.equals(fieldName) || fName.endsWith(postfix))
                      {
                        requiredVariables.remove(fName);
                        if (requiredVariables.isEmpty())
                        {
                          requiredVariables = null;
                        }
                        addField = true;
                        break;
                      }
                    }
                  }
                  else
                  {
                    addField = true;
                  }
                  if (addField)
                  {
                    fieldNames.add(fieldName);
                    count++;
                  }
                  else
                  {
                    // A field dropped by the limit tells the caller that more facets exist.
                    searchResult.moreFacetsAvailable = true;
                  }
                  
                }
              }
            }
          }
          
          MinMaxFacetCounts minMaxCounter = new 
              MinMaxFacetCounts(numericSideways, facetFilter);            
          // Computes, per collected field, the minimum, maximum, value list and counts over the
          // matching documents.
          minMaxList = minMaxCounter.getMinMaxValuesConcurrent(fieldNames, matchingDocs);
        }
        if (minMaxList.length > 0)
        {
          for (int i = 0; i < minMaxList.length; i++)
          {
            MinMaxFacetCounts.MinMaxValue minMaxVal = minMaxList[i];
            ProcessedFilter processedFilter = foundVariables.get(minMaxVal.fieldName);
            if (processedFilter != null)
            {
              SearchResultFilterImpl filter = processedFilter.filter;
              // Totals are added only when the earlier filter came from a call of the other index
              // kind or dimension kind.
              if (isErpIndex != processedFilter.isErp || processedFilter.isRange != isRangeVar)
              {              
                filter.matchCount += minMaxVal.matchCount;
              }
              // When both sides keep value lists, they are merged by their formatted strings;
              // otherwise the filter falls back to a min/max pair.
              if (filter.useValueList && minMaxVal.useValueList)
              {
                List<ISearchResultFilterValue> valueList = filter.getValues();
                int firstIndex = 0;
                // first two values are actual min/max facets
                if (filter.useMinMax || !filter.useValueList && valueList.size() >= 2)
                {
                  // Widens the stored pair in place by parsing the earlier formatted strings back.
                  if (minMaxVal.useMinMax)
                  {
                    double oldMin = Double.parseDouble(valueList.get(0).getValue());
                    if (minMaxVal.minValue < oldMin)
                    {
                      ((SearchResultFilterValueImpl) valueList.get(0)).value = format.format(minMaxVal.minValue);
                    }
                    double oldMax = Double.parseDouble(valueList.get(1).getValue());
                    if (minMaxVal.maxValue > oldMax)
                    {
                      ((SearchResultFilterValueImpl) valueList.get(1)).value = format.format(minMaxVal.maxValue);
                    }
                  }
                  firstIndex = 2;
                }
                else {
                  // The filter has no pair yet; inserting the maximum and then the minimum at
                  // index 0 leaves the minimum first.
                  if (minMaxVal.useMinMax)
                  {
                    SearchResultFilterValueImpl filterValue = new SearchResultFilterValueImpl();
                    filterValue.value = format.format(minMaxVal.maxValue);
                    valueList.add(0, filterValue);
                    filterValue = new SearchResultFilterValueImpl();
                    filterValue.value = format.format(minMaxVal.minValue);
                    valueList.add(0, filterValue);
                    firstIndex = 2;
                  }                  
                }
                // Fixed before the loop, so values appended in this loop are not compared against
                // later ones.
                int lastIndex = valueList.size();
                for (int v = 0; v < minMaxVal.valueList.size(); v++)
                {
                  // Matching is by formatted text: 2.50 and 2.5 both become "2.5" and add to one
                  // entry.
                  double val = minMaxVal.valueList.getDouble(v);
                  String strVal = format.format(val);
                  boolean found = false;
                  for (int fv = firstIndex; fv < lastIndex; fv++)
                  {
                    ISearchResultFilterValue filterValue = valueList.get(fv);
                    if (filterValue.getValue().equals(strVal))
                    {
                      ((SearchResultFilterValueImpl) filterValue).matchCount += minMaxVal.matchCountList.getInt(v);
                      found = true;
                      break;
                    }
                  }
                  if (!found)
                  {
                    SearchResultFilterValueImpl filterValue = new SearchResultFilterValueImpl();
                    filterValue.value = strVal;
                    filterValue.matchCount = minMaxVal.matchCountList.getInt(v);
                    valueList.add(filterValue);
                  }
                }
              }
              else
              {
                // Collapses the filter to a min/max pair over its old values and the new field;
                // for example values "3" and "7" merged with new min 1 and max 5 give the pair 1
                // and 7, each with count 1.
                PGenericPair<Double, Double> minMax = getMinMax(filter);
                minMax = getMinMax(minMax.first, minMax.second, minMaxVal);
                filter.useValueList = false;
                filter.getValues().clear();
                createMinMax(filter, minMax.first, minMax.second, 1);
              }
            }
            else
            {
              // First sight of this field: the filter name gets the "facet_var_" prefix, while the
              // stored flags record the index kind of this call and whether the dimension is a
              // range dimension.
              SearchResultFilterImpl searchFilter = new SearchResultFilterImpl();
              searchFilter.isRangeFilter = true;
              searchFilter.useValueList = minMaxVal.useValueList;
              searchFilter.useMinMax = minMaxVal.useMinMax;
              searchFilter.matchCount = minMaxVal.matchCount;
              searchFilter.isErp = isErp;
              searchFilter.name = "facet_var_" + minMaxVal.fieldName;
              processedFilter = new ProcessedFilter(searchFilter, isErpIndex, isRangeVar);
              foundVariables.put(minMaxVal.fieldName, processedFilter);
              if (!minMaxVal.useValueList || minMaxVal.useMinMax)
              {
                // The pair takes the first value count, or 1 when no counts exist.
                int matchCount = minMaxVal.matchCountList.size() > 0 ? minMaxVal.matchCountList.getInt(0) : 1;
                createMinMax(searchFilter, minMaxVal.minValue, minMaxVal.maxValue, matchCount);
              }
              // Listed values follow the min/max pair when both are used.
              if (minMaxVal.useValueList)
              {
                for (int j = 0; j < minMaxVal.valueList.size(); j++)
                {
                  SearchResultFilterValueImpl searchFilterValue = new SearchResultFilterValueImpl();
                  searchFilterValue.value = format.format(minMaxVal.valueList.getDouble(j));
                  searchFilterValue.matchCount = minMaxVal.matchCountList.getInt(j);
                  searchFilter.values.add(searchFilterValue);
                }
              }
              searchResult.filters.add(searchFilter);
            }
          }
        }
      }
    }
  }

  public void fillSearchResultWithFacets(SearchResultImpl searchResult, List<FacetResult> facetResults, String erpGroupName)
  {
    int countVarFacets = 0;
    ErpConfiguration erpConfiguration = ErpConfiguration.getInstance();
    // Language selection runs first, so dropped languages never become filters.
    filterLanguageDependentFacets(facetResults);

    // order the facets by the facet name filter, facets not matched by the filter follow
    if (facetNameFilter != null && !facetNameFilter.isEmpty())
    {
      List<FacetResult> sortedFacets = new ArrayList<>();
      for (String filter : facetNameFilter)
      {
        // Exclusions and entries with '@' take no part in ordering.
        if (filter.startsWith("-") || filter.contains("@"))
        {
          continue;
        }
        if (filter.endsWith("*"))
        {
          String prefix = filter.substring(0, filter.length() - 1);
          for (int i = 0; i < facetResults.size(); i++)
          {
            FacetResult fr = facetResults.get(i);
            if ( fr != null)
            {
              if (fr.dim.startsWith(prefix))
              {
                sortedFacets.add(fr);
                facetResults.remove(i);
                i--;
              }
            }
          }
        }
        else
        {
          for (int i = 0; i < facetResults.size(); i++)
          {
            FacetResult fr = facetResults.get(i);
            if (fr!= null)
            {
              if (fr.dim.equals(filter))
              {
                sortedFacets.add(fr);
                facetResults.remove(i);
                break;
              }
            }
          }
        }
      }
      sortedFacets.addAll(facetResults);
      facetResults = sortedFacets;
    }
    for (FacetResult fr : facetResults)
    {
      if (fr == null)
      {
    	  continue;
      }
      boolean isErp = false;
      // Only the dimension name is tested here, as the label argument is empty.
      if (includeFacet("", fr.dim))
      {
        // Text dimensions count toward the limit; past it, only dimensions already seen in an
        // earlier call are kept. With the default 20, a new 21st text dimension is skipped and
        // flags that more facets exist.
        if (fr.dim.startsWith("facet_text"))
        {
          countVarFacets++;
          if (countVarFacets > variableFacetCount && !foundTextVariables.containsKey(fr.dim))
          {
            searchResult.moreFacetsAvailable = true;
            continue;
          }
        }
        else if (fr.dim.startsWith("facet_erp_"))
        {
          // ERP dimensions whose variable is hidden for the group are skipped; an empty variable
          // name is kept.
          String varName = FieldDefinitions.getVarNameFromErpFacet(fr.dim);
          if (varName.isEmpty() || erpConfiguration.isVariableVisible(varName, erpGroupName))
          {
            isErp = true;
          }
          else
          {
            continue;
          }
        }
        ProcessedFilter processedFilter = foundTextVariables.get(fr.dim);
        // A dimension seen before gets its total and per-label counts added, and labels not seen
        // before are appended.
        if (processedFilter != null)
        {
          SearchResultFilterImpl filter = processedFilter.filter;
          filter.matchCount += fr.childCount;
          List<ISearchResultFilterValue> valueList = filter.getValues();
          for (LabelAndValue labelAndValue : fr.labelValues)
          {
            boolean found = false;
            for (ISearchResultFilterValue filterValue : valueList)
            {
              if (filterValue.getValue().equals(labelAndValue.label))
              {
                ((SearchResultFilterValueImpl) filterValue).matchCount += labelAndValue.value.intValue();
                found = true;
                break;
              }
            }
            if (!found)
            {
              SearchResultFilterValueImpl filterValue = new SearchResultFilterValueImpl();
              filterValue.value = labelAndValue.label;
              filterValue.matchCount = labelAndValue.value.intValue();
              valueList.add(filterValue);
            }
          }
        }
        else
        {
          // New dimension: its filter is added to the result and remembered for later calls.
          SearchResultFilterImpl searchFilter = new SearchResultFilterImpl();
          searchFilter.isErp = isErp;
          searchFilter.name = fr.dim;
          searchFilter.matchCount = fr.childCount;
          for (int i = 0; i < fr.labelValues.length; i++)
          {
            SearchResultFilterValueImpl searchFilterValue = new SearchResultFilterValueImpl();
            searchFilterValue.value = fr.labelValues[i].label;
            searchFilterValue.matchCount = fr.labelValues[i].value.intValue();
            searchFilter.values.add(searchFilterValue);
          }
          searchResult.filters.add(searchFilter);
          processedFilter = new ProcessedFilter(searchFilter, isErp, false);
          foundTextVariables.put(fr.dim, processedFilter);
        }
      }
    }
  }

  public void setVariableFacetCount(int count)
  {
    this.variableFacetCount = count;
  }
}
