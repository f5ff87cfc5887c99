/*
 * Reads and writes a little-endian binary format. Each instance is either a reader over a byte
 * slice or a writer to an OutputStream, and the field for the other role stays null, so mixing
 * roles fails with a NullPointerException. Fixed ints, 7-bit varints, 8-byte doubles, one-byte
 * booleans and UTF-16LE strings are supported; strings carry an int length prefix (-1 for null) or
 * a varint prefix (0 for null or empty). Collections start with a fixed int count. A reader must
 * call the read methods in exactly the order the writer used.
 */
package de.rennevio.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.util.BytesRef;

public class PDataStream {
    /**
     * Writes primitives least significant byte first, which matches the reader's ByteBuffer order.
     * All writes share one 8-byte scratch buffer, so concurrent writes through one instance would
     * corrupt each other.
     */
    private static class LeOutputStream {
        private final OutputStream out;
        private final byte[] buffer;

        public LeOutputStream(OutputStream stream) {
            out = stream;
            buffer = new byte[8];
        }

        /**
         * Example: 0x01020304 is written as the bytes 04 03 02 01.
         */
        public void writeInt(int v) throws IOException {
            buffer[0] = (byte) (v & 0xFF);
            buffer[1] = (byte) ((v >>> 8) & 0xFF);
            buffer[2] = (byte) ((v >>> 16) & 0xFF);
            buffer[3] = (byte) ((v >>> 24) & 0xFF);
            out.write(buffer, 0, 4);
        }

        /**
         * Emits the low 7 bits first and sets 0x80 on every byte except the last. Example: 300
         * gives (300 & 0x7F) | 0x80 = 0xAC, then i becomes 2, giving the bytes AC 02. The unsigned
         * shift ends the loop for negative values after five bytes, which still fits the 8-byte
         * buffer.
         */
        public void writeVInt(int i) throws IOException {
            int index = 0;
            while ((i & ~0x7F) != 0) {
                buffer[index++] = (byte)((i & 0x7F) | 0x80);
                i >>>= 7;
            }
            buffer[index] = (byte)i;
            out.write(buffer, 0, index + 1);
        }

        /**
         * Fills the whole scratch buffer, so the plain write(buffer) sends exactly 8 bytes.
         */
        public void writeLong(long v) throws IOException {
            buffer[0] = (byte)(v);
            buffer[1] = (byte)(v >>> 8);
            buffer[2] = (byte)(v >>> 16);
            buffer[3] = (byte)(v >>> 24);
            buffer[4] = (byte)(v >>> 32);
            buffer[5] = (byte)(v >>> 40);
            buffer[6] = (byte)(v >>> 48);
            buffer[7] = (byte)(v >>> 56);
            out.write(buffer);
        }

        public void writeDouble(double v) throws IOException {
            writeLong(Double.doubleToLongBits(v));
        }

        public void writeBoolean(boolean v) throws IOException {
            out.write(v ? 1 : 0);
        }

        public void write(byte[] b) throws IOException {
            out.write(b);
        }

        public void write(byte[] b, int offset, int length) throws IOException {
            out.write(b, offset, length);
        }
    }

    /**
     * Exactly one of these two fields is non-null, depending on the constructor used.
     */
    private LeOutputStream outStream = null;
    private ByteBuffer byteBuffer = null;

    /**
     * Views the referenced slice without copying, so later changes to br.bytes show up in what is
     * read.
     */
    public PDataStream(BytesRef br) {
        this(br.bytes, br.offset, br.length);
    }

    public PDataStream(byte[] data, int offset, int length) {
        // wrap sets the position to offset and the limit to offset + length but keeps array
        // indexing absolute; readBytes(BytesRef) relies on this.
        byteBuffer = ByteBuffer.wrap(data, offset, length);
        // Must match LeOutputStream's byte order, or every multi-byte value is reversed.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    public PDataStream(OutputStream outStream) {
        this.outStream = new LeOutputStream(outStream);
    }

    /**
     * A writer has no buffer and always reports false.
     */
    public boolean atEnd() {
        if (byteBuffer == null) {
            return false;
        }
        return byteBuffer.position() >= byteBuffer.limit();
    }

    public int readInt() {
        return byteBuffer.getInt();
    }

    /**
     * Inverse of writeVInt. Example: for AC 02, the first byte is negative, so i = 0x2C = 44; then
     * 0x02 adds 2 << 7 = 256, giving 300. Only the low nibble of a fifth byte fits into bits 28 to
     * 31, so writeVInt(-1), which is FF FF FF FF 0F, reads back as -1.
     */
    public int readVInt() {
        /* Variable-length int with 7 bits per byte; an invalid fifth byte yields 0 */
        byte b = byteBuffer.get();
        if (b >= 0) return b;
        int i = b & 0x7F;
        b = byteBuffer.get();
        i |= (b & 0x7F) << 7;
        if (b >= 0) return i;
        b = byteBuffer.get();
        i |= (b & 0x7F) << 14;
        if (b >= 0) return i;
        b = byteBuffer.get();
        i |= (b & 0x7F) << 21;
        if (b >= 0) return i;
        b = byteBuffer.get();
        i |= (b & 0x0F) << 28;
        if ((b & 0xF0) == 0) return i;
        return 0;
    }

    public boolean readBool() {
        byte bt = byteBuffer.get();
        return bt != 0;
    }
    public byte readByte() { return byteBuffer.get(); }

    public double readDouble() {
        return byteBuffer.getDouble();
    }

    /* Strings are length-prefixed UTF-16LE */
    
