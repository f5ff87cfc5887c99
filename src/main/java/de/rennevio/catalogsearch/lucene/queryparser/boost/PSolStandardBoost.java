/*
 * Applies only the low-priority payload flag: a flagged token gets lowPrioBoost and every other
 * token gets 1.0, whatever its position. The default boost is always 1.0.
 */
package de.rennevio.catalogsearch.lucene.queryparser.boost;

import org.apache.lucene.index.PostingsEnum;

public class PSolStandardBoost extends PSolBoost {
    private float lowPrioBoost;
    public PSolStandardBoost(float lowPrioBoost) {
        super();
        this.lowPrioBoost = lowPrioBoost;
    }

    public void setLowPrioBoost(float boostValue) {
        lowPrioBoost = boostValue;
    }

        @Override
        public Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    @Override
    public float computeBoost(int position, PostingsEnum posting) {
        byte b = PSolBoost.getTokenPriority(posting);
        return PSolBoost.isLowTokenPriority(b) ? lowPrioBoost : 1.0f;
    }

        @Override
    public String explainBoost(int position, PostingsEnum posting) {
        // Reports the low-priority factor without reading the payload.
        return "factor  (alternate match): " + lowPrioBoost;
    }

        @Override
    public float defaultBoost() {
        return 1.0f;
    }

    @Override
    public boolean needPositions() {
        return true;
    }
}
