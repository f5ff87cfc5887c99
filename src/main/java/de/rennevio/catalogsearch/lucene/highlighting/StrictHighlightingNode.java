package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItem;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemBoost;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemExact;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemPhrase;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemTerm;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemTermList;
import de.rennevio.util.PGenericPair;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Highlights a strict phrase: the fragment is only highlighted if every search term of the phrase
 * is found in the fragment token stream.
 */
public class StrictHighlightingNode extends HighlightingNode {

  /**
   * Set as soon as any item is exact. It switches the whole node to exact matching.
   */
  boolean isExactStrict = false;

  PSolQueryItemPhrase phraseItem;

  private final Int2ObjectOpenHashMap<HighlightTokenContainer.HighlightToken> foundFragments =
      new Int2ObjectOpenHashMap<>();

  // this is holding every term that needs to be found, in case of exact some search terms can
  // contain a whitespace
  // for the other search terms, the terms are already split before inserting them
  // value.second contains if the List<String> is already found in the token sequence
  private final List<PGenericPair<List<String>, Boolean>> validSearchTerms = new ArrayList<>();

  public StrictHighlightingNode(PSolQueryItemPhrase phraseItem, HighlightingNode parent) {
    super(phraseItem.getSearchField(), "", parent);

    // Item types other than term, exact, term list and boost throw NotImplementedException.
    for (PSolQueryItem item : phraseItem.getItemList()) {
      createItems(item);
    }

    this.phraseItem = phraseItem;
  }

  private void createItems(PSolQueryItem item) {
    // needs to make sure to extract the valid search terms depending on item type
    if (item instanceof PSolQueryItemTerm termItem) {
      // the term of this kind does not contain any whitespaces
      validSearchTerms.add(
          new PGenericPair<>(new ArrayList<>(Collections.singleton(termItem.getTerm().text())), false));
    } else if (item instanceof PSolQueryItemExact exactItem) {
      validSearchTerms.add(
          new PGenericPair<>(
              new ArrayList<>(Collections.singleton(exactItem.toString().split(":")[1])), false));
      isExactStrict = true;
    } else if (item instanceof PSolQueryItemTermList termListNode) {
      ArrayList<String> terms = new ArrayList<>();
      // the terms of this kind does not contain any whitespaces

      for (PSolQueryItemTermList.TermItem term : termListNode.getTermList()) {
        terms.add(term.getTerm().text());
      }

      validSearchTerms.add(new PGenericPair<>(terms, false));
    } else if (item instanceof PSolQueryItemBoost bItem) {
      createItems(bItem.getChildItem());
    } else {
      throw new NotImplementedException();
    }
  }

  /**
   * Marks the search term matching the current fragment term as found; resets the highlighting if
   * the term is no search term or a search term is found a second time
   *
   * @param previousIndexBuffer tracking the current position of the previous search term within the
   *     token sequence, more precisely: previous term index start offset
   * @param fragmentToken the fragment token with information of the current fragment term, like,
   *     start offset, end offset
   */
  private void highlightExactStrict(
      String termWord,
      int[] previousIndexBuffer,
      HighlightTokenContainer.HighlightToken fragmentToken) {
    // Only the first alternative of each entry is compared. With no search terms, nothing happens.
    for (int i = validSearchTerms.size() - 1; i >= 0; i--) {
      String word = validSearchTerms.get(i).first.get(0);
      // A token that equals none of the search terms clears the buffer and all markers, so exact
      // terms must follow each other without other tokens in between.
      if (validSearchTerms.stream()
          .noneMatch(entry -> entry.first.get(0).equals(termWord))) {
        resetHighlighting(previousIndexBuffer);
        return;
      }
      if (word.equals(termWord)
          && previousIndexBuffer[fragmentToken.startOffset()] < fragmentToken.endOffset()) {
        // Finding a term a second time breaks the strict sequence and clears everything.
        if (validSearchTerms.get(i).second) {
          resetHighlighting(previousIndexBuffer);
          return;
        }

        previousIndexBuffer[fragmentToken.startOffset()] = fragmentToken.endOffset();

        foundFragments.put(fragmentToken.startOffset(), fragmentToken);

        validSearchTerms.get(i).second = true;
      }
    }
  }

