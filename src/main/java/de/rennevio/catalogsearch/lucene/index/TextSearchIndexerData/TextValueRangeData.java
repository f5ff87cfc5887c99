/*
 * Holds one FlatBuffers table whose slot-0 field is a vector of strings, read by index or through
 * a StringVector and built with a FlatBufferBuilder. Writers create every string, then the vector
 * from their offsets, then the table. valueLength reports 0 when the vector was never written, so
 * a loop bounded by it runs zero times when the field is absent.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.StringVector;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class TextValueRangeData extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static TextValueRangeData getRootAsTextValueRangeData(ByteBuffer _bb) { return getRootAsTextValueRangeData(_bb, new TextValueRangeData()); }
  public static TextValueRangeData getRootAsTextValueRangeData(ByteBuffer _bb, TextValueRangeData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public TextValueRangeData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * The 4-byte entry of element j, at vector start plus j*4, holds a relative offset to a
   * length-prefixed UTF-8 string, which is decoded into a new String on each call.
   */
  public String value(int j) { int o = __offset(4); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int valueLength() { int o = __offset(4); return o != 0 ? __vector_len(o) : 0; }
  public StringVector valueVector() { return valueVector(new StringVector()); }
  public StringVector valueVector(StringVector obj) { int o = __offset(4); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }

  public static int createTextValueRangeData(FlatBufferBuilder builder,
      int valueOffset) {
    builder.startTable(1);
    TextValueRangeData.addValue(builder, valueOffset);
    return TextValueRangeData.endTextValueRangeData(builder);
  }

  public static void startTextValueRangeData(FlatBufferBuilder builder) { builder.startTable(1); }
  public static void addValue(FlatBufferBuilder builder, int valueOffset) { builder.addOffset(0, valueOffset, 0); }
  /**
   * Offsets go in from the last index down because the builder fills its buffer from the end,
   * which leaves data[0] first when read.
   */
  public static int createValueVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  /**
   * After this call the caller must add exactly numElems offsets in reverse order and finish with
   * builder.endVector(), passing its result to addValue.
   */
  public static void startValueVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static int endTextValueRangeData(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public TextValueRangeData get(int j) { return get(new TextValueRangeData(), j); }
    public TextValueRangeData get(TextValueRangeData obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
