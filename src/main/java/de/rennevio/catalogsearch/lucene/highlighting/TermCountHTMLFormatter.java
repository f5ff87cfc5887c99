/*
 * Lucene Formatter that wraps each scored token group in the pre and post tags and counts how many
 * groups it wrapped. In reverse mode both tags are reversed character by character and swapped, so
 * the markup is correct once the whole output string is reversed.
 */
package de.rennevio.catalogsearch.lucene.highlighting;

import org.apache.lucene.search.highlight.Formatter;
import org.apache.lucene.search.highlight.TokenGroup;

public class TermCountHTMLFormatter implements Formatter {
  /**
   * Rises by one for each group that is wrapped. Only reset() clears it, so it adds up across
   * highlightTerm calls.
   */
  private int numTerms = 0;
  private final String preTag;
  private final String postTag;
  private String reversePreTag = null;
  private String reversePostTag = null;
  private boolean reverseMode = false;

  private String getPreTag() {
    if (!reverseMode) {
      return preTag;
    }

    // The reversed tag is built once and cached, which works because the tags are final. For
    // example, "<b>" is cached as ">b<".
    if (reversePreTag == null) {
      StringBuilder sb = new StringBuilder();
      sb.append(this.preTag);
      this.reversePreTag = sb.reverse().toString();
    }

    return reversePreTag;
  }

  private String getPostTag() {
    if (!reverseMode) {
      return postTag;
    }

    if (reversePostTag == null) {
      StringBuilder sb = new StringBuilder();
      sb.append(this.postTag);
      this.reversePostTag = sb.reverse().toString();
    }

    return reversePostTag;
  }

  public TermCountHTMLFormatter(String preTag, String postTag) {
    this.preTag = preTag;
    this.postTag = postTag;
  }

  public void setReverseMode(boolean reverse) {
    this.reverseMode = reverse;
  }

  /**
   * @param originalText The section of text being considered for markup
   * @param tokenGroup contains one or several overlapping Tokens along with their scores and
   *     positions.
   */
  @Override
  public String highlightTerm(String originalText, TokenGroup tokenGroup) {
    // The negated comparison also catches a NaN score. Zero, negative or NaN scores return the
    // text unchanged and are not counted.
    if (!(tokenGroup.getTotalScore() > 0)) {
      return originalText;
    }
    ++numTerms;

    String pre = getPreTag();
    String post = getPostTag();
    StringBuilder sb = new StringBuilder(pre.length() + originalText.length() + post.length());
    // With tags "<b>" and "</b>" and text "abc", reverse mode gives ">b/<abc>b<", which reverses
    // to "<b>cba</b>".
    sb.append(reverseMode ? post : pre);
    sb.append(originalText);
    sb.append(reverseMode ? pre : post);
    return sb.toString();
  }

  // Resets the term count and the reverse mode
  public void reset() {
    // The cached reversed tags stay in place, because they follow from the final tags.
    this.numTerms = 0;
    this.reverseMode = false;
  }

  public int getNumTerms() {
    return numTerms;
  }
}