  /**
   * goes through the valid search terms list and checks if one of the tokens match the current term
   * word
   *
   * @param previousIndexBuffer tracking the current position of the previous search term within the
   *     token sequence, more precisely: previous term index start offset
   * @param fragmentToken the fragment token with information of the current fragment term, like,
   *     start offset, end offset
   */
  private void highlightStandardStrict(
      String termWord,
      int[] previousIndexBuffer,
      HighlightTokenContainer.HighlightToken fragmentToken) {

    for (PGenericPair<List<String>, Boolean> validSearchTerm : validSearchTerms) {
      // Any alternative may match, with umlauts replaced on both sides. A non-matching token is
      // ignored, and a repeated term does not reset.
      if (validSearchTerm.first.stream()
          .anyMatch(
              searchTerm ->
                  HighlightUtils.replaceUmlaut(searchTerm)
                      .equals(HighlightUtils.replaceUmlaut(termWord)))) {
        if (previousIndexBuffer[fragmentToken.startOffset()] < fragmentToken.endOffset()) {
          previousIndexBuffer[fragmentToken.startOffset()] = fragmentToken.endOffset();
          foundFragments.put(fragmentToken.startOffset(), fragmentToken);
        }
        // The term counts as found even when the buffer already holds an equal or longer end
        // offset at this start.
        validSearchTerm.second = true;
      }
    }
  }

  /** Resets all important tracking markers */
  private void resetMarkers() {
    for (PGenericPair<List<String>, Boolean> entry : validSearchTerms) {
      entry.second = false;
    }
    foundFragments.clear();
  }

  /**
   * Resets the highlighting by clearing the index buffer and all tracking markers.
   *
   * @param previousIndexBuffer tracking the current position of the previous search term within the
   *     token sequence, more precisely: previous term index start offset
   */
  private void resetHighlighting(int[] previousIndexBuffer) {
    Arrays.fill(previousIndexBuffer, NON_VALID_INDEX);
    resetMarkers();
  }

  /**
   * Checks if every search term has been found
   *
   * @return {@code true} if all search terms where found, else {@code false}
   */
  private boolean allTermsFound() {
    return validSearchTerms.stream().allMatch(entry -> entry.second);
  }

  /**
   * Checks if any term is missing
   *
   * @return {@code true} if any term is missing, else {@code false}
   */
  private boolean termsMissing() {
    return validSearchTerms.stream().anyMatch(pair -> !pair.second);
  }

  @Override
  public void analyseFragmentStream(
      HighlightTokenContainer fragmentTokenContainer,
      HighlightTokenContainer stemmedSearchTerms,
      int[] previousIndexBuffer) {

    List<HighlightTokenContainer.HighlightToken> fragmentTokens = fragmentTokenContainer.tokens;
    for (int i = 0; i < fragmentTokens.size(); i++) {
      HighlightTokenContainer.HighlightToken fragmentToken = fragmentTokens.get(i);
      String termWord = fragmentToken.term();

      // if every search term was already found and a token at a new position follows,
      // the highlighting is reset
      if (i != 0
          && allTermsFound()
          && fragmentToken.startOffset() != fragmentTokens.get(i - 1).startOffset()) {
        resetHighlighting(previousIndexBuffer);
        return;
      }

      if (isExactStrict) { // is isExactStrict
        highlightExactStrict(termWord, previousIndexBuffer, fragmentToken);
      } else { // is standardStrict
        highlightStandardStrict(termWord, previousIndexBuffer, fragmentToken);
      }

      // if the query only is made up of one term, every token has to match it
      if (validSearchTerms.size() == 1 && termsMissing()) {
        resetHighlighting(previousIndexBuffer);
        return;
      }
    }
    // A fragment that misses any search term is not highlighted.
    if (termsMissing()) {
      resetHighlighting(previousIndexBuffer);
      return;
    }

    // Bring the fragmentBuffers again in the correct order
    List<HighlightTokenContainer.HighlightToken> sortedFragments = new ArrayList<>(foundFragments.values());
    // foundFragments is a hash map, so its values are sorted by start offset before merging.
    sortedFragments.sort(Comparator.comparingInt(HighlightTokenContainer.HighlightToken::startOffset));
    HighlightUtils.mergeHighlightTokenPositions(previousIndexBuffer, sortedFragments);

    // The markers are instance state and are cleared for the next fragment, while the filled
    // buffer is kept.
    resetMarkers();
  }
}
