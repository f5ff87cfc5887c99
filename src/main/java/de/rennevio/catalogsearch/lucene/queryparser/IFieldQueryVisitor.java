/*
 * Callback interface whose one method takes a field name and a query.
 */
package de.rennevio.catalogsearch.lucene.queryparser;

import org.apache.lucene.search.Query;

public interface IFieldQueryVisitor {
    void visit(String fieldName, Query query);
}
