/*
 * Reads and writes a FlatBuffers table holding two optional strings, first at vtable offset 4 and
 * second at offset 6, in a little-endian ByteBuffer. getRootAsFacetDataItem or Vector.get places a
 * view over the buffer, and the accessors decode from it on each call. To write, create both
 * strings on the builder first and pass their offsets to createFacetDataItem or to the start, add
 * and end methods.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class FacetDataItem extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static FacetDataItem getRootAsFacetDataItem(ByteBuffer _bb) { return getRootAsFacetDataItem(_bb, new FacetDataItem()); }
  public static FacetDataItem getRootAsFacetDataItem(ByteBuffer _bb, FacetDataItem obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public FacetDataItem __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public String first() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  /**
   * Returns the UTF-8 bytes of first as a view over the same buffer storage, or null when the
   * field is absent.
   */
  public ByteBuffer firstAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer firstInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public String second() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer secondAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer secondInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }

  public static int createFacetDataItem(FlatBufferBuilder builder,
      int firstOffset,
      int secondOffset) {
    // Fields are added in reverse slot order; an offset of 0 equals the default and is skipped,
    // which leaves that field absent.
    builder.startTable(2);
    FacetDataItem.addSecond(builder, secondOffset);
    FacetDataItem.addFirst(builder, firstOffset);
    return FacetDataItem.endFacetDataItem(builder);
  }

  public static void startFacetDataItem(FlatBufferBuilder builder) { builder.startTable(2); }
  public static void addFirst(FlatBufferBuilder builder, int firstOffset) { builder.addOffset(0, firstOffset, 0); }
  public static void addSecond(FlatBufferBuilder builder, int secondOffset) { builder.addOffset(1, secondOffset, 0); }
  public static int endFacetDataItem(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public FacetDataItem get(int j) { return get(new FacetDataItem(), j); }
    public FacetDataItem get(FacetDataItem obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
