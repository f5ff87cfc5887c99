/*
 * Reads and writes a FlatBuffers table describing one indexed document: five optional strings
 * (column name, document name, relative base path, relative document path, language) plus an
 * optional vector of 32-bit line ids. Field k sits at vtable offset 4 + 2k, and the accessors
 * decode it from the shared little-endian buffer on each call. When a field is absent, the string
 * accessors return null and the line-id accessors return 0 or null. To write, create every string
 * and the line-id vector on the builder first, then pass their offsets to createDocumentData or to
 * startDocumentData, the add methods and endDocumentData.
 */
package de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData;

import com.google.flatbuffers.BaseVector;
import com.google.flatbuffers.Constants;
import com.google.flatbuffers.FlatBufferBuilder;
import com.google.flatbuffers.IntVector;
import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings("unused")
public final class DocumentData extends Table {
  public static void ValidateVersion() { Constants.FLATBUFFERS_1_12_0(); }
  public static DocumentData getRootAsDocumentData(ByteBuffer _bb) { return getRootAsDocumentData(_bb, new DocumentData()); }
  public static DocumentData getRootAsDocumentData(ByteBuffer _bb, DocumentData obj) { _bb.order(ByteOrder.LITTLE_ENDIAN); return (obj.__assign(_bb.getInt(_bb.position()) + _bb.position(), _bb)); }
  public void __init(int _i, ByteBuffer _bb) { __reset(_i, _bb); }
  public DocumentData __assign(int _i, ByteBuffer _bb) { __init(_i, _bb); return this; }

  public String columnName() { int o = __offset(4); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer columnNameAsByteBuffer() { return __vector_as_bytebuffer(4, 1); }
  public ByteBuffer columnNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 4, 1); }
  public String documentName() { int o = __offset(6); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer documentNameAsByteBuffer() { return __vector_as_bytebuffer(6, 1); }
  public ByteBuffer documentNameInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 6, 1); }
  public String relBasePath() { int o = __offset(8); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer relBasePathAsByteBuffer() { return __vector_as_bytebuffer(8, 1); }
  public ByteBuffer relBasePathInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 8, 1); }
  public String documentRelPath() { int o = __offset(10); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer documentRelPathAsByteBuffer() { return __vector_as_bytebuffer(10, 1); }
  public ByteBuffer documentRelPathInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 10, 1); }
  public String language() { int o = __offset(12); return o != 0 ? __string(o + bb_pos) : null; }
  public ByteBuffer languageAsByteBuffer() { return __vector_as_bytebuffer(12, 1); }
  public ByteBuffer languageInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 12, 1); }
  /**
   * Reads element j at the vector start plus j * 4 without checking j, so callers keep 0 <= j <
   * lineIdListLength(); for j = 2 it reads bytes 8 to 11 past the first element.
   */
  public int lineIdList(int j) { int o = __offset(14); return o != 0 ? bb.getInt(__vector(o) + j * 4) : 0; }
  public int lineIdListLength() { int o = __offset(14); return o != 0 ? __vector_len(o) : 0; }
  public IntVector lineIdListVector() { return lineIdListVector(new IntVector()); }
  /**
   * Passing a reused IntVector avoids an allocation per call; the result is null when the list is
   * absent.
   */
  public IntVector lineIdListVector(IntVector obj) { int o = __offset(14); return o != 0 ? obj.__assign(__vector(o), bb) : null; }
  public ByteBuffer lineIdListAsByteBuffer() { return __vector_as_bytebuffer(14, 4); }
  public ByteBuffer lineIdListInByteBuffer(ByteBuffer _bb) { return __vector_in_bytebuffer(_bb, 14, 4); }

  public static int createDocumentData(FlatBufferBuilder builder,
      int columnNameOffset,
      int documentNameOffset,
      int relBasePathOffset,
      int documentRelPathOffset,
      int languageOffset,
      int lineIdListOffset) {
    // Every child offset must already exist at this point, because the builder does not allow a
    // string or vector to be created while a table is open.
    builder.startTable(6);
    DocumentData.addLineIdList(builder, lineIdListOffset);
    DocumentData.addLanguage(builder, languageOffset);
    DocumentData.addDocumentRelPath(builder, documentRelPathOffset);
    DocumentData.addRelBasePath(builder, relBasePathOffset);
    DocumentData.addDocumentName(builder, documentNameOffset);
    DocumentData.addColumnName(builder, columnNameOffset);
    return DocumentData.endDocumentData(builder);
  }

  public static void startDocumentData(FlatBufferBuilder builder) { builder.startTable(6); }
  public static void addColumnName(FlatBufferBuilder builder, int columnNameOffset) { builder.addOffset(0, columnNameOffset, 0); }
  public static void addDocumentName(FlatBufferBuilder builder, int documentNameOffset) { builder.addOffset(1, documentNameOffset, 0); }
  public static void addRelBasePath(FlatBufferBuilder builder, int relBasePathOffset) { builder.addOffset(2, relBasePathOffset, 0); }
  public static void addDocumentRelPath(FlatBufferBuilder builder, int documentRelPathOffset) { builder.addOffset(3, documentRelPathOffset, 0); }
  public static void addLanguage(FlatBufferBuilder builder, int languageOffset) { builder.addOffset(4, languageOffset, 0); }
  public static void addLineIdList(FlatBufferBuilder builder, int lineIdListOffset) { builder.addOffset(5, lineIdListOffset, 0); }
  /**
   * Adds the ints from last to first because the builder fills its buffer from the end backwards,
   * so the vector reads back in array order; an empty array still yields a valid zero-length
   * vector.
   */
  public static int createLineIdListVector(FlatBufferBuilder builder, int[] data) { builder.startVector(4, data.length, 4); for (int i = data.length - 1; i >= 0; i--) builder.addInt(data[i]); return builder.endVector(); }
  /**
   * After this call the caller must add exactly numElems ints, last element first, and then call
   * builder.endVector() to get the offset for addLineIdList.
   */
  public static void startLineIdListVector(FlatBufferBuilder builder, int numElems) { builder.startVector(4, numElems, 4); }
  public static int endDocumentData(FlatBufferBuilder builder) {
    int o = builder.endTable();
    return o;
  }

  public static final class Vector extends BaseVector {
    public Vector __assign(int _vector, int _element_size, ByteBuffer _bb) { __reset(_vector, _element_size, _bb); return this; }

    public DocumentData get(int j) { return get(new DocumentData(), j); }
    /**
     * Each element stores a relative offset, which __indirect follows to reach the table; passing
     * obj lets one instance be reused across a loop.
     */
    public DocumentData get(DocumentData obj, int j) {  return obj.__assign(__indirect(__element(j), bb), bb); }
  }
}
