/*
 * Splits each incoming word into parts found in a dictionary. After the word itself it emits a
 * modified duplicate (only when the word has no stemmed form), then the word's synonyms, its
 * stemmed forms and its parts, all placed on a numeric position grid. incrementToken keeps a fixed
 * order: a pending duplicate, queued synonyms, queued stems, compound parts from ctokens, and only
 * when all are drained the next input token, which decompose analyses into those queues. decompose
 * builds trees of possible splits with searchFromBegin (and in index mode also searchFromEnd),
 * turns them into per-depth lists of CompoundToken, merges and prunes those lists and fixes their
 * offsets; takeNextToken then walks them level by level. Every derived token first restores the
 * captured state of its source word, then changes term, offsets and flags.
 */
package de.rennevio.catalogsearch.lucene.analysis.filter;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.analysis.helper.TokenFlags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.analysis.CharArrayMap;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.KeywordAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.CharsRef;

/**
 * Decomposes compound words into their components using a dictionary of allowed subwords.
 * Stemmed forms and synonyms of the words are added to the token stream as well.
 */
public class CompoundWordTokenFilter extends TokenFilter
{
  /**
   * Maps each word allowed as a compound part to its stemmed forms, held as one tab-separated char
   * array; its keys drive the split search and its values drive stemText.
   */
  private final CharArrayMap<char[]> dictionary;
  /**
   * Synonyms as tab-separated values per word; may be null, which getSynonym tolerates, and it is
   * consulted only outside index mode.
   */
  private final CharArrayMap<char[]> synDictionary;
  /**
   * Compound parts of the current word grouped by depth: list 0 holds the first parts, deeper
   * lists the parts found after them; takeNextToken drains it with tokenIndex and tokenSubIndex
   * and clears it when done.
   */
  private final List<List<CompoundToken>> ctokens = new ArrayList<>();
  /**
   * Stemmed variants of the current word still to emit; set to null rather than left empty once
   * drained, which incrementToken tests to decide on the duplicate.
   */
  private List<CharsRef> stemmedText = null;
  /**
   * Synonyms of the current word still to emit, null once drained.
   */
  private List<CharsRef> synonymText = null;
  private int tokenIndex;
  private int tokenSubIndex;
  private boolean inIndexMode;
  private boolean isPrefixQuery;
  /**
   * Set when the current word has no stemmed form, so the next call re-emits the word as a
   * modified duplicate.
   */
  private boolean repeatToken;
  /**
   * Absolute position of the last emitted token, -1 before the first one.
   */
  private int currentPosition;
  /**
   * Absolute position the next token should take; adaptPositionIncrement turns its gap to
   * currentPosition into the increment.
   */
  private int expectedPosition;
  private final CharTermAttribute termAtt = addAttribute(CharTermAttribute.class);
  private final OffsetAttribute offsetAtt = addAttribute(OffsetAttribute.class);
  private final PositionIncrementAttribute posIncAtt = addAttribute(PositionIncrementAttribute.class);
  private final FlagsAttribute flagsAttr = addAttribute(FlagsAttribute.class);
  private final KeywordAttribute keywordAttr = addAttribute(KeywordAttribute.class);
  /**
   * Attributes of the current input word, captured right after decompose and before its keyword
   * mark and flags are set; every derived token starts from this state.
   */
  private AttributeSource.State current;

  /**
   * Creates a new CompoundWordTokenFilter
   * 
   * @param input
   *          the {@link org.apache.lucene.analysis.TokenStream} to process
   * @param dictionary
   *          the stem dictionary with words allowed as subword and possible stemming suffixes
   * @param synDictionary
   *          the synonyms dictionary
   */
  public CompoundWordTokenFilter(TokenStream input, CharArrayMap<char[]> dictionary, CharArrayMap<char[]> synDictionary,
      boolean inIndexMode, boolean isPrefixQuery)
  {
    super(input);
    this.dictionary = dictionary;
    this.synDictionary = synDictionary;
    tokenIndex = 0;
    tokenSubIndex = 0;
    this.inIndexMode = inIndexMode;
    this.isPrefixQuery = isPrefixQuery;
    repeatToken = false;
    // reset, which the TokenStream contract runs before consumption, replaces these starting
    // positions.
    currentPosition = -1;
    expectedPosition = 0;
  }

  @Override
  public final boolean incrementToken() throws IOException
  {
    // The duplicate comes from the restored state with ModToken and DupToken added, and stays on
    // the word's position because expectedPosition has not moved since.
    if (repeatToken)
    {
      repeatToken = false;
      restoreState(current);
      TokenFlags.setFlag(TokenFlags.Flag.ModToken, flagsAttr);
      TokenFlags.setFlag(TokenFlags.Flag.DupToken, flagsAttr);
      TokenFlags.setFlag(TokenFlags.Flag.CompleteWord, flagsAttr);
      adaptPositionIncrement();
      return true;
    }

    // Synonyms and then stemmed forms share the word's position (increment 0), as expectedPosition
    // only moves for a new input word or inside takeNextToken.
    if (takeSynToken())
    {
      TokenFlags.setFlag(TokenFlags.Flag.CompleteWord, flagsAttr);
      adaptPositionIncrement();
      return true;
    }

    if (takeStemmedToken())
    {
      TokenFlags.setFlag(TokenFlags.Flag.CompleteWord, flagsAttr);
      adaptPositionIncrement();
      return true;
    }

    // Compound parts come last; takeNextToken moves expectedPosition itself before the increment
    // is applied.
    if (takeNextToken())
    {
      adaptPositionIncrement();
      return true;
    }

    // Every queue is drained, so the previous word's captured state is no longer needed.
    current = null;

    if (input.incrementToken())
    {
      // Tokens already marked as keyword upstream pass through unsplit, with no stems, synonyms or
      // duplicate.
      if (!keywordAttr.isKeyword())
      {
        decompose();
        // decompose only reads the term buffer, so the captured state still holds the original
        // text.
        current = captureState();
        // without a stemmed form the complete word is emitted once more as a modified duplicate
        if (stemmedText == null)
          repeatToken = true;
      }

      // Rounds up to the next multiple of NEXT_WORD_INCREMENT so each word starts a fresh block
      // with room for its parts: with an increment of N, a position of 2N+5 left by the previous
      // word's parts becomes 3N, and exactly 2N also becomes 3N.
      expectedPosition = expectedPosition - (expectedPosition % FieldDefinitions.NEXT_WORD_INCREMENT) + FieldDefinitions.NEXT_WORD_INCREMENT;
      // The keyword mark and the ExactToken flag are set after the capture, so tokens built from
      // the restored state do not carry them unless set again.
      keywordAttr.setKeyword(true);
      TokenFlags.setFlag(TokenFlags.Flag.ExactToken, flagsAttr);
      TokenFlags.setFlag(TokenFlags.Flag.CompleteWord, flagsAttr);
      adaptPositionIncrement();

      return true;
    }
    posIncAtt.setPositionIncrement(0);
    return false;
  }

