/*
 * Writes value-range data from the indexer's TextSearchIndexerData.ValueRangeData into a Lucene
 * DataOutput and reads it back into plain fields. storeToStream writes version 6, the Fm flag and
 * a range flag. Numeric ranges are then written as raw double bits with their step. Text ranges go
 * through tokenizeAndStore, which passes each value through a FieldAwareAnalyzer and a
 * PMemoryIndexWriter and stores the resulting bytes. loadFromStream reads this layout back in the
 * same order and returns false for any other version.
 */
package de.rennevio.catalogsearch.lucene.index.valuerange;

import com.google.flatbuffers.StringVector;

import de.rennevio.catalogsearch.lucene.analysis.FieldAwareAnalyzer;
import de.rennevio.catalogsearch.lucene.index.PMemoryIndexWriter;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.NumericValueRangeData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.NumericValueRangeDataItem;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TextValueDataHashItem;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TextValueRangeData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TranslatedValueRangeData;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TranslatedValueRangeDataItem;
import de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ValueRangeDataVariant;
import de.rennevio.util.PDataStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.store.DataInput;
import org.apache.lucene.store.DataOutput;

public class ValueRangeData
{
    /**
     * One text value. internalValue is the stored string. tokenizedValue holds its analyzed bytes
     * for plain text ranges, and translatedValues holds analyzed bytes per language for translated
     * ranges; loadFromStream fills only one of the two.
     */
    public static class Item
    {
        public String internalValue = "";
        public byte[] tokenizedValue = null;
        public Map<String,byte[]>translatedValues = null;
    }
    
    /**
     * A numeric interval; step stays 0 unless it is set after construction, as loadFromStream
     * does.
     */
    public static class Range
    {
        public Range(double min, double max) { this.min = min; this.max = max; }
        public double min;
        public double max;
        public double step = 0;
    }
    
    /**
     * A list of ranges that widens its overall bounds on each add(Range). min starts at positive
     * infinity and max at negative infinity, so an empty list has min greater than max. Example:
     * adding [2,5] and then [0,3] gives min 0 and max 5.
     */
    public static class NumericRange extends ArrayList<Range>
    {
        public double min = Double.POSITIVE_INFINITY;
        public double max = Double.NEGATIVE_INFINITY;
        
        @Override
        public boolean add(Range item)
        {
            if (item.min < min)
            {
                min = item.min;
            }

            if (item.max > max)
            {
                max = item.max;
            }
            
            return super.add(item);
        }
    }

    /**
     * isRange decides whether loadFromStream fills numRange or values. isTranslated decides
     * whether each Item gets tokenizedValue or translatedValues.
     */
    public boolean isTranslated = false;
    public boolean isRange = false;
    public boolean isFm = false;
    public List<Item> values = null;
    public NumericRange numRange = null;
    /**
     * Read from the stream only for numeric ranges; otherwise it stays 1.0.
     */
    public double conversionFactor = 1.0;
    
    /**
     * Reads the fields in the order storeToStream writes them: int version, Fm byte, range byte,
     * then either the numeric block or the text block. When the version is not 6 it returns false
     * without reading further, and all fields keep their defaults. A flag is true only for the
     * byte value 1.
     */
    public boolean loadFromStream(DataInput stream) throws IOException
    {
        int version = stream.readInt();
        if (version != 6)
        {
            return false;
        }
        
        isFm = stream.readByte() == 1;
        
        isRange = stream.readByte() == 1;
        
        if (isRange)
        {
            conversionFactor = Double.longBitsToDouble(stream.readLong());
            int size = stream.readVInt();
            // With zero ranges numRange stays null rather than becoming an empty list, so callers
            // must check for null.
            if (size > 0)
            {
                numRange = new NumericRange();
                for(int i=0; i<size; ++i)
                {
                    double min = Double.longBitsToDouble(stream.readLong());
                    double max = Double.longBitsToDouble(stream.readLong());
                    
                    Range range = new Range(min,max);
                    range.step = Double.longBitsToDouble(stream.readLong());
                    
                    numRange.add(range);
                }
            }
        }
        else
        {
            // This is the variant byte that tokenizeAndStore writes first: 0 for plain text, 1 for
            // translated.
            isTranslated = stream.readByte() == 1;
            values = new ArrayList<>();
            int length = stream.readVInt();
        
            if (!isTranslated)
            {
                for (int i=0; i<length; ++i)
                {
                    Item item = new Item();
                    item.internalValue = stream.readString();
                
                    // Length-prefixed analyzed bytes as written by tokenizeAndStore; a length of 0
                    // gives an empty array.
                    int len = stream.readVInt();
                    byte []value = new byte[len];
                    stream.readBytes(value, 0, len);
                    item.tokenizedValue = value;
                    
                    values.add(item);
                }
            }
            else
            {
                for (int i=0; i<length; ++i)
                {
                    Item item = new Item();
                    item.internalValue = stream.readString();
                    item.translatedValues = new HashMap<>();
                    // Per-language count; each entry is a language string followed by its
                    // length-prefixed analyzed bytes.
                    int vlength = stream.readVInt();
                    for (int v=0; v<vlength; ++v)
                    {
                        String language = stream.readString();
                        int len = stream.readVInt();
                        byte []value = new byte[len];
                        stream.readBytes(value, 0, len);
                        
                        item.translatedValues.put(language, value);
                    }
                    
                    values.add(item);
                }
            }
        }
        
        return true;
    }

