/*
 * Holds one text value per language key in a map; setValue fills it, and the values are read back
 * per language or as the whole map.
 */
package de.rennevio.catalogsearch.lucene.index.valuerange;

import java.util.HashMap;
import java.util.Map;

public class TextValueData
{

    private final Map<String,String> _values;
    
    public TextValueData()
    {
        _values = new HashMap<String,String>();
    }
    
    /**
     * A null map is replaced by an empty one, so later put and get calls never meet a null map; a
     * non-null map is kept by reference, so changes show in the caller's map.
     */
    public TextValueData(Map<String,String> values)
    {
        if (values == null)
        {
            _values = new HashMap<String,String>();
        }
        else
        {
            _values = values;
        }
    }
    
    public void setValue(String language, String value)
    {
        _values.put(language, value);
    }
    
    public String getValue(String language)
    {
        return _values.get(language);
    }
   
    public Map<String,String> values()
    {
        return _values;
    }
   
}
