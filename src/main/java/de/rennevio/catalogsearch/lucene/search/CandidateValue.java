/*
 * Carries one candidate variable value, plus flags for whether it is the default and whether a
 * variable-specific field supplied it.
 */
package de.rennevio.catalogsearch.lucene.search;

record CandidateValue (String internalValue, boolean defaultValue, boolean valueFromVariable) {}
