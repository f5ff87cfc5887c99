/*
 * Holds the parts of a colon-separated field name (type, flag letters, language, variable name)
 * and converts between these parts and the string form. Parsing splits the name and reads the
 * flags from single letters; toString rebuilds the name from the current fields, so the setters
 * change what it produces.
 */
package de.rennevio.catalogsearch.lucene.fields;

public class PSolFieldName {
    private final char Separator = ':';
    private String fieldType;
    private String varName;
    private String language;
    private boolean isErp = false;
    private boolean isNumeric = false;
    private boolean isRange = false;

    /**
     * Parses and sets several fields from a given full field name. An expected name has exactly four parts:
     * <code>fieldType:flags:language:varName</code>
     *
     * @param fullName the full qualified field name to be split
     * @return if successful or not
     */
    private boolean parse(String fullName) {
        final int idx1 = fullName.indexOf(Separator);
        if (idx1 == -1) {
            return false;
        }
        final int idx2 = fullName.indexOf(Separator, idx1 + 1);
        if (idx2 == -1) {
            return false;
        }
        final int idx3 = fullName.indexOf(Separator, idx2 + 1);
        if (idx3 == -1) {
            return false;
        }
        final int idx4 = fullName.indexOf(Separator, idx3 + 1);
        // A fourth colon means five parts and the name is rejected, so varName can never contain a
        // colon; e.g. "a:t:de:x:y" fails here.
        if (idx4 != -1) {
            return false;
        }
        fieldType = fullName.substring(0, idx1);
        String flagsAsString = fullName.substring(idx1 + 1, idx2);
        // Flags are matched by letter anywhere in the flag part, so their order is free:
        // "attr:enr:de:color" sets erp, numeric and range, with language "de" and varName "color".
        isErp = flagsAsString.contains("e");
        isNumeric = flagsAsString.contains("n"); // the n flag marks numeric fields
        isRange = flagsAsString.contains("r"); // the r flag marks range fields
        language = fullName.substring(idx2 + 1, idx3);
        varName = fullName.substring(idx3 + 1);
        return true;
    }

    public PSolFieldName(String fullName) {
        // The parse result is not checked; on a rejected name every string part stays null and all
        // flags stay false.
        parse(fullName);
    }

    public PSolFieldName(String fieldType, String varName, boolean numeric) {
        this.fieldType = fieldType;
        this.varName = varName;
        // language is left null here, and toString then appends it as the text "null".
        this.isNumeric = numeric;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getVarName() {
        return varName;
    }

    public void setVarName(String varName) {
        this.varName = varName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean isErp() {
        return isErp;
    }

    public void setErp(boolean erp) {
        isErp = erp;
    }

    public boolean isNumeric() {
        return isNumeric;
    }

    public void setNumeric(boolean numeric) {
        isNumeric = numeric;
    }

    public boolean isRange() {
        return isRange;
    }

    public void setRange(boolean range) {
        isRange = range;
    }

    @Override
    public String toString() {
        // field format: fieldType ":" [e](n|t)[r] ":" language ":" varName
        final StringBuilder sb = new StringBuilder();
        sb.append(fieldType);
        sb.append(Separator);
        if (isErp) {
            sb.append('e');
        }
        // Non-numeric names always get 't', even if the parsed flags had none, so "x:e:de:v" is
        // written back as "x:et:de:v".
        if (isNumeric) {
            sb.append('n');
        } else {
            sb.append('t');
        }
        if (isRange) {
            sb.append('r');
        }
        sb.append(Separator);
        sb.append(language);
        sb.append(Separator);
        sb.append(varName);

        return sb.toString();
    }
}
