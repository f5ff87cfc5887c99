package de.rennevio.catalogsearch.lucene.fields;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.IndexOptions;

/**
 * Base helper class to be used for creating Fields. It holds the FieldType properties for:
 * <ul>
 *     <li>PSTYPE_NOT_STORED: tokenized, indexed with positions, norms omitted, value not stored</li>
 *     <li>PSTYPE_STORED: tokenized, indexed with positions, value stored</li>
 * </ul>
 */
public class PSolFieldBase extends Field {
    /**
     * Both types are shared by every field built from this class and are frozen in the static
     * block, so any later setter call on them throws.
     */
    public final static FieldType PSTYPE_NOT_STORED = new FieldType();
    public final static FieldType PSTYPE_STORED = new FieldType();

    static {
        PSTYPE_NOT_STORED.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
        PSTYPE_NOT_STORED.setTokenized(true);
        // Norms are omitted only for the non-stored type, so length normalization does not apply
        // to those fields, while stored fields keep their norms.
        PSTYPE_NOT_STORED.setOmitNorms(true);
        PSTYPE_NOT_STORED.freeze();

        PSTYPE_STORED.setIndexOptions(IndexOptions.DOCS_AND_FREQS_AND_POSITIONS);
        PSTYPE_STORED.setTokenized(true);
        PSTYPE_STORED.setStored(true);
        PSTYPE_STORED.freeze();
    }

    /**
     * Creates a new PSolField with the given name and value.
     * @param name       Field name
     * @param value      String value
     * @param store      Whether the value should be stored or not. The PSTYPE_STORED will be set once the value should be stored.
     */
    public PSolFieldBase(final String name, final String value, final Store store) {
        // Any Store value other than YES selects the non-stored type.
        super(name, value, store == Store.YES ? PSTYPE_STORED : PSTYPE_NOT_STORED);
    }
}