    public String readString() {
        // The prefix counts bytes, which is two per UTF-16 unit, and -1 is the null marker from
        // write(String).
        int size = byteBuffer.getInt();
        if (size == -1) {
            return null;
        }
        byte[] buf = new byte[size];
        byteBuffer.get(buf);
        return new String(buf, StandardCharsets.UTF_16LE);
    }

    /**
     * Pairs with writeVString; an empty string written there reads back as null.
     */
    public String readVString() {
        int size = readVInt();
        if (size == 0 || size == -1) {
            return null; /* empty strings are written with length zero */
        }
        byte[] buf = new byte[size];
        byteBuffer.get(buf);
        return new String(buf, StandardCharsets.UTF_16LE);
    }

    /**
     * Zero length reads as null, so an empty array and null both come back as null.
     */
    public byte[] readBytes() {
        int size = readVInt();
        if (size == 0) {
            return null;
        }
        byte[] buf = new byte[size];
        byteBuffer.get(buf);
        return buf;
    }

    /**
     * Does not copy: br points into the wrapped array at the absolute position, and the position
     * then skips the bytes. br is only valid while that array stays unchanged.
     */
    public void readBytes(BytesRef br) {
        int size = readVInt();
        br.bytes = byteBuffer.array();
        br.offset = byteBuffer.position();
        br.length = size;
        byteBuffer.position(byteBuffer.position() + size);
    }

    /* Deserialize a string map and store it in Java HashMap */

    public Map<String, String> readStringMap() {
        Map<String, String> ret = null;
        // The count is a fixed 4-byte int rather than a varint, and a count of zero or less yields
        // null instead of an empty map; the other collection readers follow the same rule.
        int size = byteBuffer.getInt();
        if (size > 0) {
            ret = new HashMap<String, String>();
            for (int i = 0; i < size; ++i) {
                // A -1 length gives a null key or value, and HashMap accepts both; a repeated key
                // keeps the last value.
                String key = readString();
                String value = readString();
                ret.put(key, value);
            }
        }
        return ret;
    }

    /* Deserialize a string set and store it in Java Set */

    public Set<String> readStringSet() {
        Set<String> ret = null;
        int size = byteBuffer.getInt();
        if (size > 0) {
            ret = new HashSet<String>();
            for (int i = 0; i < size; ++i) {
                // Duplicate strings collapse, so the set can hold fewer than size entries.
                String value = readString();
                ret.add(value);
            }
        }
        return ret;
    }

    /* Deserialize a string pair list and store it in Java List */

    public List<PGenericPair<String, String>> readStringPairList() {
        List<PGenericPair<String, String>> ret = null;
        int size = byteBuffer.getInt();
        if (size > 0) {
            ret = new ArrayList<PGenericPair<String, String>>(size);
            for (int i = 0; i < size; ++i) {
                String key = readString();
                String value = readString();
                ret.add(new PGenericPair<String, String>(key, value));
            }
        }
        return ret;
    }

    /* Deserialize a string list and store it in Java List */
    public List<String> readStringList() {
        List<String> list = null;
        int size = byteBuffer.getInt();
        if (size > 0) {
            list = new ArrayList<String>(size);
            for (int i = 0; i < size; ++i) {
                String value = readString();
                list.add(value);
            }
        }
        return list;
    }

    public List<Double> readDoubleList() {
        List<Double> ret = null;
        int size = byteBuffer.getInt();
        if (size > 0) {
            ret = new ArrayList<Double>(size);
            for (int i = 0; i < size; ++i) {
                double d = byteBuffer.getDouble();
                ret.add(d);
            }
        }
        return ret;
    }

    public List<Boolean> readBoolList() {
        List<Boolean> ret = null;
        int size = byteBuffer.getInt();
        if (size > 0) {
            ret = new ArrayList<Boolean>(size);
            for (int i = 0; i < size; ++i) {
                Boolean d = readBool();
                ret.add(d);
            }
        }
        return ret;
    }

    /**
     * Fixed 4 bytes, paired with readInt; collection counts must be written this way so the
     * collection readers can parse them.
     */
    public void write(int i) throws IOException { outStream.writeInt(i); }

    public void writeVInt(int i) throws IOException { outStream.writeVInt(i); }

    public void write(boolean b) throws IOException { outStream.writeBoolean(b); }

    public void write(double d) throws IOException { outStream.writeDouble(d); }

    public void write(long l) throws IOException { outStream.writeLong(l); }

    /**
     * No collection writer exists, so callers write the count with write(int) and then each
     * element with this method.
     */
    public void write(String s) throws IOException {
        if (s == null) {
            outStream.writeInt(-1);
        }
        else {
            byte[] data = s.getBytes(StandardCharsets.UTF_16LE);
            outStream.writeInt(data.length);
            outStream.write(data);
        }
    }

    /**
     * Null and empty strings both become length 0, and readVString returns null for either.
     */
    public void writeVString(String s) throws IOException {
        if (s == null || s.isEmpty()) {
            outStream.writeVInt(0);
        }
        else {
            byte[] data = s.getBytes(StandardCharsets.UTF_16LE);
            outStream.writeVInt(data.length);
            outStream.write(data);
        }
    }

    /**
     * Null and empty arrays share the 0 prefix, so readBytes() returns null for both.
     */
    public void write(byte[] b) throws IOException {
        if (b != null) {
            outStream.writeVInt(b.length);
            outStream.write(b, 0, b.length);
        }
        else {
            outStream.writeVInt(0);
        }
    }

    /**
     * Writes only the referenced slice with a varint length, readable with either readBytes
     * overload.
     */
    public void write(BytesRef b) throws IOException {
        outStream.writeVInt(b.length);
        outStream.write(b.bytes, b.offset, b.length);
    }
}