  /**
   * Emits the next queued stemmed form over the original word's offsets and captured flags, adding
   * ModToken; the list is nulled when it empties so the next call falls through.
   */
  private boolean takeStemmedToken()
  {
    if (stemmedText != null)
    {
      restoreState(current);
      CharsRef item = stemmedText.remove(0);
      if (stemmedText.isEmpty())
        stemmedText = null;
      termAtt.copyBuffer(item.chars, item.offset, item.length);
      TokenFlags.setFlag(TokenFlags.Flag.ModToken, flagsAttr);
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Emits the next queued synonym over the word's offsets, flagged as both synonym and exact.
   */
  private boolean takeSynToken()
  {
    if (synonymText != null)
    {
      restoreState(current);
      CharsRef item = synonymText.remove(0);
      if (synonymText.isEmpty())
        synonymText = null;
      termAtt.copyBuffer(item.chars, item.offset, item.length);
      TokenFlags.setFlag(TokenFlags.Flag.SynonymToken, flagsAttr);
      TokenFlags.setFlag(TokenFlags.Flag.ExactToken, flagsAttr);
      // Marked as keyword like the original word, which stemmed forms are not.
      keywordAttr.setKeyword(true);
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Emits the next compound part and returns false, resetting the cursor, once every depth list is
   * used up. Positions follow a parity scheme: each later depth moves to the next odd position,
   * shared by its non-leaf parts, and a leaf part moves to the even position after it. E.g. at 201
   * for one depth, a leaf moves to 202 and the next depth goes to 203; without a leaf, 201 goes
   * straight to 203.
   */
  private boolean takeNextToken()
  {
    if (ctokens.isEmpty())
      return false;
    // The first part of a word must not share the word's own grid position, so it moves one past
    // it.
    if ((expectedPosition % FieldDefinitions.NEXT_WORD_INCREMENT) == 0)
      expectedPosition += 1;

    while (true)
    {
      // Skips exhausted depth lists, empty ones included, advancing the position once for each
      // list left behind.
      if (tokenIndex >= ctokens.size())
      {
        ctokens.clear();
        tokenIndex = 0;
        tokenSubIndex = 0;
        return false;
      }
      else if (tokenSubIndex >= ctokens.get(tokenIndex).size())
      {
        if ((expectedPosition % 2) == 0)
          expectedPosition += 1;
        else
          expectedPosition += 2;
        tokenIndex++;
        tokenSubIndex = 0;
      }
      else
      {
        break;
      }
    }

    // Parts are cut from the original text, so the source word's state is restored first; current
    // is set whenever ctokens is filled, since both happen in the same branch of incrementToken.
    assert (current != null);
    restoreState(current);

    CompoundToken token = ctokens.get(tokenIndex).get(tokenSubIndex);
    // token.offset, set by fixTokenOffset, is added instead of bgn so that start offsets never
    // move backwards across the emitted parts.
    int startOffset = offsetAtt.startOffset() + token.offset;

    if (token.stemmed != null)
    {
      // A stemmed part gets its end offset from the stem's length, which can differ from the
      // length of the text it came from.
      termAtt.copyBuffer(token.stemmed, 0, token.stemmed.length);
      offsetAtt.setOffset(startOffset, startOffset + token.stemmed.length);
      if (!token.exactToken)
        TokenFlags.setFlag(TokenFlags.Flag.ModToken, flagsAttr);
    }
    else
    {
      // An unstemmed part is copied out of the restored buffer, which still holds the whole word,
      // starting at bgn.
      char[] buffer = termAtt.buffer();
      termAtt.copyBuffer(buffer, token.bgn, token.length);
      offsetAtt.setOffset(startOffset, startOffset + token.length);
    }

    if (token.exactToken)
    {
      // DupCopy is the second emission of a DupExact part: the first one sets ExactToken and
      // keyword, the second ModToken and DupToken, mirroring the duplicate of the whole word.
      if (token.dupState == CompoundToken.DuplicateState.DupCopy)
      {
        TokenFlags.setFlag(TokenFlags.Flag.ModToken, flagsAttr);
        TokenFlags.setFlag(TokenFlags.Flag.DupToken, flagsAttr);
      }
      else
      {
        TokenFlags.setFlag(TokenFlags.Flag.ExactToken, flagsAttr);
        keywordAttr.setKeyword(true);
      }
    }

    if (token.lowPrioToken)
      TokenFlags.setFlag(TokenFlags.Flag.LowPrioToken, flagsAttr);

    // A leaf moves from its depth's odd position to the even one after it; on a second emission
    // the position is already even and stays.
    if (token.leaf && (expectedPosition % 2) == 1)
      expectedPosition += 1;

    TokenFlags.setFlag(TokenFlags.Flag.CompoundPart, flagsAttr);

    // A DupExact part keeps the cursor so that the same part is emitted again on the next call;
    // its state then steps from DupExact to DupCopy to DupNone.
    if (token.dupState != CompoundToken.DuplicateState.DupExact)
      tokenSubIndex++;

    if (token.dupState == CompoundToken.DuplicateState.DupExact)
      token.dupState = CompoundToken.DuplicateState.DupCopy;
    else if (token.dupState == CompoundToken.DuplicateState.DupCopy)
      token.dupState = CompoundToken.DuplicateState.DupNone;

    return true;
  }

  /**
   * Pairs a split tree with whether any part was found and whether the tree was built from the end
   * of the word.
   */
  private static class ComposeItem
  {
    CompoundItem root = null;
    boolean found = false;
    boolean inverse = false;

    ComposeItem()
    {
    }
  }

  /**
   * In query mode parts are produced only when a complete split exists or the query is a prefix
   * query, and then only along the best branch. In index mode every forward branch and the
   * remaining backward branches are merged.
   */
  private void decompose()
  {
    char[] textAsChar = termAtt.buffer();

    if (!isPrefixQuery)
    {
      char[] stemmed = stemText(textAsChar, 0, termAtt.length());
      if (stemmed != null && stemmed.length > 0)
      {
        CharsRef stemmedWord = new CharsRef();
        while (nextSubWord(stemmed, '\t', stemmedWord))
        {
          // Variants equal to the word apart from case are dropped, so stemmedText stays null when
          // the only stem is the word itself, which then triggers the duplicate.
          if (!equalsIgnoreCase(stemmedWord.chars, stemmedWord.offset, stemmedWord.length, textAsChar, 0, termAtt.length()))
          {
            if (stemmedText == null)
              stemmedText = new ArrayList<CharsRef>();
            stemmedText.add(new CharsRef(stemmedWord.chars, stemmedWord.offset, stemmedWord.length));
          }
        }
      }
    }

    if (!inIndexMode)
    {
      char[] syn = getSynonym(textAsChar, 0, termAtt.length());
      if (syn != null && syn.length > 0)
      {
        CharsRef subWord = new CharsRef();
        while (nextSubWord(syn, '\t', subWord))
        {
          if (synonymText == null)
            synonymText = new ArrayList<CharsRef>();
          // Synonyms are queued in dictionary order; each CharsRef views the synonym array itself
          // rather than a copy.
          synonymText.add(new CharsRef(subWord.chars, subWord.offset, subWord.length));
        }
      }
    }

    @SuppressWarnings("unchecked")
    ComposeItem cItems[] = new ComposeItem[2];

    ComposeItem citem = (cItems[0] = new ComposeItem());
    citem.root = new CompoundItem(CompoundItem.Type.Root, -1, -1);
    citem.found = searchFromBegin(textAsChar, termAtt.length(), 0, dictionary, citem.root);
    // Trailing unmatched pieces that are only inflection endings are cut away before exactness is
    // judged, so one found part plus such an ending counts as a complete split.
    if (!isPrefixQuery)
      removeStemmedSuffix(citem.root, textAsChar);
    citem.root.evaluateExactMatch();

    // The backward tree only adds what the forward one misses: branches ending in a complete split
    // are disabled, and exact flags are cleared so that only longest-coverage branches can regain
    // them.
    if (inIndexMode)
    {
      citem = (cItems[1] = new ComposeItem());
      citem.inverse = true;

      citem.root = new CompoundItem(CompoundItem.Type.Root, -1, -1);
      citem.found = searchFromEnd(textAsChar, 0, termAtt.length(), dictionary, citem.root);
      citem.root.evaluateExactMatch();
      citem.root.disableExactMatch();
      citem.root.removeExactFlag();

      // Longest-match marking is applied only when the forward tree has no complete split;
      // otherwise every backward token stays low priority.
      if (!cItems[0].root.exact)
        citem.root.markLongestMatch();

      // All forward parts are collected, complete or not, but unmatched remainders are not
      // (takeNotFound false).
      getTokens(ctokens, cItems[0].root, false, false, false);

      List<List<CompoundToken>> invTokens = new ArrayList<List<CompoundToken>>();
      getTokensInverse(invTokens, cItems[1].root);
      // The backward lists are also numbered from the word's start, so they can be aligned and
      // merged into the forward lists.
      mergeTokenList(ctokens, invTokens);
    }
    else
    {
      citem = cItems[0];
      // A non-prefix query without a complete split gets no parts; a prefix query without one
      // follows an incomplete branch, unmatched remainder included.
      if (citem.root.exact || isPrefixQuery)
        getBestTokens(ctokens, citem.root, textAsChar, 0, citem.root.exact, !citem.root.exact);
    }

    // Pruning must come before fixTokenOffset, because that sorts each list and so invalidates the
    // stemmedIndex links that pruning reads.
    cleanupExactTokens();
    fixTokenOffset();
  }

  @Override
  public void reset() throws IOException
  {
    super.reset();
    ctokens.clear();
    tokenIndex = 0;
    tokenSubIndex = 0;
    current = null;
    repeatToken = false;
    stemmedText = null;
    // When a previous stream ran and the flags attribute still carries AppendMode, numbering
    // continues: the next word is rounded up to the first block past currentPosition + 1 +
    // NEXT_WORD_INCREMENT.
    if (currentPosition != -1 && TokenFlags.isSet(TokenFlags.Flag.AppendMode, flagsAttr))
    {
      currentPosition++;
      expectedPosition = currentPosition + FieldDefinitions.NEXT_WORD_INCREMENT;
    }
    else
    {
      // Otherwise numbering restarts: the first word's position is COMPOUND_START_POS - 1 rounded
      // up to the next block, and its increment is counted from -1.
      currentPosition = -1;
      expectedPosition = -1 + FieldDefinitions.COMPOUND_START_POS;
    }
  }

  /**
   * Positions are tracked absolutely; the increment is the gap to the last emitted token, so it is
   * zero whenever tokens share a position.
   */
  private void adaptPositionIncrement()
  {
    posIncAtt.setPositionIncrement(expectedPosition - currentPosition);
    currentPosition = expectedPosition;
  }

  /**
   * Node of a split tree. Its children are the alternative next parts after it, linked through
   * next; Root sits on top, Found marks a dictionary word and NotFound an unmatched remainder.
   */
  public static class CompoundItem
  {
    public enum Type
    {
      Root, Found, NotFound
    };

    Type type;
    /**
     * bgn and length index the term buffer; Root uses -1 for both.
     */
    int bgn;
    int length;
    /**
     * First child; its siblings follow via next.
     */
    CompoundItem child;
    CompoundItem next;
    CompoundItem parent;
    /**
     * In the forward tree, set when a chain of Found nodes reaches a leaf; in the backward tree
     * reused by markLongestMatch; token building reads it as high priority.
     */
    boolean exact;
    /**
     * Set by disableExactMatch; disabled nodes are skipped by the backward token collection and by
     * the depth count.
     */
    boolean disabled;
    /**
     * Length of the shortest ending stripped anywhere below this node: 0 for nodes never processed
     * or without children, 99 when no child offered one. Set by removeStemmedSuffix and compared
     * by getBestTokens.
     */
    int stemmSize;

    CompoundItem(Type type, int bgn, int length)
    {
      this.type = type;
      this.bgn = bgn;
      this.length = length;
      child = null;
      next = null;
      exact = false;
      disabled = false;
      stemmSize = 0;
    }

    /**
     * Prepends, so children end up in reverse order of discovery; with searchFromBegin the longest
     * matching prefix comes first.
     */
    void addChild(CompoundItem child)
    {
      if (this.child == null)
      {
        this.child = child;
      }
      else
      {
        child.next = this.child;
        this.child = child;
      }
      child.parent = this;
    }

    /**
     * Sets exact on every node of the subtree, with no early exit, and returns it: true for a
     * Found leaf, false for NotFound, and for inner nodes true when any child is true.
     */
    boolean evaluateExactMatch()
    {
      if (type == Type.NotFound)
      {
        exact = false;
        return false;
      }
      else if ((type == Type.Found) && (child == null))
      {
        exact = true;
        return true;
      }
      else if (type == Type.Root || type == Type.Found)
      {
        exact = false;
        for (CompoundItem item = child; item != null; item = item.next)
        {
          if (item.evaluateExactMatch())
            exact = true;
        }
        return exact;
      }
      return false;
    }

    /**
     * A leaf takes its exact flag, so a Found leaf is disabled and a NotFound leaf is not. An
     * inner node is disabled only while every child it checks is disabled; the scan stops at the
     * first enabled child, leaving later siblings as they were.
     */
    void disableExactMatch()
    {
      if (child != null)
      {
        disabled = true;
        for (CompoundItem item = child; item != null; item = item.next)
        {
          item.disableExactMatch();
          if (!item.disabled)
          {
            disabled = false;
            break;
          }
        }
      }
      else
      {
        disabled = exact;
      }
    }

    /**
     * Clears exact across the subtree so that markLongestMatch can reuse the flag.
     */
    void removeExactFlag()
    {
      for (CompoundItem item = child; item != null; item = item.next)
        item.removeExactFlag();
      exact = false;
    }

    /**
     * Marks the paths whose Found parts cover the most characters. Step 1 finds that maximum; step
     * 2 flags each Found node where the running sum reaches it, plus its ancestors. E.g. with
     * paths Found 4 + Found 3 and Found 2 + NotFound, the maximum is 7 and only the first path is
     * marked.
     */
    void markLongestMatch()
    {
      int maxlen = markLongestMatchStep1();
      markLongestMatchStep2(0, maxlen);
    }

    int markLongestMatchStep1()
    {
      int len = 0;
      if (type == Type.Found)
        len += length;

      int maxlen = 0;
      for (CompoundItem item = child; item != null; item = item.next)
      {
        int l = item.markLongestMatchStep1();
        if (l > maxlen)
          maxlen = l;
      }
      return len + maxlen;
    }

    /**
     * Returns whether this node ended up marked, so every ancestor of a marked node is marked too.
     */
    boolean markLongestMatchStep2(int len, int maxlen)
    {
      if (type == Type.Found)
      {
        len += length;
        if (len == maxlen)
          exact = true;
      }

      for (CompoundItem item = child; item != null; item = item.next)
        if (item.markLongestMatchStep2(len, maxlen))
          exact = true;

      return exact;
    }

    /**
     * Renders every path ending in a Found leaf as its parts joined by '/'; paths ending in
     * NotFound yield nothing, and Root adds no text.
     */
    public List<String> toStringList(char[] textAsChar)
    {
      List<String> result = new ArrayList<String>();
      String text = null;
      if (type == Type.Found)
        text = new String(textAsChar, bgn, length);
      if (child == null)
      {
        if (text != null)
          result.add(text);
      }
      else
      {
        for (CompoundItem item = child; item != null; item = item.next)
        {
          List<String> childList = item.toStringList(textAsChar);
          for (String childString : childList)
            if (text == null)
              result.add(childString);
            else
              result.add(text + "/" + childString);
        }
      }
      return result;
    }
  }

  /**
   * One compound part at a given depth: either a substring of the word (stemmed null) or a stemmed
   * form attached at the part's start.
   */
  private static class CompoundToken
  {
    int bgn;
    int length;
    /**
     * Start within the word used for the emitted offsets; set by fixTokenOffset.
     */
    int offset = -1;
    /**
     * True for the last part of a split; leaves sort after non-leaves and take the following
     * position.
     */
    final boolean leaf;
    final char[] stemmed;
    /**
     * Index, in the same depth list, of the token holding this part's first stemmed form; -1 when
     * there is none, and it may point to the token itself.
     */
    int stemmedIndex = -1;
    boolean exactToken;
    /**
     * Longest exact part linked to this token; filled and read only by cleanupExactTokens.
     */
    int maxlen = -1;
    /**
     * Set once a high-priority part has set maxlen, after which low-priority parts can no longer
     * raise it.
     */
    boolean maxlenHighPrio = false;
    boolean lowPrioToken = false;

    /**
     * DupNone is emitted once; DupExact is emitted as exact and then again as a DupCopy modified
     * duplicate; DupRemove is removed by cleanupExactTokens.
     */
    enum DuplicateState
    {
      DupNone, DupCopy, DupExact, DupRemove
    }

    ;
    DuplicateState dupState = DuplicateState.DupNone;

    CompoundToken(int bgn, int length, boolean leaf, boolean exactToken, boolean lowPrioToken)
    {
      this.bgn = bgn;
      this.length = length;
      this.stemmed = null;
      this.leaf = leaf;
      this.exactToken = exactToken;
      this.lowPrioToken = lowPrioToken;
    }

    /**
     * A stemmed token starts out not exact; addCompoundTokenHelper can still mark it exact when a
     * substring part resolves to it.
     */
    CompoundToken(char[] stemmed, int bgn, boolean leaf, boolean lowPrioToken)
    {
      this.bgn = bgn;
      this.length = stemmed.length;
      this.stemmed = stemmed;
      this.leaf = leaf;
      this.exactToken = false;
      this.lowPrioToken = lowPrioToken;
    }
  }

  /**
   * Orders non-leaf tokens first, then by start; takeNextToken relies on this so that the leaf
   * position bump follows the depth's non-leaf parts.
   */
  private static class CompoundTokenOffsetSort implements Comparator<CompoundToken>
  {
    @Override
    public int compare(CompoundToken a, CompoundToken b)
    {
      if (a.leaf && !b.leaf)
        return 1;
      else if (!a.leaf && b.leaf)
        return -1;
      else
        return a.bgn - b.bgn;
    }
  }

  /**
   * Compares the two ranges char by char after lowercasing; a null array or a different length
   * compares unequal.
   */
  private static boolean equalsIgnoreCase(char[] a, int posA, int lenA, char[] b, int posB, int lenB)
  {
    if ((a == null) || (b == null))
      return false;
    if (lenA != lenB)
      return false;
    for (int i = 0; i < lenA; i++)
    {
      if (Character.toLowerCase(a[i + posA]) != Character.toLowerCase(b[i + posB]))
        return false;
    }
    return true;
  }

  /**
   * True when any entry equals b ignoring case.
   */
  private static boolean containsIgnoreCase(List<CharsRef> aList, CharsRef b)
  {
    if ((aList == null) || (b == null))
      return false;
    for (CharsRef a : aList)
    {
      boolean identical = true;
      if (a.length == b.length)
      {
        for (int i = 0; i < b.length; i++)
        {
          if (Character.toLowerCase(a.charAt(i)) != Character.toLowerCase(b.charAt(i)))
          {
            identical = false;
            break;
          }
        }
      }
      else
      {
        identical = false;
      }
      if (identical)
        return true;
    }
    return false;
  }

  /**
   * Returns the backing array itself when the ref covers all of it, for instance a stem value
   * taken straight from the dictionary, so the result must not be modified.
   */
  private static char[] toCharArray(CharsRef ref)
  {
    if (ref.offset == 0 && ref.length == ref.chars.length)
      return ref.chars;
    else
      return Arrays.copyOfRange(ref.chars, ref.offset, ref.offset + ref.length);
  }

  /**
   * Iterates over sep-delimited pieces of text, with ref as cursor: the search starts after ref's
   * current piece, skips runs of separators and fails at the end. A fresh CharsRef starts at 0;
   * for "a", tab, tab, "bc" it yields "a", then "bc", then false.
   */
  private static boolean nextSubWord(char[] text, char sep, CharsRef ref)
  {
    int pos = ref.offset + ref.length;
    while ((pos < text.length) && (text[pos] == sep))
      pos++;
    int end = pos;
    while ((end < text.length) && (text[end] != sep))
      end++;
    if (end > pos)
    {
      ref.chars = text;
      ref.offset = pos;
      ref.length = end - pos;
      return true;
    }
    return false;
  }

  private void removeStemmedSuffix(CompoundItem root, char[] textAsChar)
  {
    // drops not-found parts that can be stemmed away completely and records the shortest stemmed remainder
    CompoundItem item = root.child;
    // A childless node has nothing to strip; otherwise 99 stands until some child offers something
    // shorter.
    if (item == null)
      root.stemmSize = 0;
    else
      root.stemmSize = 99;

    CompoundItem prev = null;
    while (item != null)
    {
      if (item.type == CompoundItem.Type.Found)
      {
        removeStemmedSuffix(item, textAsChar);
        if (item.stemmSize < root.stemmSize)
          root.stemmSize = item.stemmSize;
      }
      else
      {
        // The remainder counts as an ending when stemLastCharacter can strip all of it. E.g. in
        // Tischen with Tisch found, "en" loses the n and then the e, so the remainder is unlinked
        // and Tisch becomes a leaf.
        if (isStemmedExtension(textAsChar, item.bgn, item.length, item.bgn + item.length))
        {
          if (item.length < root.stemmSize)
            root.stemmSize = item.length;

          if (prev != null)
            prev.next = item.next;
          else
            root.child = item.next;

          item = item.next;
          continue;
        }
      }
      prev = item;
      item = item.next;
    }
  }

  /**
   * Strips endings from the end of the range until none applies, shrinking fullLength alongside so
   * the length limits in stemLastCharacter see the shortened word; true when nothing is left.
   */
  private boolean isStemmedExtension(char[] textAsChar, int bgn, int length, int fullLength)
  {
    int len = length;
    int fullLen = fullLength;

    while (true)
    {
      int newLen = stemLastCharacter(textAsChar, bgn, len, fullLen);

      if (newLen == len)
        break;
      fullLen -= (len - newLen);
      len = newLen;
    }
    return (len == 0);
  }

  /**
   * Returns the length after removing one ending, or the same length when none applies; nothing is
   * removed from words of 3 characters or fewer. A doubled final letter stays; nd, em and er go as
   * two letters in words over 4 characters; e goes unless after i, t unless after s, and n and s
   * always go. The preceding letter is read from the whole buffer, so it can lie before bgn.
   */
  private int stemLastCharacter(char[] textAsChar, int bgn, int length, int fullLength)
  {
    if (fullLength > 3 && length > 0)
    {
      int pos = bgn + length - 1;
      char ch = textAsChar[pos];
      if (pos>0 && (textAsChar[pos-1] == ch))
      {
        return length;
      }
      else if (fullLength > 4 && pos>0 && (((ch == 'd' || ch == 'D') && (textAsChar[pos-1] == 'n' || textAsChar[pos-1] == 'N'))
          || ((ch == 'm' || ch == 'M') && (textAsChar[pos-1] == 'e' || textAsChar[pos-1] == 'E'))
          || ((ch == 'r' || ch == 'R') && (textAsChar[pos-1] == 'e' || textAsChar[pos-1] == 'E'))))
      {
        return Math.max(length - 2, 0);
      }
      else if (ch == 'e' || ch == 'E')
      {
        return (pos != 0 && (textAsChar[pos-1] == 'i' || textAsChar[pos-1] == 'I')) ? length : length - 1;
      }
      else if (ch == 't' || ch == 'T')
      {
        return (pos != 0 && (textAsChar[pos-1] == 's' || textAsChar[pos-1] == 'S')) ? length : length - 1;
      }
      else if (ch == 'n' || ch == 'N' || ch == 's' || ch == 'S')
      {
        return length - 1;
      }
    }
    return length;
  }

  /**
   * Shortens the range one ending at a time and returns the first non-empty dictionary value it
   * meets, which holds tab-separated stems. Without a hit it returns the stripped text, or null
   * when nothing could be stripped. E.g. Tische looks up Tische, then Tisch; if neither is
   * present, Tisch is returned.
   */
  private char[] stemText(char[] textAsChar, int bgn, int length)
  {
    int len = length;
    while (true)
    {
      char stemmed[] = dictionary.get(textAsChar, bgn, len);
      if ((stemmed != null) && (stemmed.length > 0))
      {
        return stemmed;
      }

      int newLen = stemLastCharacter(textAsChar, bgn, len, len);
      if (newLen == len)
      {
        if (len == length)
          return null;
        else
          return Arrays.copyOfRange(textAsChar, bgn, bgn + len);
      }
      len = newLen;
    }
  }

  /**
   * Looks up synonyms for the whole range; null when there is no map, no entry or an empty entry.
   */
  private char[] getSynonym(char[] textAsChar, int bgn, int length)
  {
    if (synDictionary != null)
    {
      char synonym[] = synDictionary.get(textAsChar, bgn, length);
      if ((synonym != null) && (synonym.length > 0))
      {
        return synonym;
      }
    }
    return null;
  }

  /**
   * Collects tokens from the child branches depth-first, each child going to the list for its
   * depth, with leaf meaning the child has no children. onlyExactMatch restricts this to exact
   * branches, onlyFirstMatch to the first qualifying child at each level.
   */
  private void getTokens(List<List<CompoundToken>> tokens, CompoundItem item, boolean onlyExactMatch, boolean onlyFirstMatch, boolean takeNotFound)
  {
    if (item != null)
    {
      char[] textAsChar = termAtt.buffer();
      getTokens(tokens, item, textAsChar, 0, onlyExactMatch, onlyFirstMatch, takeNotFound);
    }
  }

  private void getTokens(List<List<CompoundToken>> tokens, CompoundItem item, char[] textAsChar, int depth, boolean onlyExactMatch, boolean onlyFirstMatch,
      boolean takeNotFound)
  {
    for (CompoundItem child = item.child; child != null; child = child.next)
    {
      if (!onlyExactMatch || child.exact)
      {
        addCompoundToken(tokens, child, textAsChar, depth, (child.child == null), takeNotFound);
        getTokens(tokens, child, textAsChar, depth + 1, onlyExactMatch, onlyFirstMatch, takeNotFound);
        if (onlyFirstMatch)
          break;
      }
    }
  }

  /**
   * Follows a single branch: at each level the eligible child with the smallest stemmSize, ties
   * going to the earlier child, which in the forward tree is the longer prefix. The starting limit
   * of 100 lets even a child at 99 be chosen.
   */
  private void getBestTokens(List<List<CompoundToken>> tokens, CompoundItem item, char[] textAsChar, int depth, boolean onlyExactMatch, boolean takeNotFound)
  {
    int bestStemmed = 100;
    CompoundItem bestChild = null;
    for (CompoundItem child = item.child; child != null; child = child.next)
    {
      if (!onlyExactMatch || child.exact)
      {
        if (child.stemmSize < bestStemmed)
        {
          bestStemmed = child.stemmSize;
          bestChild = child;
        }
      }
    }

    if (bestChild != null)
    {
      addCompoundToken(tokens, bestChild, textAsChar, depth, (bestChild.child == null), takeNotFound);
      getBestTokens(tokens, bestChild, textAsChar, depth + 1, onlyExactMatch, takeNotFound);
    }
  }

  /**
   * Collects the enabled backward branches. Because that tree starts at the word's end, depths are
   * counted down from the tree height, so low lists hold the parts nearest the word's start.
   */
  private void getTokensInverse(List<List<CompoundToken>> tokens, CompoundItem item)
  {
    if (item != null)
    {
      char[] textAsChar = termAtt.buffer();

      int depth = getTokenTreeDepth(item);
      getTokensInverseHelper(tokens, item, textAsChar, depth);

      // Leading empty lists, left when the deepest nodes yield no token, are dropped so that the
      // first list holds parts.
      while ((tokens.size() != 0) && (tokens.get(0).size() == 0))
      {
        tokens.remove(0);
      }
    }
  }

  private void getTokensInverseHelper(List<List<CompoundToken>> tokens, CompoundItem item, char[] textAsChar, int depth)
  {
    for (CompoundItem child = item.child; child != null; child = child.next)
    {
      if (!child.disabled)
      {
        // In the backward tree a child of Root is the word's final part, so it counts as the leaf.
        boolean leaf = (child.parent == null) || (child.parent.type == CompoundItem.Type.Root);
        addCompoundToken(tokens, child, textAsChar, depth - 1, leaf, false);
        getTokensInverseHelper(tokens, child, textAsChar, depth - 1);
      }
    }
  }

  /**
   * Height of the enabled part of the tree, counting the nodes below Root; disabled branches do
   * not count.
   */
  private int getTokenTreeDepth(CompoundItem item)
  {
    int maxDepth = 0;
    if (item.child != null)
    {
      for (CompoundItem child = item.child; child != null; child = child.next)
      {
        if (!child.disabled)
        {
          int depth = getTokenTreeDepth(child);
          if (depth > maxDepth)
            maxDepth = depth;
        }
      }
    }
    if (item.type != CompoundItem.Type.Root)
      maxDepth++;
    return maxDepth;
  }

  /**
   * Merges the backward lists into the forward ones depth by depth, first finding the shift bgn2
   * at which each backward list joins the forward list covering the same stretch of the word.
   * Tokens already present are merged, new ones appended, and their stemmedIndex values remapped
   * to the merged list.
   */
  private void mergeTokenList(List<List<CompoundToken>> tokens1, List<List<CompoundToken>> tokens2)
  {
    if (tokens2.isEmpty())
      return;
    // With no forward parts the backward lists start at index 1, behind an empty list 0.
    if (tokens1.isEmpty())
    {
      tokens1.add(new ArrayList<CompoundToken>());
      tokens1.addAll(tokens2);
      return;
    }

    // Starts by aligning the lists' ends: with 3 forward and 2 backward lists, the backward ones
    // begin at index 1.
    int bgn2 = tokens1.size() - tokens2.size();

    // With at least as many backward lists as forward ones, the shift is 1 only if the first
    // backward list starts no earlier than the smallest end in the first forward list.
    if (bgn2 < 1)
    {
      int minEnd1 = getMinEnd(tokens1.get(0));
      int maxBegin2 = getMaxBegin(tokens2.get(0));

      if (maxBegin2 < minEnd1)
        bgn2 = 0;
      else
        bgn2 = 1;
    }
    // Keeps shifting by one while the compared backward list does not start before the smallest
    // end of the last forward list; idx1 stays on that last forward list.
    for (int idx1 = tokens1.size() - 1, idx2 = idx1 - bgn2; idx2 >= 0; idx2--)
    {
      int minEnd1 = getMinEnd(tokens1.get(idx1));
      int maxBegin2 = getMaxBegin(tokens2.get(idx2));
      if (maxBegin2 < minEnd1)
        break;
      bgn2++;
    }

    for (int i = 0; i < tokens2.size(); i++)
    {
      int index1 = bgn2 + i;
      // Lists shifted past the end of the forward lists are appended.
      if (index1 >= tokens1.size())
        tokens1.add(new ArrayList<CompoundToken>());
      List<CompoundToken> list1 = tokens1.get(index1);
      List<CompoundToken> list2 = tokens2.get(i);
      int oldList1Size = list1.size();
      int[] newIdx = new int[list2.size()];
      int n = 0;

      for (CompoundToken t2 : list2)
      {
        // Tokens equal in start, length, leaf and stemmed text are kept once; newIdx records where
        // each backward token ended up.
        int idx = findInTokenList(t2, list1);
        if (idx == -1)
        {
          idx = list1.size();
          list1.add(t2);
        }
        newIdx[n++] = idx;
      }

      // Only appended tokens still carry backward-list indices, so only theirs are translated.
      for (int k = oldList1Size; k < list1.size(); k++)
      {
        CompoundToken t = list1.get(k);
        if (t.stemmedIndex != -1)
          t.stemmedIndex = newIdx[t.stemmedIndex];
      }
    }
  }

  /**
   * Largest start in the list, 0 when it is empty.
   */
  private int getMaxBegin(List<CompoundToken> tokenList)
  {
    int maxBegin = 0;
    for (CompoundToken token : tokenList)
    {
      if (token.bgn > maxBegin)
        maxBegin = token.bgn;
    }
    return maxBegin;
  }

  /**
   * Smallest end in the list; 10000 when it is empty, so an empty forward list counts as
   * overlapping and stops further shifting.
   */
  private int getMinEnd(List<CompoundToken> tokenList)
  {
    int minEnd = 10000;
    for (CompoundToken token : tokenList)
    {
      if (token.bgn + token.length < minEnd)
        minEnd = token.bgn + token.length;
    }

    return minEnd;
  }

  /**
   * Priority comes from the node's exact flag: parts that are off exact or longest-match paths are
   * low priority.
   */
  private void addCompoundToken(List<List<CompoundToken>> tokens, CompoundItem item, char[] textAsChar, int depth, boolean leaf, boolean takeNotFound)
  {
    addCompoundToken(tokens, item.type, textAsChar, item.bgn, item.length, depth, leaf, takeNotFound, !item.exact);
  }

  /**
   * Adds a Found part together with its stemmed forms or, when takeNotFound is set, an unmatched
   * remainder.
   */
  private void addCompoundToken(List<List<CompoundToken>> tokens, CompoundItem.Type type, char[] textAsChar, int bgn, int length, int depth, boolean leaf,
      boolean takeNotFound, boolean lowPrio)
  {
    if (type == CompoundItem.Type.Found)
    {
      // A Found leaf at depth 0 is a one-part split, and it adds no part token since the word
      // itself is already emitted.
      if ((depth != 0) || (!leaf))
      {
        int cIndex = addCompoundTokenHelper(tokens, textAsChar, bgn, length, depth, leaf, true, lowPrio);
        // Stemmed forms are added except for the last part of a prefix query; variants already
        // queued as stems of the whole word are skipped.
        if (!isPrefixQuery || !leaf)
        {
          char[] stemmed = stemText(textAsChar, bgn, length);
          if ((stemmed != null) && (stemmed.length > 0))
          {
            CharsRef stemmedWord = new CharsRef();
            while (nextSubWord(stemmed, '\t', stemmedWord))
            {
              if ((stemmedText != null) && containsIgnoreCase(stemmedText, stemmedWord))
                continue;
              int stemmedIndex = addStemmedCompoundTokenHelper(tokens, stemmedWord, bgn, depth, leaf, lowPrio);
              // Only the first tab-separated stem, which starts at offset 0 of the stem array, is
              // linked to the part through stemmedIndex.
              if (stemmedWord.offset == 0)
                setStemmedIndex(tokens, depth, cIndex, stemmedIndex);
            }
          }
        }
      }
    }
    else if (takeNotFound && (type == CompoundItem.Type.NotFound))
    {
      
      // An unmatched remainder goes in as a token that is neither exact nor stemmed.
      addCompoundTokenHelper(tokens, textAsChar, bgn, length, depth, leaf, false, lowPrio);
    }
  }

  /**
   * Finds a token at tokenBgn with the given length: an unstemmed one matches by position alone, a
   * stemmed one also by its text ignoring case. A stem as long as the part it came from therefore
   * resolves to that part's own token.
   */
  private int findInTokenList(char[] textAsChar, int startPos, int length, int tokenBgn, List<CompoundToken> tokenList)
  {
    for (int i = 0; i < tokenList.size(); i++)
    {
      CompoundToken token = tokenList.get(i);
      if (token.length == length && token.bgn == tokenBgn)
      {
        if (token.stemmed == null)
        {
          return i;
        }
        else if (equalsIgnoreCase(textAsChar, startPos, length, token.stemmed, 0, token.stemmed.length))
        {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Equality used when merging: same start, length and leaf, and either both unstemmed or both
   * stemmed with text equal ignoring case.
   */
  private int findInTokenList(CompoundToken token, List<CompoundToken> tokenList)
  {
    for (int i = 0; i < tokenList.size(); i++)
    {
      CompoundToken t = tokenList.get(i);
      if (token.bgn == t.bgn && token.length == t.length && token.leaf == t.leaf)
      {
        if (token.stemmed == null)
        {
          if (t.stemmed == null)
            return i;
        }
        else
        {
          if (t.stemmed != null)
            if (equalsIgnoreCase(token.stemmed, 0, token.stemmed.length, t.stemmed, 0, t.stemmed.length))
              return i;
        }
      }
    }
    return -1;
  }

  /**
   * Pads the outer list with empty lists until it has depth entries.
   */
  private void resizeTokenList(List<List<CompoundToken>> tokens, int depth)
  {
    while (tokens.size() < depth)
      tokens.add(new ArrayList<CompoundToken>());
  }

  /**
   * Adds a substring token to the list for depth and returns its index there. A repeat at the same
   * start and length is merged: it is exact if either entry is exact, and high priority if either
   * is.
   */
  private int addCompoundTokenHelper(List<List<CompoundToken>> tokens, char[] textAsChar, int bgn, int length, int depth, boolean leaf, boolean exactToken,
      boolean lowPrio)
  {
    int index;
    // Padding to depth entries and then appending places the new list exactly at index depth.
    if (tokens.size() <= depth)
    {
      resizeTokenList(tokens, depth);

      List<CompoundToken> tlist = new ArrayList<CompoundToken>();
      index = tlist.size();
      tlist.add(new CompoundToken(bgn, length, leaf, exactToken, lowPrio));
      tokens.add(tlist);
    }
    else
    {
      List<CompoundToken> tlist = tokens.get(depth);
      index = findInTokenList(textAsChar, bgn, length, bgn, tlist);
      if (index == -1)
      {
        index = tlist.size();
        tlist.add(new CompoundToken(bgn, length, leaf, exactToken, lowPrio));
      }
      else
      {
        if (exactToken)
          tlist.get(index).exactToken = true;
        if (!lowPrio)
          tlist.get(index).lowPrioToken = false;
      }
    }
    return index;
  }

  /**
   * Works like addCompoundTokenHelper for a stemmed form, but a repeat only upgrades priority.
   */
  private int addStemmedCompoundTokenHelper(List<List<CompoundToken>> tokens, CharsRef stemmedWord, int bgn, int depth, boolean leaf, boolean lowPrio)
  {
    int index;
    if (tokens.size() <= depth)
    {
      resizeTokenList(tokens, depth);
      List<CompoundToken> tlist = new ArrayList<CompoundToken>();
      index = tlist.size();
      tlist.add(new CompoundToken(toCharArray(stemmedWord), bgn, leaf, lowPrio));
      tokens.add(tlist);
    }
    else
    {
      List<CompoundToken> tlist = tokens.get(depth);
      index = findInTokenList(stemmedWord.chars, stemmedWord.offset, stemmedWord.length, bgn, tlist);
      if (index == -1)
      {
        index = tlist.size();
        tlist.add(new CompoundToken(toCharArray(stemmedWord), bgn, leaf, lowPrio));
      }
      else
      {
        if (!lowPrio)
          tlist.get(index).lowPrioToken = false;
      }
    }
    return index;
  }

  /**
   * Links the part at index to its stemmed token in the same depth list.
   */
  private void setStemmedIndex(List<List<CompoundToken>> tokens, int depth, int index, int stemmedIndex)
  {
    List<CompoundToken> tlist = tokens.get(depth);
    tlist.get(index).stemmedIndex = stemmedIndex;
  }

  /**
   * Adds a Found child for every dictionary word starting at start, shortest first, and recurses
   * after each one; a part that cannot be continued gets a NotFound child for the rest. Returns
   * whether any word starts there; an empty term yields no children.
   */
  private static boolean searchFromBegin(char[] textAsChar, int textLength, int start, CharArrayMap<char[]> dictionary, CompoundItem parent)
  {
    boolean found = false;
    for (int i = start + 1; i <= textLength; i++)
    {
      int partLength = i - start;
      if (dictionary.containsKey(textAsChar, start, partLength))
      {
        found = true;
        CompoundItem child = new CompoundItem(CompoundItem.Type.Found, start, partLength);
        parent.addChild(child);

        if (i < textLength)
        {
          if (!searchFromBegin(textAsChar, textLength, i, dictionary, child))
            child.addChild(new CompoundItem(CompoundItem.Type.NotFound, i, textLength - i));
        }
      }
    }
    return found;
  }

  /**
   * Mirrors searchFromBegin from the end: each dictionary word ending at end becomes a child, and
   * a part that cannot be continued gets a NotFound child covering the text before it.
   */
  private static boolean searchFromEnd(char[] textAsChar, int bgn, int end, CharArrayMap<char[]> dictionary, CompoundItem parent)
  {
    boolean found = false;
    for (int start = end - 1; start >= bgn; start--)
    {
      int partLength = end - start;
      if (dictionary.containsKey(textAsChar, start, partLength))
      {
        found = true;
        CompoundItem child = new CompoundItem(CompoundItem.Type.Found, start, partLength);
        parent.addChild(child);

        if (start > 0)
        {
          if (!searchFromEnd(textAsChar, bgn, start, dictionary, child))
            child.addChild(new CompoundItem(CompoundItem.Type.NotFound, bgn, start - bgn));
        }
      }
    }
    return found;
  }

  /**
   * Sorts each depth list with CompoundTokenOffsetSort and gives each token the largest start seen
   * so far, carried across depths, so that emitted start offsets never decrease. E.g. starts 0 and
   * 4 at depth 0 followed by 2 at depth 1 give offsets 0, 4 and 4.
   */
  private void fixTokenOffset()
  {
    int offset = 0;
    for (List<CompoundToken> subTokens : ctokens)
    {
      subTokens.sort(new CompoundTokenOffsetSort());
      for (CompoundToken token : subTokens)
      {
        if (token.bgn > offset)
          offset = token.bgn;
        token.offset = offset;
      }
    }
  }

  /**
   * Within each depth list, keeps only the longest exact part among those linked to the same
   * stemmed token, preferring high-priority parts; exact parts with no link become DupExact and
   * are emitted twice. E.g. exact high-priority parts of lengths 5 and 6 at one start, both linked
   * to the length-5 entry, give maxlen 6: the length-5 entry stops being exact and the length-6
   * part stays.
   */
  private void cleanupExactTokens()
  {
    for (List<CompoundToken> subTokens : ctokens)
    {
      // find the max length of high prio compound words
      for (int i = 0; i < subTokens.size(); i++)
      {
        CompoundToken token = subTokens.get(i);
        if (token.exactToken && !token.lowPrioToken)
        {
          int idx = token.stemmedIndex;
          if (idx != -1)
          {
            CompoundToken stemmedToken = subTokens.get(idx);
            if (token.length > stemmedToken.maxlen)
            {
              stemmedToken.maxlen = token.length;
              stemmedToken.maxlenHighPrio = true;
            }
          }
        }
      }

      // find the max length of low prio compound words
      for (int i = 0; i < subTokens.size(); i++)
      {
        CompoundToken token = subTokens.get(i);
        if (token.exactToken && token.lowPrioToken)
        {
          int idx = token.stemmedIndex;
          if (idx != -1)
          {
            CompoundToken stemmedToken = subTokens.get(idx);
            if (!stemmedToken.maxlenHighPrio && token.length > stemmedToken.maxlen)
              stemmedToken.maxlen = token.length;
          }
        }
      }

      // mark all double tokens for removal
      for (int i = 0; i < subTokens.size(); i++)
      {
        CompoundToken token = subTokens.get(i);
        if (token.exactToken)
        {
          int idx = token.stemmedIndex;
          if (idx != -1)
          {
            CompoundToken stemmedToken = subTokens.get(idx);
            if (token.length != stemmedToken.maxlen)
            {
              // A token that is its own stemmed link stays, since removing it would drop the stem
              // too; it only stops being exact.
              if (idx == i)
                token.exactToken = false;
              else
                token.dupState = CompoundToken.DuplicateState.DupRemove;
            }
          }
          else
            token.dupState = CompoundToken.DuplicateState.DupExact;
        }
      }

      // remove all double tokens
      for (int i = subTokens.size() - 1; i >= 0; i--)
      {
        // Removal runs from the end so that the indices of entries not yet checked stay valid.
        CompoundToken token = subTokens.get(i);
        if (token.dupState == CompoundToken.DuplicateState.DupRemove)
          subTokens.remove(i);
      }
    }
  }

}
