/*
 * Highlighting node for one parsed term item. When the term's field starts with "col_text_", the
 * term is also registered on the parent under the matching "col_number_" field. A node that
 * filterNode() rejects detaches itself and never reaches the receiver.
 */
package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemTerm;

/**
 * Highlighting node for a single term item
 */
public class TermItemHighlightingNode extends TermHighlightingNode {

    public TermItemHighlightingNode(PSolQueryItemTerm termItem, HighlightingNode parent) {
        super(termItem.getTerm(), parent);
        parent.setQueryLength(termItem.getTerm().text().length());
    }

    @Override
    public void transmitNodes(IHighlightingInfoReceiver receiver) {

        // A rejected node returns before setup(), so it adds no field value to its parent.
        if (filterNode()) {
            detachFromParent();
            return;
        }
        setup();
        // text terms are also searched in the matching number field
        if (this.field.startsWith("col_text_") ) {
            String newField = this.field.replace("col_text_", "col_number_");
            parent.addFieldValue(newField, value);
        }


        // The receiver gets this node directly, without calling the inherited transmitNodes.
        receiver.receiveNode(this);

    }
}
