package de.rennevio.catalogsearch.lucene.fields;

import de.rennevio.catalogsearch.lucene.analysis.filter.AppendModeFilter;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.document.Field;

public final class PSolTextField extends PSolFieldBase {
    /**
     * Read only in tokenStream, so it has to be set before the field is analyzed.
     */
    boolean appendMode = false;

    /**
     * Creates a new text field.
     *
     * @param name    Field name
     * @param value   String value
     * @param store   Whether the value should be stored or not.
     */
    public PSolTextField(String name, String value, Field.Store store) {
        super(name, value, store);
    }

    @Override
    public TokenStream tokenStream(Analyzer analyzer, TokenStream reuse) {
        TokenStream ts = super.tokenStream(analyzer, reuse);
        // Only reached when the outermost stream returned by the analyzer is the AppendModeFilter
        // itself; a filter further down the chain is not configured.
        if (ts instanceof AppendModeFilter) {
            AppendModeFilter amf = (AppendModeFilter) ts;
            amf.setAppendMode(appendMode);
        }
        return ts;
    }

    /**
     * Enabling or disabling the appending mode, which is passed to the AppendModeFilter on {@link #tokenStream(Analyzer, TokenStream)}
     * if it is part of the analysis process.
     * @param yesno enable appending mode
     */
    public void setAppendMode(boolean yesno) {
        appendMode = yesno;
    }

    /**
     * Equal only for the same class, name, field type and character value; appendMode is ignored,
     * and two distinct fields without a character value are never equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        PSolTextField other = (PSolTextField) obj;
        if (!this.name().equals(other.name())) {
            return false;
        }

        if (!this.fieldType().equals(other.fieldType())) {
            return false;
        }

        CharSequence csThis = this.getCharSequenceValue();
        CharSequence csOther = other.getCharSequenceValue();

        if (csThis == null || csOther == null)
            return false;

        return csThis.equals(csOther);
    }

    @Override
    public int hashCode() {
        // Uses only name and text, both of which equal fields share, so the hash stays consistent
        // with equals.
        int result = this.name().hashCode();

        CharSequence cs = this.getCharSequenceValue();
        if (cs != null) {
            result = result * 31 + cs.hashCode();
        }

        return result;
    }
}
