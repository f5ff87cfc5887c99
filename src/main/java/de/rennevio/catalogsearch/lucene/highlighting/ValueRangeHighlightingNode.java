package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.HighlightingRequest;
import de.rennevio.catalogsearch.lucene.search.ValueRangeQuery;
import de.rennevio.util.NumUtils;
import de.rennevio.util.PGenericPair;

import it.unimi.dsi.fastutil.ints.IntList;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ValueRangeHighlightingNode extends HighlightingNode{

    public record NumericalHighlightingParams(double min, double max, int[] highlightingPositions, String strValue) {
        public NumericalHighlightingParams {
            // Every array handed to this record is overwritten with NON_VALID_INDEX, so it must be
            // a fresh array sized to the fragment text. Only positions written later differ from
            // that marker.
            Arrays.fill(highlightingPositions, NON_VALID_INDEX);
        }
    }

    /**
     * If not NaN there is no range search, but only a search for the numerical value
     */
    protected double numericalValue = Double.NaN;

    /**
     * 10e-6 equals 0.00001. inBetween widens each bound by it, so with min 5 and max 10 the value
     * 10.000009 still counts as inside.
     */
    private static final double EPSILON = 10e-6;

    /**
     * A physical quantity, may be set to NUMERIC_QUANTITY (0) if no specific unit was set by the user
     */
    private final int physicalQuantity;

    private final boolean searchOriginalValue;
    private final PGenericPair<Double, Double> valueRange = new PGenericPair<>(Double.NaN, Double.NaN);
    private final  NumberFormat format = NumberFormat.getNumberInstance(Locale.ROOT);

    private static final Pattern numberPattern = Pattern.compile("\\d+(\\.\\d+)?");

    /**
     * Creates a new highlighting node for the defined value range search
     *
     * @param valueRangeQuery The value range query
     * @param parent the parent node, may be the root node
     */
    public ValueRangeHighlightingNode(ValueRangeQuery valueRangeQuery, HighlightingNode parent) {
        super();
        format.setMaximumFractionDigits(8);
        format.setGroupingUsed(false);


        String fieldToAdd = valueRangeQuery.field;
        // Only the part before the first '@' names the field: "length@3" becomes "length".
        int atIndex = fieldToAdd.indexOf('@');
        if (atIndex != -1) {
            fieldToAdd = fieldToAdd.substring(0, atIndex);
        }

        this.field = fieldToAdd;
        this.value = format.format(valueRangeQuery.originalValue);
        setParent(parent);

        // Double.compare treats NaN as equal to NaN, so this holds only for a real original value.
        // An exact-value search needs a unitless query; everything else keeps numericalValue NaN
        // and uses the range.
        if (valueRangeQuery.physicalQuantity == 0 && Double.compare(Double.NaN, valueRangeQuery.originalValue) != 0) {
            this.numericalValue = valueRangeQuery.originalValue;
        } else {
            setValueRange(valueRangeQuery.minValue, valueRangeQuery.maxValue);
        }

        physicalQuantity = valueRangeQuery.physicalQuantity;
        searchOriginalValue = valueRangeQuery.searchOriginalValue;

        // Math.round makes 12.6 into "13" and a NaN original value into "0".
        HighlightUtils.putIntoListMap(unStemmedNonLanguageValues, fieldToAdd, Long.toString(Math.round(valueRangeQuery.originalValue)));
    }

    public void setValueRange(double min, double max) {
        this.valueRange.first = min;
        this.valueRange.second = max;
    }

    public Double getMin(){
        return valueRange.first;
    }

    public Double getMax(){
        return valueRange.second;
    }


    public boolean rangeValid() {
        return !Double.isNaN(valueRange.first);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, ToStringStyle.NO_CLASS_NAME_STYLE)
                .append("value", this.value)
                .append("field", this.field)
                .append("highlighted", this.highlighted)
                .append("occur", this.occur)
                .append("queryLength", this.queryLength)
                .append("numericalValue", this.numericalValue)
                .append("valueRange", this.valueRange)
                .toString();
    }

    @Override
    public void onChildDetached(HighlightingNode child) {
        children.remove(child);
        // Losing any child also detaches this node from its own parent.
        this.detachFromParent();
    }


    private boolean valueIsValid(double value){
        // Exact values are compared with == and without EPSILON. A NaN numericalValue never equals
        // anything, so range mode relies on inBetween alone.
        return numericalValue == value || (rangeValid() && inBetween(value, getMin(), getMax()));
    }

    private double parseValueNumber(String value){
        double numValue = NumUtils.getNumeric(value);
        if(Double.isNaN(numValue)){
            //in inches?
            numValue = NumUtils.parseInch(value);
        }
        return numValue;
    }

    /**
     * Gets the highlighting position of the 'double'.
     * @param numValue the value as 'double'
     * @param highlightValues an instance of the record object 'NumericalHighlightingParams'
     * @returns -1 if the value is not found in the string or was not valid by definition, else the first found highlight position index
     */
    private int highlightNumber(double numValue, NumericalHighlightingParams highlightValues){
        if(valueIsValid(numValue)){
            if(numValue == numericalValue || inBetween(numValue, this.getMin(), this.getMax())) {
                // Index 0 maps to the fragment length, which marks the whole fragment from its
                // first character.
                highlightValues.highlightingPositions[0] = highlightValues.strValue.length();
                return 0;
            }else {
                String valueString = (int) numValue == numValue ? Integer.toString((int) numValue) : format.format(numValue);
                int index = highlightValues.strValue.indexOf(valueString);
                if (index != -1) {
                    highlightValues.highlightingPositions[index] = valueString.length();
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Handles a numerical fragment value with the current settings of the node
     * Cases:
     * 1) If a PhysicalQuantity is set, check if the Quantity of the Fragment and the Node are the same, else return false
     * 2) Try to highlight the converted Fragment Value first
     * 3) On failure to find a valid highlight position, parse the value as a 'double' and query its highlight position validation again with the value.
     * 4) If a highlight position is found, it will be updated in the highlightPositions via the fragment index
     * @param frag The current Fragment to be handled
     * @return If the value has been dedicated to be handled as a numerical value, according the searchtext of the node
     */
    private boolean processAsNumber(HighlightingRequest.Fragment frag){

        // 1) === fittingPhysicQ
        if (physicalQuantity != 0 && frag.physicalQuantity != physicalQuantity) {
            return false;
        }

        NumericalHighlightingParams highlightValues =
                new NumericalHighlightingParams(this.getMin(), this.getMax(), new int[frag.value.length()], frag.value);

        // 2
        int numberIndex = highlightNumber(frag.convertedValue, highlightValues);
        int fragIndex = fragmentInventory.request.fragments.indexOf(frag);

        // 3) we make sure that we get the highlight indicators at 'every' case
        if(numberIndex == -1) {
            double numValue = frag.convertedValue;
            // The raw text is parsed again only for unitless searches, and only when the formatted
            // converted value differs from it. A converted 2.0 formats as "2", so a fragment "2"
            // is not parsed again.
            if (physicalQuantity == 0 && !format.format(numValue).equals(frag.value)) {
                numValue = parseValueNumber(frag.value);
            }
            numberIndex = highlightNumber(numValue, highlightValues);
        }

        // 4) we found in 2) or 3) a fragment value to be viewed as numerical value, based on the search value
        if(numberIndex != -1){
            HighlightUtils.updateHighlightMap(this.highlightPositions,fragIndex, highlightValues.highlightingPositions, numberIndex);
            return true;
        }
        return false;
    }

    private void processAsText(HighlightingRequest.Fragment frag, int fragmentIndex){

        int[] highlightBuffer = new int[frag.value.length()];

        // The pattern finds unsigned digit runs with an optional dot part: "-5" yields 5, and
        // "1,5" yields 1 and 5.
        Matcher matcher = numberPattern.matcher(frag.value);

        while (matcher.find()) {
            double number = Double.parseDouble(matcher.group());
            if (!Double.isNaN(number) && (number == numericalValue || this.inBetween(number, this.getMin(), this.getMax())))
            {
                // All matches in this fragment share the buffer, so entries from earlier matches
                // stay in it.
                highlightBuffer[matcher.start()] = matcher.end();
                HighlightUtils.updateHighlightMap(this.highlightPositions, fragmentIndex, highlightBuffer, matcher.start());
            }
        }
    }


    /**
     *  Resolves the highlight positions when running through each valid, scoring passed 'Fragment', we decide in each case if
     *  the value is to be interpreted as text or as a number, this may depend on the search value criteria. At the end, the
     *  field 'highlighted' tells whether any highlight position was found.
     */
    @Override
    public void resolveHighlightPositions() {
        IntList fragmentIndices = fragmentInventory.getFragmentIndicesForNonLangField(this.field);
        if(fragmentIndices == null) {
            return;
        }

        for (int index : fragmentIndices) {
            HighlightingRequest.Fragment frag = fragmentInventory.request.fragments.get(index);

            // Fragments with another quantity skip both numeric and text matching unless
            // searchOriginalValue is set.
            if (!searchOriginalValue && frag.physicalQuantity != this.physicalQuantity) { //We cannot compare any value without equal physical quantities
                continue;
            }

            if(processAsNumber(frag)) { continue; }
            processAsText(frag,index);
        }

        highlighted = !highlightPositions.isEmpty();

    }

    private boolean inBetween(double value, double min, double max) {
        return value >= (min - EPSILON) && value <= (max + EPSILON);
    }

}
