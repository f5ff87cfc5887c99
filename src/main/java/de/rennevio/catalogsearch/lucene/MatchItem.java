/*
 * Immutable pair of a match count and an integer bit field.
 */
package de.rennevio.catalogsearch.lucene;

record MatchItem(int numMatching, int bitField) {
}
