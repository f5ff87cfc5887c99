/*
 * Distinct power-of-two flags for text-search indexing, so several can be combined with bitwise OR
 * and tested with AND.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

@SuppressWarnings("unused")
public final class Flag {
  private Flag() { }
  public static final short VarIndex = 1;
  public static final short FullText = 2;
  public static final short Reverse = 4;
  public static final short Facet = 8;
  public static final short Erp = 16;
  public static final short Exact = 32;
}