    /**
     * Writes the text block: a variant byte (0 plain, 1 translated), a value count, then each
     * value's string and analyzed bytes. Any variant other than TextValueRangeData is handled as
     * translated, so only text data should reach this method, as in storeToStream. A null payload
     * still writes count 0, so the reader always finds a count.
     */
    public static void tokenizeAndStore(de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ValueRangeData vrData, DataOutput stream) throws IOException
    {
        // One analyzer is created per call and shared by every value written below.
        FieldAwareAnalyzer analyzer = new FieldAwareAnalyzer(true);
       
        byte type = vrData.dataType();
        // data type 1: plain text value range
        if (type == ValueRangeDataVariant.TextValueRangeData)
        {
            stream.writeByte((byte)0);
            TextValueRangeData textVrData = (TextValueRangeData) vrData.data(new TextValueRangeData());
            if (textVrData != null)
            {
                // Every plain text value is added under this single English field name.
                String fieldName = "col_text_x_english_lang";
                StringVector list = textVrData.valueVector();
                int length = list.length();
                stream.writeVInt(length);
                for (int n=0; n<length; ++n)
                {
                    // A fresh buffer and writer for each value, so the stored bytes contain only
                    // what was written for that value.
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                    PDataStream valueStream = new PDataStream(outputStream);
                    PMemoryIndexWriter writer = new PMemoryIndexWriter(valueStream);

                    String value = list.get(n);
                    
                    writer.addField(fieldName, value, analyzer);
                    
                    // The string comes before the bytes, matching the reader's order: readString,
                    // then readVInt length, then readBytes.
                    stream.writeString(value);
                    byte []data = outputStream.toByteArray();
                    stream.writeVInt(data.length);
                    stream.writeBytes(data, data.length);
                }
            }
            else
            {
                stream.writeVInt(0);
            }
        }
        else
        {
            stream.writeByte((byte)1);
            TranslatedValueRangeData trData = (TranslatedValueRangeData) vrData.data(new TranslatedValueRangeData());
            if (trData != null)
            {
                int length = trData.valueLength();
                stream.writeVInt(length); 
               
                for (int n=0; n<length; ++n)
                {
                    TranslatedValueRangeDataItem item = trData.value(n);
                    // The first element becomes Item.internalValue on reading.
                    stream.writeString(item.first());

                    de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.TextValueData values = item.second();
                    if (values != null)
                    {
                        int vlength = values.valuesLength();
                        stream.writeVInt(vlength); 
                        for (int v=0; v<vlength; ++v)
                        {
                            TextValueDataHashItem hitem = values.values(v);
                            String language = hitem.key();
                            // The field name is built from the language key; for example, key de
                            // gives col_text_x_de_lang, so each translation is added under its own
                            // field.
                            String fieldName = "col_text_x_" + language + "_lang";

                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            PDataStream valueStream = new PDataStream(outputStream);
                            PMemoryIndexWriter writer = new PMemoryIndexWriter(valueStream);

                            writer.addField(fieldName, hitem.value(), analyzer);

                            stream.writeString(language);
                            byte []data = outputStream.toByteArray();
                            stream.writeVInt(data.length);
                            stream.writeBytes(data, data.length);
                        }
                    }
                    else
                    {
                        // A null TextValueData writes a language count of 0, which the reader
                        // turns into an empty translatedValues map.
                        stream.writeVInt(0);
                    }
                }
            }
            else
            {
                stream.writeVInt(0);
                
            }
        }
    }
    
    /**
     * Writes version 6 and the Fm byte, then a range byte. It is 1 followed by the numeric block
     * for NumericValueRangeData, otherwise 0 followed by tokenizeAndStore's text block. The
     * version number must match the check in loadFromStream.
     */
    public static void storeToStream(DataOutput stream, de.rennevio.catalogsearch.lucene.index.TextSearchIndexerData.ValueRangeData vrData) throws IOException
    {
        stream.writeInt(6);
        
        stream.writeByte((byte)(vrData.IsFm()?1:0));
        
        byte type = vrData.dataType();
        
        // data type 3: numeric value range
        if (type == ValueRangeDataVariant.NumericValueRangeData)
        {
            stream.writeByte((byte)1);
            
            NumericValueRangeData numRange = (NumericValueRangeData) vrData.data(new NumericValueRangeData());
            if (numRange != null)
            {
                // Doubles are written as raw long bits so that longBitsToDouble in loadFromStream
                // restores them exactly.
                stream.writeLong(Double.doubleToLongBits(numRange.conversionFactor()));
                int numRangeLength = numRange.valueLength();
                stream.writeVInt(numRangeLength); 
               
                for (int n=0; n<numRangeLength; ++n)
                {
                    NumericValueRangeDataItem numItem = numRange.value(n);
                    stream.writeLong(Double.doubleToLongBits(numItem.min()));
                    stream.writeLong(Double.doubleToLongBits(numItem.max()));
                    stream.writeLong(Double.doubleToLongBits(numItem.step()));
                }
            }
            else
            {
                // A missing numeric payload still writes factor 1.0 and count 0, so the reader
                // consumes the same fields and leaves numRange null.
                stream.writeLong(Double.doubleToLongBits(1.0));
                stream.writeVInt(0); 
                
            }
        }
        else
        {
            stream.writeByte((byte)0);
            tokenizeAndStore(vrData, stream);
        }
    }
    
}
