/*
 * Weights a term by how far into the field it occurs. The factor starts at og for the first
 * position, drops by step for each position and is clamped at ug. Positions in the compound range
 * are first mapped back to the index of the word they belong to. explainBoost reproduces the same
 * computation as text.
 */
package de.rennevio.catalogsearch.lucene.queryparser.boost;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;

import org.apache.lucene.index.PostingsEnum;

public class PSolFieldBoost extends PSolBoost {

    private float og; // starting value
    private float ug; // limit as value
    private float step; // stepping down by this value for each token
    private boolean needPositions;

    public PSolFieldBoost(float og, float ug, float step) {
        super();
        this.og = og;
        this.ug = ug;
        this.step = step;
        // Stepping applies only when the start is not below the limit and the step is non-zero;
        // otherwise computeBoost always returns ug.
        this.needPositions = (og >= ug && step != 0);
    }

    /**
     * Constant factor: og and ug are equal and step is zero, so every position yields fixBoost
     * whatever needPositions says.
     */
    public PSolFieldBoost(float fixBoost, boolean needPositions) {
        this.og = fixBoost;
        this.ug = fixBoost;
        this.step = 0;
        this.needPositions = needPositions;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }


    /**
     * Setting start and limit together makes every position return val, because the clamp at ug
     * catches any step.
     */
    public void setFixBoost(float val) {
        this.ug = val;
        this.og = val;
    }

    public void setUg(float ug) {
        this.ug = ug;
    }

    public void setOg(float og) {
        this.og = og;
    }

    public void setStep(float step) {
        this.step = step;
    }

    public void setNeedPositions(boolean needPositions) {
        this.needPositions = needPositions;
    }

    @Override
    public float computeBoost(int position, PostingsEnum  postings) {
        if (position >= 0 && needPositions) {
            int pos = position % FieldDefinitions.FIELD_MAX_POS;
            if (pos >= FieldDefinitions.COMPOUND_START_POS) {
                // only the first part of the compound is important for boosting
                int cpos = pos - FieldDefinitions.COMPOUND_START_POS;
                // pos becomes the number of whole NEXT_WORD_INCREMENT strides past
                // COMPOUND_START_POS.
                pos = cpos / FieldDefinitions.NEXT_WORD_INCREMENT;
            }
            // Example: og 2, step 0.25 and ug 1 give 1.5 at pos 2, and 1 at pos 5, where 0.75 is
            // clamped up to the limit.
            if (og - step * pos < ug) {
                return ug;
            } else {
                return og - step * pos;
            }
        } else {
            // we don't care for deeper fields, just give boost of level 0
            return ug;
        }

    }

    @Override
    public String explainBoost(int position, PostingsEnum  postings) {
        if (position >= 0 && needPositions) {

            if (step == 0) {
                return  "factor by field: " + og;
            }

            int pos = position % FieldDefinitions.FIELD_MAX_POS;
            if (pos >= FieldDefinitions.COMPOUND_START_POS) {
                // only the first part of the compound is important for boosting
                int cpos = pos - FieldDefinitions.COMPOUND_START_POS;
                pos = cpos / FieldDefinitions.NEXT_WORD_INCREMENT;
            }
            if (og - step * pos < ug) {
                return "factor by field: " + ug;
            }
            String  calcualation = this.og + " - " + pos + " * " + step;
            return   "factor by field: " + calcualation;

        } else {
            // we don't care for deeper fields, just give boost of level 0
            return "factor by field: " + ug;
        }
    }

    @Override
    public float defaultBoost() {
        // Returns the starting value og, which SearchField.getBoost reports as the field's boost.
        return og;
    }

    @Override
    public boolean needPositions() {
        return needPositions;
    }
}
