/*
 * Highlighting node for a doc-values field-exists query; it keeps only the field, with an empty
 * value, and reports itself as a filter node.
 */
package de.rennevio.catalogsearch.lucene.highlighting;

import org.apache.lucene.search.DocValuesFieldExistsQuery;

public class DocValuesFieldExistsHighlightingNode extends HighlightingNode {

    public DocValuesFieldExistsHighlightingNode(DocValuesFieldExistsQuery query, HighlightingNode parent) {
        super(query.getField(), "", parent);
    }

    @Override
    public boolean filterNode() {
        return true;
    }
}
