/*
 * Turns a Lucene query tree, or a parsed query item tree, into highlighting nodes and hands each
 * node to a receiver. Two overloads share the work: one for Lucene queries and one for parsed
 * items. A branch that wraps a PSol query item leads back into the query overload. Branch order
 * matters, because the first matching instanceof test decides the node type. Boost and wrapper
 * types add no node. Their inner query is decomposed with the same parent, so the tree holds only
 * nodes that highlight something.
 */
package de.rennevio.catalogsearch.lucene.highlighting;

import de.rennevio.catalogsearch.lucene.queryparser.QueryWrapper;
import de.rennevio.catalogsearch.lucene.queryparser.TraceQuery;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQuery;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItem;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemAutomaton;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemBoost;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemDoc;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemExact;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemOr;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemPhrase;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemTerm;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemTermList;
import de.rennevio.catalogsearch.lucene.queryparser.psolquery.PSolQueryItemWrapper;
import de.rennevio.catalogsearch.lucene.search.CatalogBoostQuery;
import de.rennevio.catalogsearch.lucene.search.ValueRangeQuery;

import org.apache.commons.lang3.NotImplementedException;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.DocValuesFieldExistsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

/**
 * Decomposes queries and query items into highlighting nodes and transmits them to the receiver.
 * Wrapping queries are unwrapped; unsupported types throw a {@link NotImplementedException}.
 */
public final class QueryDecomposerFactory {

  /**
   * Maps the runtime query type to a node that is built with the given parent and then transmits
   * itself. For example, BoostQuery(TermQuery) yields one TermHighlightingNode that hangs directly
   * under parent. Any type without a branch throws NotImplementedException, so a new query class
   * needs a branch here before it can be highlighted.
   */
  public static void decompose(
      Query query, IHighlightingInfoReceiver receiver, HighlightingNode parent) {
    if (query instanceof BooleanQuery bq) {
      new BooleanHighlightingNode(bq, parent).transmitNodes(receiver);
    } else if (query instanceof PSolQuery pq) {
      new PSolHighlightingNode(pq, parent).transmitNodes(receiver);
    } else if (query instanceof ValueRangeQuery vq) {
      new ValueRangeHighlightingNode(vq, parent).transmitNodes(receiver);
    } else if (query instanceof TermQuery tq) {
      new TermHighlightingNode(tq, parent).transmitNodes(receiver);
    } else if (query instanceof BoostQuery boostQuery) {
      // The boost value plays no part in highlighting, so only the inner query is kept, and it
      // keeps the same parent.
      decompose(boostQuery.getQuery(), receiver, parent);
    } else if (query instanceof CatalogBoostQuery cbq) {
      decompose(cbq.getQuery(), receiver, parent);
    } else if (query instanceof QueryWrapper qw) {
      decompose(qw.getQuery(), receiver, parent);
    } else if (query instanceof TraceQuery traceQuery) {
      decompose(traceQuery.getQuery(), receiver, parent);
    } else if (query instanceof DocValuesFieldExistsQuery dvq) {
      new DocValuesFieldExistsHighlightingNode(dvq, parent).transmitNodes(receiver);
    } else {
      throw new NotImplementedException();
    }
  }

  /**
   * Dispatches parsed query items in the same way. A PSolQueryItemWrapper hands its Lucene query
   * back to the overload above, so nested queries inside items follow the same rules.
   */
  public static void decompose(
      PSolQueryItem queryItem, IHighlightingInfoReceiver receiver, HighlightingNode parent) {
    if (queryItem instanceof PSolQueryItemBoost bItem) {
      decompose(bItem.getChildItem(), receiver, parent);
    } else if (queryItem instanceof PSolQueryItemWrapper itemWrapper) {
      decompose(itemWrapper.getQuery(), receiver, parent);
    } else if (queryItem instanceof PSolQueryItemAutomaton item) {
      new AutomatonHighlightingNode(item, parent).transmitNodes(receiver);
    } else if (queryItem instanceof PSolQueryItemDoc docItem) {
      new ItemDocHighlightingNode(docItem, parent).transmitNodes(receiver);
    } else if (queryItem instanceof PSolQueryItemExact exactItem) {
      new ExactHighlightingNode(exactItem, parent).transmitNodes(receiver);
    } else if (queryItem instanceof PSolQueryItemOr orItem) {
      new OrHighlightingNode(orItem, parent).transmitNodes(receiver);
    } else if (queryItem instanceof PSolQueryItemPhrase itemPhrase) {
      // A strict phrase goes to StrictHighlightingNode, which highlights a fragment only when
      // every term of the phrase is found in its token stream. Other phrases use
      // PhraseHighlightingNode.
      if (itemPhrase.isStrict()) {
        new StrictHighlightingNode(itemPhrase, parent).transmitNodes(receiver);
      } else {
        new PhraseHighlightingNode(itemPhrase, parent).transmitNodes(receiver);
      }
    } else if (queryItem instanceof PSolQueryItemTerm itemTerm) {
      new TermItemHighlightingNode(itemTerm, parent).transmitNodes(receiver);
    } else if (queryItem instanceof PSolQueryItemTermList itemTermList) {
      new TermItemListHighlightingNode(itemTermList, parent).transmitNodes(receiver);
    } else {
      // The item type has no highlighting node, so decomposition fails instead of dropping the
      // item without notice.
      throw new NotImplementedException();
    }
  }
}
