/*
 * Reads and writes a FlatBuffers table with three fields: a near word and a source word as
 * strings, and an int count. Readers view a little-endian ByteBuffer in place through the Table
 * base. Writers add the fields to a FlatBufferBuilder between startTable and endTable, and the
 * Vector class reads these tables out of a vector of offsets.
 */
package de.rennevio.catalogsearch.lucene.related.RelatedIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class CreateRelatedWordData extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static CreateRelatedWordData getRootAsCreateRelatedWordData(ByteBuffer _bb) { return getRootAsCreateRelatedWordData(_bb, new CreateRelatedWordData()); }
  /**
   * Sets the buffer's order to little-endian; the int at the buffer's position is the root table's
   * offset relative to that position.
   */
  public static CreateRelatedWordData getRootAsCreateRelatedWordData(ByteBuffer _bb, CreateRelatedWordData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public CreateRelatedWordData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Slot offsets 4, 6 and 8 are the vtable entries of fields 0, 1 and 2. __offset returns 0 for an
   * absent field, which gives null here and 0 for count.
   */
  public String nearWord() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer nearWordAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer nearWordInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public String srcWord() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer srcWordAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer srcWordInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  public int count() { int o = __offset(8); return o != 0 ? bb.getInt(o + bb_pos) : 0; }

  /**
   * Both string offsets must come from the same builder before this call, since nested objects
   * cannot be built while a table is open.
   */
  public static int createCreateRelatedWordData(FlatBufferBuilder builder,
      int nearWordOffset,
      int srcWordOffset,
      int count) {
    builder.startTable(3);
    CreateRelatedWordData.addCount(builder, count);
    CreateRelatedWordData.addSrcWord(builder, srcWordOffset);
    CreateRelatedWordData.addNearWord(builder, nearWordOffset);
    return CreateRelatedWordData.endCreateRelatedWordData(builder);
  }

  public static void startCreateRelatedWordData(FlatBufferBuilder builder) { builder.startTable(3); }
  public static void addNearWord(FlatBufferBuilder builder, int nearWordOffset) { builder.addOffset(0, nearWordOffset, 0); }
  public static void addSrcWord(FlatBufferBuilder builder, int srcWordOffset) { builder.addOffset(1, srcWordOffset, 0); }
  /**
   * A count of 0 equals the default and is left out unless the builder forces defaults; count()
   * then reads it back as 0.
   */
  public static void addCount(FlatBufferBuilder builder, int count) { builder.addInt(2, count, 0); }
  public static int endCreateRelatedWordData(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public CreateRelatedWordData get(int j) { return get(new CreateRelatedWordData(), j); }
    public CreateRelatedWordData get(CreateRelatedWordData obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
