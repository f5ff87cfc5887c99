/*
 * Reads and writes a FlatBuffers table with two fields, a language string and a vector of word
 * strings, which carries the words sent to a spell index generator. Reading starts at
 * getRootAsSpellIndexerRequestData, which sets little-endian order and follows the root offset
 * stored at the buffer's position. Writing builds the strings and the words vector first and then
 * the table, either with one createSpellIndexerRequestData call or with start, add and end in
 * turn.
 */
package de.rennevio.catalogsearch.lucene.spell.SpellIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.StringVector;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class SpellIndexerRequestData extends Table {
  /**
   * Its only work is calling a Constants method, so the class fails to link against a FlatBuffers
   * runtime that lacks that method.
   */
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static SpellIndexerRequestData getRootAsSpellIndexerRequestData(ByteBuffer _bb) { return getRootAsSpellIndexerRequestData(_bb, new SpellIndexerRequestData()); }
  public static SpellIndexerRequestData getRootAsSpellIndexerRequestData(ByteBuffer _bb, SpellIndexerRequestData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public SpellIndexerRequestData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  /**
   * Vtable slot 4 is field 0 and slot 6 is field 1; an absent field gives offset 0, so language()
   * returns null and wordsLength() returns 0.
   */
  public String language() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer languageAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer languageInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  /**
   * Each vector element is a 4-byte offset to a string, hence j * 4.
   */
  public String words(int j) { int o = __offset(6); return o != 0 ? __string(__vector(o) + j * 4) : null; }
  public int wordsLength() { int o = __offset(6); return o != 0 ? __vector_len(o) : 0; }
  public StringVector wordsVector() { return wordsVector(new StringVector()); }
  public StringVector wordsVector(StringVector obj) { int o = __offset(6); return o != 0 ? obj.__assign(__vector(o), 4, bb) : null; }

  public static int createSpellIndexerRequestData(FlatBufferBuilder builder,
      int languageOffset,
      int wordsOffset) {
    // Both offsets must point to objects already finished in this builder, because nothing else
    // may be built while a table is open; the order of the two adds does not change their slots.
    builder.startTable(2);
    SpellIndexerRequestData.addWords(builder, wordsOffset);
    SpellIndexerRequestData.addLanguage(builder, languageOffset);
    return SpellIndexerRequestData.endSpellIndexerRequestData(builder);
  }

  public static void startSpellIndexerRequestData(FlatBufferBuilder builder) { builder.startTable(2); }
  public static void addLanguage(FlatBufferBuilder builder, int languageOffset) { builder.addOffset(0, languageOffset, 0); }
  public static void addWords(FlatBufferBuilder builder, int wordsOffset) { builder.addOffset(1, wordsOffset, 0); }
  /**
   * Offsets are added from last to first because the builder writes back to front, so data[0] ends
   * up as element 0.
   */
  public static int createWordsVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addOffset(data[i]); return builder.endVector(); }
  public static void startWordsVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static int endSpellIndexerRequestData(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public SpellIndexerRequestData get(int j) { return get(new SpellIndexerRequestData(), j); }
    public SpellIndexerRequestData get(SpellIndexerRequestData obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
