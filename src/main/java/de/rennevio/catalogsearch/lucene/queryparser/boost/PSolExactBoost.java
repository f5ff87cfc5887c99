/*
 * Computes the factor for a term found in an exact-match field from the token's payload flags and
 * its position. Stemmed tokens get only 1.0 or the low-priority factor. Other tokens get the fixed
 * boost, multiplied by lowPrio when they are flagged low priority, and then scaled by a compound
 * factor when the position lies in the compound range. explainBoost repeats the same decisions to
 * build a readable string.
 */
package de.rennevio.catalogsearch.lucene.queryparser.boost;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;

import org.apache.lucene.index.PostingsEnum;

public class PSolExactBoost extends PSolBoost {
    /**
     * Fixed factor for an exact hit; it is also reported as the default boost.
     */
    private float fix;
    private float lowPrio;
    private float compoundLastFactor;
    private float compoundMidFactor;

    public PSolExactBoost(float fix, float lowPrio, float compoundMidFactor, float compoundLastFactor) {
        super();
        this.fix = fix;
        this.lowPrio = lowPrio;
        this.compoundLastFactor = 1.0f;
        this.compoundMidFactor = 1.0f;
        this.compoundMidFactor = compoundMidFactor;
        this.compoundLastFactor = compoundLastFactor;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    @Override
    public float computeBoost(int position, PostingsEnum  posting) {

        byte b = PSolBoost.getTokenPriority(posting);

        // Stemmed tokens skip the fixed exact factor entirely: a stemmed low-priority token gets
        // lowPrio, and any other stemmed token gets 1.0.
        if (PSolBoost.isStemmedPriority(b)) {
            return PSolBoost.isLowTokenPriority(b) ? lowPrio : 1.0f;
        }

        // For unstemmed low-priority tokens both factors are multiplied, e.g. fix 4 and lowPrio
        // 0.5 give 2.
        float fixValue = PSolBoost.isLowTokenPriority(b) ? lowPrio * fix : fix;
        if (position < 0) {
            // handle SynPosition: we know, it is an exact match field already
            return fixValue;
        }

        float compoundFactor = 1.0f;
        // Inside the compound range the offset cpos picks the factor. Odd offsets are middle
        // parts; even offsets not divisible by NEXT_WORD_INCREMENT are last parts; offsets
        // divisible by it keep 1.0. For example, cpos 3 takes compoundMidFactor.
        int pos = position % FieldDefinitions.FIELD_MAX_POS;
        if (pos >= FieldDefinitions.COMPOUND_START_POS) {
            int cpos = pos - FieldDefinitions.COMPOUND_START_POS;
            if (cpos % 2 == 1) {
                compoundFactor = this.compoundMidFactor;
            } else if (cpos % FieldDefinitions.NEXT_WORD_INCREMENT != 0) {
                compoundFactor = this.compoundLastFactor;
            }
        }

        return fixValue * compoundFactor;
    }

    @Override
    public String explainBoost(int position, PostingsEnum posting) {
        byte b = PSolBoost.getTokenPriority(posting);
        if (PSolBoost.isStemmedPriority(b)) {
            return PSolBoost.isLowTokenPriority(b)?  "factor (alternate match): " + lowPrio : "factor: 1.0";
        }


        float fixValue = PSolBoost.isLowTokenPriority(b) ? lowPrio * fix : fix;
        if (position < 0) {
            // handle SynPosition: we know, it is an exact match field already
            return  "factor for found exact: " +  fixValue;

        }
        String compoundDesc = null;
        float compoundFactor = 1.0f;
        int pos = position % FieldDefinitions.FIELD_MAX_POS;
        if (pos >= FieldDefinitions.COMPOUND_START_POS) {
            int cpos = pos- FieldDefinitions.COMPOUND_START_POS;
            if (cpos % 2 == 1) {
                compoundFactor = this.compoundMidFactor;
                compoundDesc = " (part of word)";
            } else if (cpos % FieldDefinitions.NEXT_WORD_INCREMENT != 0) {
                compoundFactor = this.compoundLastFactor;
                compoundDesc = " (last part of word)";
            }
        }
        String result;
        // For low priority the string shows both operands rather than their product.
        if (PSolBoost.isLowTokenPriority(b)) {
            result = "factor (alternate match): " + lowPrio + " * " + fix;
        } else {
            result =  "factor for found exact: " + fixValue;
        }
        // A factor of exactly 1.0 is left out of the text, even when it came from a compound part.
        if (compoundFactor != 1.0f) {
            result += " * " + compoundFactor;
            if (compoundDesc != null) {
                result += compoundDesc;
            }
        }
        return result;
    }

    public void setDefaultBoost(float boostValue) {
        fix = boostValue;
    }

    public void setMidFactor(float mid) {
        compoundMidFactor = mid;
    }

    public void setLastFactor(float last) {
        compoundLastFactor = last;
    }

    public void setLowPrioBoost(float boostValue) {
        lowPrio = boostValue;
    }

    @Override
    public float defaultBoost() {
        return fix;
    }

    @Override
    public boolean needPositions() {
        return true;
    }
}
