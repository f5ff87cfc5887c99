package de.rennevio.catalogsearch.lucene.queryparser.boost;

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
    int pos = position % 100000;
    if (pos < 10000) {
      return true;
    }
    return (pos % 100) == 0;
  }

  // the first payload byte holds the token priority flags
  public static byte getTokenPriority(PostingsEnum posting) {
      try {
          BytesRef payLoad = posting.getPayload();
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
    return (prio & 0x01) == 1;
  }

  public static boolean isLowTokenPriority(byte prio) {
    return (prio & 0x10) == 16;
  }



  public static boolean isStemmedToken(PostingsEnum posting) {
    byte b =   getTokenPriority(posting);
    return isStemmedPriority(b);
  }


}
