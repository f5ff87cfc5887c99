/*
 * Base for the boost handlers that weight a matched term by its position in the field and by the
 * priority flags in the first payload byte of its posting. Subclasses supply the per-position
 * factor, a text explanation of it, a default factor and whether positions are needed. The static
 * helpers here decode positions and payload flags for them.
 */
package de.rennevio.catalogsearch.lucene.queryparser.boost;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.util.BytesRef;

public abstract class PSolBoost implements Cloneable {
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    public abstract float computeBoost(int position, PostingsEnum posting);
    public abstract String explainBoost(int position, PostingsEnum posting);
    public abstract float defaultBoost();
    public abstract boolean needPositions();

  // Positionen müssen immer mit dem Exact-Analyzer analysiert worden sein
  public static boolean isOnExactMatchPosition(int position) {
    // Positions repeat every FIELD_MAX_POS, so only the offset inside one block counts. Below
    // COMPOUND_START_POS every offset is exact; at or above it, only offsets divisible by
    // NEXT_WORD_INCREMENT are.
    int pos = position % FieldDefinitions.FIELD_MAX_POS;
    if (pos < FieldDefinitions.COMPOUND_START_POS) {
      return true;
    }
    return (pos % FieldDefinitions.NEXT_WORD_INCREMENT) == 0;
  }

  // the first payload byte holds the token priority flags
  public static byte getTokenPriority(PostingsEnum posting) {
      try {
          BytesRef payLoad = posting.getPayload();
          // A missing or empty payload, or an I/O error, yields 0, meaning no flag bits are set.
          if (payLoad != null && payLoad.length > 0) {
              return payLoad.bytes[payLoad.offset];
          } else {
              return 0;
          }
      } catch (IOException e) {
          return 0;
      }
  }

  public static boolean isStemmedPriority(byte prio) {
    return (prio & FieldDefinitions.PAYLOAD_STEMMED) == FieldDefinitions.PAYLOAD_STEMMED;
  }

  public static boolean isLowTokenPriority(byte prio) {
    return (prio & FieldDefinitions.PAYLOAD_LOWPRIO) == FieldDefinitions.PAYLOAD_LOWPRIO;
  }



  public static boolean isStemmedToken(PostingsEnum posting) {
    byte b =   getTokenPriority(posting);
    return isStemmedPriority(b);
  }


}
