/*
 * Defines the field names, boost constants and search-field lists that the Lucene catalog search
 * uses for both indexing and querying. A static initializer builds default field lists and row
 * boosts, then lets the FULLTEXTSEARCH section of a config file replace them or change their
 * boosts through parseFieldConfiguration. At query time the getters expand those shared lists into
 * concrete index field names by adding a "_<language>_lang" suffix per requested language and, for
 * fulltext fields, a combined ERP group prefix. The remaining helpers build variable field names
 * and parse them back, classify fields as numeric, untokenized or ICU-tokenized, and give Lucene
 * facets their index-field routing. The static fields are set only during class initialization, so
 * they depend on the textual order of the declarations and static blocks.
 */
package de.rennevio.catalogsearch.lucene;

import de.rennevio.catalogsearch.lucene.index.ErpConfiguration;
import de.rennevio.catalogsearch.lucene.queryparser.SearchField;
import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolExactBoost;
import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolFieldBoost;
import de.rennevio.catalogsearch.lucene.queryparser.boost.PSolStandardBoost;
import de.rennevio.util.NumUtils;
import de.rennevio.util.PConfig;
import de.rennevio.util.PGenericPair;
import de.rennevio.util.PLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.analysis.CharArraySet;
import org.apache.lucene.facet.FacetsConfig;
import org.json.JSONObject;

public class FieldDefinitions {
	
	/**
	 * A single logger shared by the static initializer and the config readers, which log parse
	 * failures and keep their defaults.
	 */
	private static final PLogger logger = new PLogger(FieldDefinitions.class.getSimpleName());
	
	/**
	 * Set from the SimilarityFactor entries by readCatalogBoost. It is null when nothing is
	 * configured, and any slot whose entry failed to parse stays null, so readers must check both.
	 */
	public static CatalogBoost [] catalogBoost;
	/**
	 * Default ERP index boost, which the ErpIndexBoost setting replaces when it parses to a
	 * number.
	 */
	public static float erpIndexBoost = 1.2f;
	/**
	 * These three defaults apply only when the config omits the key, because getInt receives the
	 * same fallback values in the static initializer.
	 */
	public static int maxDistinctValues = 25;
    public static int readerStateCacheSize = 50;
    public static boolean disableRangeQuery = false;
    
	/**
	 * Five fixed entries, each with its own single-bit mask, created in the static initializer and
	 * then adjusted in place by readRowBoost.
	 */
	public static RowBoost [] rowBoost;
	
    /**
     * Base boost factors that the default field definitions and the shared default boost objects
     * below are built from.
     */
    public static final float OPT_BOOST = 0.2f;
    public static final float PHRASE_BOOST = 3.0f;
    public static final float EXACTTERM_BOOST = 1.11f;
    public static final float NUMEXACTTERM_BOOST = 1.5f;
    public static final float SYNTERM_BOOST = 1.1f;
    public static final float COMPOUND_MID_FACTOR = 0.9f;
    public static final float COMPOUND_LAST_FACTOR = 0.98f;
    public static final float LOWPRIO_BOOST = 0.7f;
    
    
    public static final int NEXT_WORD_INCREMENT = 100;
    public static final int COMPOUND_START_POS = 10000;
    public static final int FIELD_MAX_POS = 100000;	
    
    /**
     * Each payload constant is a single distinct bit, so several can be OR-ed into one byte. For
     * example, stemmed plus mid gives 0x05.
     */
    public static final byte PAYLOAD_STEMMED = 0x01;
    public static final byte PAYLOAD_BGN = 0x02;
    public static final byte PAYLOAD_MID = 0x04;
    public static final byte PAYLOAD_END = 0x08;
    public static final byte PAYLOAD_LOWPRIO = 0x10;
    
    public static final int MaxDimCount = 10000;
    
    /**
     * Not final, because the WildcardLimit setting can replace it while the class initializes.
     */
    public static long WILDCARD_COST_LIMIT = 1000000000;
   
    /**
     * Raw index field names. Several of them also appear in untokenizedFields or act as bases for
     * the "_exact" and "_<language>_lang" variants built below.
     */
    public static final String FIELD_DOC_TYPE="type";
    public static final String FIELD_CATALOG="catalog";
    public static final String FIELD_PATH = "path";
    public static final String FIELD_TREEPATH = "treepath";
    public static final String FIELD_NN = "nn";
    public static final String FIELD_NT = "nt";
    public static final String FIELD_PRJDATE = "prjdate"; 
    public static final String FIELD_PRJTYPE = "prjtype";
    public static final String FIELD_ASSTYPE = "asstype";

    public static final String FIELD_PATH_TRANSLATED = "pathtranslated";
    
    public static final String FIELD_CLASSID = "classid";
    public static final String FIELD_LINEID = "lineid";
    public static final String FIELD_LINESUBID = "linesubid";
    public static final String FIELD_VARSET = "varset";

    public static final String FIELD_PERSISTENT_ID = "persid";
    public static final String FIELD_PERSISTENT_IDX = "persidx";
    
    public static final String FIELD_NB = "nb";
    public static final String FIELD_ORDERNUMBER = "ordernumber";
    public static final String FIELD_TYPECODE = "typecode";    
    public static final String FIELD_PRIO = "prio";
    public static final String FIELD_LIC_LOW = "lic_low";
    public static final String FIELD_LIC_UP = "lic_up";
    
    /**
     * Column prefixes that build variable field names. FIELD_COLUMN_TEXT_TAGS_PREFIX begins with
     * FIELD_COLUMN_TEXT_PREFIX, so any startsWith check on the text prefix also matches tag
     * fields.
     */
    public static final String FIELD_COLUMN_TEXT_PREFIX = "col_text_";
    public static final String FIELD_COLUMN_NUMBER_PREFIX = "col_number_";
    public static final String FIELD_COLUMN_TEXT_TAGS_PREFIX = "col_text_tags_";
    public static final String FIELD_LINE_TEXT_VALUES = "textvalues";
    public static final String FIELD_LINE_NUMBER_VALUES = "numbervalues";
    public static final String FIELD_KEYWORDS = "keywords";
    public static final String FIELD_TOPOANYVALUE = "topoanyvalue";
    public static final String FIELD_EXACTDATA = "exactdata";
    
    public static final String FIELD_DOCUMENT ="document";
    public static final String FIELD_DOCUMENT_LANGUAGE ="document_language";
    public static final String FIELD_DOCCOLUMN ="column";
    public static final String FIELD_DOCPATH = "docpath";
    public static final String FIELD_DOCBASEPATH = "docbasepath";
    public static final String FIELD_DOCRELPATH = "docrelpath";
    
    public static final String FIELD_VALUERANGEDEF = "valuerangedef";
    
    /**
     * Suffixes that are appended to base names. A name ending in FIELD_POSTFIX_ERP_FLAG counts as
     * untokenized, and FIELD_POSTFIX_LANG ends every per-language field name.
     */
    public static final String FIELD_POSTFIX_ERP_FLAG = "_erp_flag";
    public static final String FIELD_ERP_STATE = "erp_state";
    public static final String ERP_GROUP_FLAG_VISIBLE = "visible";
    public static final String ERP_GROUP_FLAG_PREFERRED = "preferred";
    
    public static final String FIELD_POSTFIX_EXACT = "_exact";
    public static final String FIELD_POSTFIX_LANG = "_lang";
    public static final String FIELD_POSTFIX_PREFIX = "_pre";
    public static final String FIELD_POSTFIX_EXACTQUERY = "_ex";
    public static final String FIELD_POSTFIX_WILDCARD = "_wld";
    
    /**
     * Facet dimension names all share FACET_PREFIX. getFacetsConfig routes the numvar and rangevar
     * dimensions to separate index fields, and the tree path gets its own hierarchical index
     * field.
     */
    public static final String FACET_PREFIX = "facet_";
    public static final String FACET_DIM_NUMVAR = FACET_PREFIX+"numvar";
    public static final String FACET_DIM_ERP_NUMVAR = FACET_PREFIX+"erp_numvar";
    public static final String FACET_DIM_RANGEVAR = FACET_PREFIX+"rangevar";
    public static final String FACET_DIM_ERP_RANGEVAR = FACET_PREFIX+"erp_rangevar";
    public static final String FACET_DIM_DOCID = FACET_PREFIX + "document_id";
    
    public static final String FACET_DIM_TREEPATH = FACET_PREFIX + FIELD_TREEPATH;
    public static final String FACET_IDX_TREEPATH = "index_" + FIELD_TREEPATH;
    
    public static final String VALUE_DOC_DATA_TYPE_ROW = "psol-row";
    public static final String VALUE_DOC_DATA_TYPE_HIDDEN_ROW = "psol-hidden-row";

    
    /**
     * Exact names that isUntokenizedField reports as untokenized. The set is filled once in the
     * static initializer.
     */
    private static final Set<String> untokenizedFields = new HashSet<String>();
    
    /**
     * Language names whose per-language fields isICUTokenized reports as ICU-tokenized. The set is
     * matched against the text just before the "_lang" suffix.
     */
    private static final List<String> icuLanguages = new ArrayList<String>();
    
    /**
     * Case-insensitive set (the true argument) of short French forms such as "l" and "qu". It is
     * filled in the static initializer.
     */
    public static final CharArraySet frenchArticles = new CharArraySet(10, true);
    
	/**
	 * The five default field lists are built once in the static initializer, possibly replaced
	 * from config, and then returned or expanded by the getters.
	 */
	private static List<SearchField> fulltextNumericFields = null;
    private static List<SearchField> fulltextExactFields = null;
    private static List<SearchField> fulltextTextualFields = null;
    private static List<SearchField> fulltextWildcardFields = null;
    private static List<SearchField> fulltextPhraseFields = null;

    /**
     * Shared fallback boost objects, declared before the static initializer because
     * parseFieldConfiguration clones them while the class initializes. The numeric variant differs
     * only in its base factor, 1.5 instead of 1.11.
     */
    private static final PSolExactBoost defaultExactTermBoost = new PSolExactBoost(EXACTTERM_BOOST,LOWPRIO_BOOST,COMPOUND_MID_FACTOR,COMPOUND_LAST_FACTOR);
    private static final PSolExactBoost defaultNumericExactTermBoost = new PSolExactBoost(NUMEXACTTERM_BOOST,LOWPRIO_BOOST,COMPOUND_MID_FACTOR,COMPOUND_LAST_FACTOR);
    private static final PSolExactBoost defaultSynTermBoost = new PSolExactBoost(SYNTERM_BOOST,LOWPRIO_BOOST,COMPOUND_MID_FACTOR,COMPOUND_LAST_FACTOR);
    private static final PSolStandardBoost defaultStandardBoost = new PSolStandardBoost(LOWPRIO_BOOST);
    
    /**
     * Defaults for the spell checker. Only the accuracy can be changed, through the Accuracy key
     * in the INDEX:DYM section.
     */
    private static float spellCheckerAccuracy = 0.6f;
    private static int spellCheckerLengthAccuracy = 3;
    
    /**
     * Each constant stores an explicit index, so reordering the constants does not change
     * getIndex.
     */
    public enum IndexType {
    	Fulltext(0),
    	LinkDb(1);
    	
    	private final int index;
    			
    	IndexType(int val) {
    		index = val;
    	}
    	
    	public int getIndex() { 
    		return index; 
    	}
    	
    	/**
    	 * Matches case-insensitively, so "FullText" gives Fulltext. An unknown name returns null,
    	 * and a null argument throws a NullPointerException.
    	 */
    	public static IndexType fromString(String value) {
    		IndexType type = null;
    		if (value.compareToIgnoreCase("fulltext")==0 ) {
    			type = Fulltext;
    		}
    		else if (value.compareToIgnoreCase("linkdb")==0 ) {
    			type = LinkDb;
    		}
    		return type;
    	}
    	
    	/**
    	 * Returns the lowercase names that fromString accepts. The final throw is reached only if
    	 * a constant is added without a case here.
    	 */
    	public static String toString(IndexType type) {
    		switch (type) {
    		case Fulltext:
    			return "fulltext";
    		case LinkDb:
   				return "linkdb";
    		}
    		throw new IncompatibleClassChangeError();
    	}	
    }
    
    public enum FacetType {
    	FacetCommon,
    	FacetVariable,
    	FacetFilterAssistant;

    	/**
    	 * Maps each facet type to its index field name. "$facets" matches the Lucene FacetsConfig
    	 * default index field name and also appears in untokenizedFields.
    	 */
    	public static String toIndexName(FacetType type) {
    		switch (type) {
    		case FacetCommon:
    			return "$facets";
    		case FacetVariable:
    			return "$varfacets";
    		case FacetFilterAssistant:
    			return "$filterfacets";
    		}
    		throw new IncompatibleClassChangeError();
    	}
    }
    
    
    public enum NumberFlag {
        Original,
        Converted,
        OriginalMatching,
        NoUnit;
        

    }

    /**
     * One catalog boost as read from config. byPrefix marks an entry written as "name*=factor",
     * whose name is used as a prefix.
     */
    public static class CatalogBoost {
    	public String catalog;
    	public boolean byPrefix;
    	public float boost;
    	
    	CatalogBoost(String catalog, boolean byPrefix, float boost) {
    		this.catalog = catalog;
    		this.byPrefix = byPrefix;
    		this.boost = boost;
    	}
    }
    
    /**
     * A row boost rule. mask holds one bit per rule, and multiply together with factor is set by
     * readRowBoost from a config value, with or without a leading '*'.
     */
    public static class RowBoost {
    	public String id;
    	public String desc;
    	public float factor;
    	public boolean multiply;
    	public long mask;
    	
    	RowBoost(String id, String desc, float factor, boolean multiply, long mask) {
    		this.id = id;
    		this.desc = desc;
    		this.factor = factor;
    		this.multiply = multiply;
    		this.mask = mask;
    	}
    }
    
    
    /**
     * Links each word part to its payload bit. WordComplete uses 0, so it sets none of the BGN,
     * MID or END bits.
     */
    public enum WordPart {
    	WordComplete(0),
    	WordBgn(PAYLOAD_BGN),
    	WordMid(PAYLOAD_MID),
    	WordEnd(PAYLOAD_END);
    	
    	private final int payLoad;
    	WordPart(int value) {
    			payLoad = value;
    	}
    	
    	public int getPayLoad() { 
        	return payLoad; 
        }
    }
    
    public enum LanguageGroup {
        German,
        English,
        French,
        Italian,
        Spanish,
        AsianCjk,
        Default;

        /**
         * The flag is derived from the ordinal: German gives 1, English 2, and so on up to Default
         * at 64. Reordering or inserting constants changes every stored flag value.
         */
        public int getFlagValue() {
            return 1 << ordinal();
        }
    }
    
    /**
     * Maps lower-case language names to groups. Names not found here fall back to Default in
     * getLanguageGroup, and getLanguagePos uses the keys that contain '_'.
     */
    private static final Map<String, LanguageGroup> languageGroups = new HashMap<String, LanguageGroup>();
    
    static {
        // Class-initialization setup. It fills the lookup sets, then opens the config file in
        // try-with-resources so the config is closed once every list and setting has been read.
        untokenizedFields.add(FieldDefinitions.FIELD_DOC_TYPE);
        untokenizedFields.add(FieldDefinitions.FIELD_CATALOG);
        untokenizedFields.add(FieldDefinitions.FIELD_PATH);
        untokenizedFields.add(FieldDefinitions.FIELD_TREEPATH);
        untokenizedFields.add(FieldDefinitions.FIELD_PRJDATE);
        untokenizedFields.add(FieldDefinitions.FIELD_PRJTYPE);
        untokenizedFields.add(FieldDefinitions.FIELD_ASSTYPE);
        untokenizedFields.add(FieldDefinitions.FIELD_VARSET);
        untokenizedFields.add("$facets");

        icuLanguages.add("japanese");
        icuLanguages.add("chinese");
        icuLanguages.add("chinese_traditional");
        icuLanguages.add("korean");
        icuLanguages.add("french");
        icuLanguages.add("italian");

        languageGroups.put("german", LanguageGroup.German);
        languageGroups.put("english", LanguageGroup.English);
        languageGroups.put("french", LanguageGroup.French);
        languageGroups.put("italian", LanguageGroup.Italian);
        languageGroups.put("spanish", LanguageGroup.Spanish);
        languageGroups.put("japanese", LanguageGroup.AsianCjk);
        languageGroups.put("korean", LanguageGroup.AsianCjk);
        languageGroups.put("chinese", LanguageGroup.AsianCjk);
        languageGroups.put("chinese_traditional", LanguageGroup.AsianCjk);

        frenchArticles.add("l");
        frenchArticles.add("m");
        frenchArticles.add("t");
        frenchArticles.add("n");
        frenchArticles.add("a");
        frenchArticles.add("j");
        frenchArticles.add("d");
        frenchArticles.add("c");
        frenchArticles.add("qu");
        frenchArticles.add("jusqu");
        frenchArticles.add("quoiqu");
        frenchArticles.add("lorsqu");
        frenchArticles.add("puisqu");
        
        try (PConfig config = new PConfig("$CADENAS_SETUP/partsol.cfg")) {
            
            // Default numeric fields. Only numbervalues is flagged fulltext, and getNumericFields
            // later adds an ERP-prefixed copy of exactly that field.
            fulltextNumericFields = new ArrayList<>();

            fulltextNumericFields.add(new SearchField(FieldDefinitions.FIELD_LINE_NUMBER_VALUES,4.0f).setFulltext(true));
            fulltextNumericFields.add(new SearchField(FieldDefinitions.FIELD_TOPOANYVALUE,0.5f));

            // A NumericFields value in config replaces this list with a subset or reweighting of
            // its entries, and names not present here are dropped.
            fulltextNumericFields= FieldDefinitions.parseFieldConfiguration(config,"FULLTEXTSEARCH","NumericFields",fulltextNumericFields);

            fulltextTextualFields = new ArrayList<>();

            // Default textual fields in descending boost order. The float passed to each
            // PSolFieldBoost is its main weight, for example 6.0 for ordernumber and typecode, 0.9
            // for document.
            fulltextTextualFields.add(new SearchField(FIELD_ORDERNUMBER,new PSolFieldBoost(6.0f,true),false,true,false,true));
            fulltextTextualFields.add(new SearchField(FIELD_TYPECODE,new PSolFieldBoost(6.0f,true),false,true,false,true));

            fulltextTextualFields.add(new SearchField(FIELD_NN,new PSolFieldBoost(PHRASE_BOOST,2.0f,OPT_BOOST),true,true,false,false,false,true));
            fulltextTextualFields.add(new SearchField(FIELD_NT,new PSolFieldBoost(PHRASE_BOOST-0.01f,2.0f,OPT_BOOST),true,true,false,false,false,true));
            fulltextTextualFields.add(new SearchField(FIELD_NB,new PSolFieldBoost(PHRASE_BOOST-0.02f,2.0f,OPT_BOOST),true));


            fulltextTextualFields.add(new SearchField(FIELD_PATH_TRANSLATED,new PSolFieldBoost(1.0f,true),true,true,false,false,false,true));
            fulltextTextualFields.add(new SearchField(FIELD_LINE_TEXT_VALUES,new PSolFieldBoost(1.0f,true),true).setFulltext(true));
            fulltextTextualFields.add(new SearchField(FieldDefinitions.FIELD_CLASSID,new PSolFieldBoost(1.0f,false),false,true,false));

            fulltextTextualFields.add(new SearchField(FIELD_KEYWORDS,new PSolFieldBoost(0.95f,true),true,true,false,false,false,true));
            // The document field is marked as a doc field. getLanguageFields and createSearchField
            // copy this flag onto every derived per-language or ERP field.
            SearchField externalDocField = new SearchField(FIELD_DOCUMENT,new PSolFieldBoost(0.9f,true),true,true,false);
            externalDocField.setIsDocField(true);
            fulltextTextualFields.add(externalDocField);

            fulltextExactFields = new ArrayList<>();

            // The exact list starts as clones of the textual defaults, with tokenized clones
            // switched to exact. This runs before the TextualFields override, so config changes to
            // the textual list do not reach the exact list.
            for (SearchField searchField:fulltextTextualFields)
                try {
                    SearchField exactField = (SearchField) searchField.clone();
                    if (exactField.isTokenized()) {
                        exactField.setIsExact(true);

                    }
                    fulltextExactFields.add(exactField);
                } catch (CloneNotSupportedException ignored) {
                }

            // Extra "_exact" variants and exactdata are added after the cloned entries, with
            // higher boosts such as 5.0 for nn_exact.
            fulltextExactFields.add(new SearchField(FIELD_NN + FIELD_POSTFIX_EXACT,new PSolFieldBoost(5.0f,4.0f,OPT_BOOST),false,true,false,false,false,true));
            fulltextExactFields.add(new SearchField(FIELD_NT + FIELD_POSTFIX_EXACT,new PSolFieldBoost(4.99f,4.0f,OPT_BOOST),false,true,false,false,false,true));
            fulltextExactFields.add(new SearchField(FIELD_NB + FIELD_POSTFIX_EXACT,new PSolFieldBoost(4.98f,4.0f,OPT_BOOST),false,true,false,false,false,true));
            fulltextExactFields.add(new SearchField(FIELD_PATH_TRANSLATED + FIELD_POSTFIX_EXACT,new PSolFieldBoost(3.5f,true),false,true,false,false,false,true));
            fulltextExactFields.add(new SearchField(FIELD_KEYWORDS + FIELD_POSTFIX_EXACT,new PSolFieldBoost(3.4f,true),false,true,false,false,false,true));
            fulltextExactFields.add(new SearchField(FIELD_EXACTDATA,new PSolFieldBoost(3.5f,true),false,true,false,false,true,true));

            // Both overrides select only from the lists built above, so ExactFields can name the
            // cloned textual entries or any of the added "_exact" fields.
            fulltextTextualFields= FieldDefinitions.parseFieldConfiguration(config,"FULLTEXTSEARCH","TextualFields",fulltextTextualFields);
            fulltextExactFields= FieldDefinitions.parseFieldConfiguration(config,"FULLTEXTSEARCH","ExactFields",fulltextExactFields);

            // Phrase fields reuse the "_exact" names with phrase-level boosts, such as 3.03 for
            // nn_exact, and can then be overridden through PhraseFields.
            fulltextPhraseFields = new ArrayList<>();
            fulltextPhraseFields.add(new SearchField(FIELD_NN + FIELD_POSTFIX_EXACT,new PSolFieldBoost(PHRASE_BOOST+0.03f,2.0f,OPT_BOOST),false,true,false,false,false,true));
            fulltextPhraseFields.add(new SearchField(FIELD_NT + FIELD_POSTFIX_EXACT,new PSolFieldBoost(PHRASE_BOOST+0.02f,2.0f,OPT_BOOST),false,true,false,false,false,true));
            fulltextPhraseFields.add(new SearchField(FIELD_NB + FIELD_POSTFIX_EXACT,new PSolFieldBoost(PHRASE_BOOST+0.01f,2.0f,OPT_BOOST),false,true,false,false,false,true));
            fulltextPhraseFields.add(new SearchField(FIELD_PATH_TRANSLATED + FIELD_POSTFIX_EXACT,new PSolFieldBoost(1.1f,true),false,true,false,false,false,true));
            fulltextPhraseFields.add(new SearchField(FIELD_KEYWORDS + FIELD_POSTFIX_EXACT,new PSolFieldBoost(1.0f,true),false,true,false,false,false,true));
            fulltextPhraseFields.add(new SearchField(FIELD_EXACTDATA,new PSolFieldBoost(1.1f,true),false,true,false,false,true,true));

            fulltextPhraseFields= FieldDefinitions.parseFieldConfiguration(config,"FULLTEXTSEARCH","PhraseFields",fulltextPhraseFields);

            // Wildcard fields use plain float boosts, from 1.3 for nn_exact down to 0.95 for
            // keywords_exact.
            fulltextWildcardFields = new ArrayList<>();
            fulltextWildcardFields.add(new SearchField(FIELD_NN + FIELD_POSTFIX_EXACT,1.3f));
            fulltextWildcardFields.add(new SearchField(FIELD_NT + FIELD_POSTFIX_EXACT,1.2f));
            fulltextWildcardFields.add(new SearchField(FIELD_NB + FIELD_POSTFIX_EXACT,1.1f));
            fulltextWildcardFields.add(new SearchField(FIELD_PATH_TRANSLATED + FIELD_POSTFIX_EXACT,1.0f));
            fulltextWildcardFields.add(new SearchField(FIELD_KEYWORDS + FIELD_POSTFIX_EXACT,0.95f));
            fulltextWildcardFields.add(new SearchField(FIELD_EXACTDATA,1.0f));

            fulltextWildcardFields= FieldDefinitions.parseFieldConfiguration(config,"FULLTEXTSEARCH","WildcardFields",fulltextWildcardFields);
            // Catalog boosts have no built-in defaults. Without SimilarityFactor entries,
            // catalogBoost stays null.
            catalogBoost = FieldDefinitions.readCatalogBoost(config);

            // Default row boosts are additive (multiply false). Config keys such as "eolFactor" or
            // "dirFactor" can change each one through readRowBoost.
            rowBoost = new RowBoost[5];

            rowBoost[0] = new RowBoost("eol","End of life",-0.1f,false,0x01);
            rowBoost[1] = new RowBoost("assist","Assistant",-0.1f,false,0x02);
            rowBoost[2] = new RowBoost("dir","Directory",-2.0f,false,0x04);
            rowBoost[3] = new RowBoost("doc","Document",-0.1f,false,0x08);
            rowBoost[4] = new RowBoost("nocad","No Geometry",-0.1f,false,0x10);

            readRowBoost(rowBoost,config);

            // NumUtils.getNumeric signals an unparsable value with NaN, and that case leaves the
            // 1.2 default in place.
            String strErpIndexBoost = config.getValue("ErpIndexBoost","FULLTEXTSEARCH");
            if ((strErpIndexBoost != null) && !strErpIndexBoost.isEmpty()) {
                double db = NumUtils.getNumeric(strErpIndexBoost);
                if (!Double.isNaN(db))
                    erpIndexBoost = (float) db;
            }

            // A parse failure is logged and keeps the 0.6 default, and the same applies to
            // WildcardLimit below.
            String accuracyAsString = config.getValue("Accuracy","INDEX:DYM");
            if ((accuracyAsString != null) && !accuracyAsString.isEmpty()) {
                try {
                    spellCheckerAccuracy = Float.parseFloat(accuracyAsString);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }

            String maxWildcardTermStr = config.getValue("WildcardLimit","FULLTEXTSEARCH");
            if ((maxWildcardTermStr != null) && !maxWildcardTermStr.isEmpty()) {
                try {
                    WILDCARD_COST_LIMIT = Long.parseLong(maxWildcardTermStr);
                } catch (Exception e) {
                    logger.error(e.getMessage());
                }
            }

            maxDistinctValues = config.getInt("MaxDistinctNumericValues","FULLTEXTSEARCH",25);

            readerStateCacheSize = config.getInt("ReaderStateCacheSize","FULLTEXTSEARCH",50);;

            disableRangeQuery = config.getBool("DisableRangeQuery","FULLTEXTSEARCH");
        }

    }

    /**
     * Builds a new FacetsConfig on each call. The DimConfig objects it returns are shared static
     * instances, so changing one affects every config this method has produced.
     */
    static public FacetsConfig getFacetsConfig() {
    	FacetsConfig fc = new FacetsConfig() {
            // Without this override, dimensions with no explicit setting would get Lucene's
            // single-valued default. Here every such dimension is multi-valued.
            @Override
            protected DimConfig getDefaultDimConfig() {
                return PS_DEFAULT_DIM_CONFIG;
            }
            
            // Variable facets go to their own index field; filter assistant ("f:") facets to another
            @Override
            public DimConfig getDimConfig(String dimName) {
            	// Text facets and the numvar/rangevar dimensions are routed by marker. "f:" goes
            	// to "$filterfacets", names with neither marker go to "$varfacets", and "c:" names
            	// without "f:" fall through. For example, "facet_numvar" goes to "$varfacets" and
            	// "facet_text_c:abc:len" gets the default config.
            	if (dimName.startsWith("facet_text_")||dimName.equals(FieldDefinitions.FACET_DIM_NUMVAR)||
                    dimName.equals(FieldDefinitions.FACET_DIM_RANGEVAR) ) {
                	if (dimName.contains("f:"))
                		return PS_FILTERASS_DIM_CONFIG;
                	else if (!dimName.contains("c:"))
                		return PS_VARFACETS_DIM_CONFIG;
                }
            	return super.getDimConfig(dimName);
            }
        };

    	// The tree path dimension gets its own index field, "index_treepath", and is both
    	// multi-valued and hierarchical, so one document can carry several paths.
    	fc.setIndexFieldName(FieldDefinitions.FACET_DIM_TREEPATH, FieldDefinitions.FACET_IDX_TREEPATH);
        fc.setMultiValued(FieldDefinitions.FACET_DIM_TREEPATH, true);
        fc.setHierarchical(FieldDefinitions.FACET_DIM_TREEPATH,true);
        
    	return fc;
    	
    }

    /**
     * The three shared DimConfig instances are set up in the static blocks that follow them, which
     * run during class initialization and so before any call to getFacetsConfig.
     */
    private static final FacetsConfig.DimConfig PS_DEFAULT_DIM_CONFIG=new FacetsConfig.DimConfig();
    
    static {
    	PS_DEFAULT_DIM_CONFIG.multiValued=true;
    }

    private static final FacetsConfig.DimConfig PS_VARFACETS_DIM_CONFIG=new FacetsConfig.DimConfig();
    
    static {
    	PS_VARFACETS_DIM_CONFIG.multiValued=true;
    	PS_VARFACETS_DIM_CONFIG.indexFieldName = FieldDefinitions.FacetType.toIndexName(FacetType.FacetVariable);
    }
    
    private static final FacetsConfig.DimConfig PS_FILTERASS_DIM_CONFIG=new FacetsConfig.DimConfig();

    static {
    	PS_FILTERASS_DIM_CONFIG.multiValued=true;
    	PS_FILTERASS_DIM_CONFIG.indexFieldName = FieldDefinitions.FacetType.toIndexName(FacetType.FacetFilterAssistant);
    }
    
    /**
     * Returns the shared list itself rather than a copy, so callers must not modify it. The same
     * holds for the unexpanded path of getNumericFields.
     */
    static public List<SearchField> getWildcardFields()
    {
        return fulltextWildcardFields;
    }

    /**
     * Without an ERP group, or if the ERP config is invalid or gives no combined group, the shared
     * list is returned. Otherwise a copy is returned with one extra clone of numbervalues. For
     * example, combined group "a" adds "a_numbervalues".
     */
    static public List<SearchField> getNumericFields(String erpGroup)
    {
        if ((erpGroup == null) || erpGroup.isEmpty())
            return fulltextNumericFields;

        ErpConfiguration erpConfig = ErpConfiguration.getInstance();
        if (erpConfig.isValid()) {
            String combinedGroup = erpConfig.getCombinedGroup(erpGroup);
            if ((combinedGroup != null) && !combinedGroup.isEmpty()) {
                for (SearchField field : fulltextNumericFields) {
                    if (field.getName().equals(FieldDefinitions.FIELD_LINE_NUMBER_VALUES)) {
                        // The copy is sized for one extra entry and keeps the original fields in
                        // their original order ahead of the ERP field.
                        List<SearchField> fields = new ArrayList<>(fulltextNumericFields.size() + 1);
                        fields.addAll(fulltextNumericFields);
                        try {
                            SearchField sf = field.clone(combinedGroup + '_' + field.getName());
                            fields.add(sf);
                        } catch (CloneNotSupportedException ignored) {
                            // If cloning fails, the caller silently gets the plain list without
                            // the ERP field.
                            return fulltextNumericFields;
                        }
                        return fields;
                    }
                }
            }
        }
        // This is also reached when config has removed numbervalues from the list, in which case
        // no ERP field is added.
        return fulltextNumericFields;
    }

    static public List<SearchField> getExactFields(List<String> langList, String erpGroup)
    {
        return getLanguageFields(langList,fulltextExactFields, erpGroup);
    }

    static public List<SearchField> getTextualFields(List<String> langList, String erpGroup)
    {
        return getLanguageFields(langList,fulltextTextualFields, erpGroup);
    }

    static public List<SearchField> getPhraseFields(List<String> langList, String erpGroup) {
        return getLanguageFields(langList,fulltextPhraseFields, erpGroup);
    }

    /**
     * Expands a base list into concrete field names. For example, with languages
     * ["german","english"] and combined group "a", fulltext field "x" gives "x_german_lang",
     * "a_x_german_lang", "x_english_lang" and "a_x_english_lang".
     */
    private static List<SearchField> getLanguageFields(List<String> langList, List<SearchField> fieldList, String erpGroup)
    {
        // An empty prefix means no ERP variants at all, which also covers an invalid ERP config or
        // an empty combined group.
        String erpGroupPrefix = "";
        if ((erpGroup != null) && !erpGroup.isEmpty()) {
            ErpConfiguration erpConfig = ErpConfiguration.getInstance();
            if (erpConfig.isValid()) {
                String combinedGroup = erpConfig.getCombinedGroup(erpGroup);
                if ((combinedGroup != null) && !combinedGroup.isEmpty())
                    erpGroupPrefix = combinedGroup + '_';
            }
        }

        List<SearchField> fields = new ArrayList<>();
        for (SearchField field : fieldList) {
            String language;
            
            String fieldName = field.getName();
            String erpFieldName = null;
            // Only fulltext fields get an ERP-prefixed name. Other fields are expanded by language
            // only.
            if (field.isFulltext() && !erpGroupPrefix.isEmpty())
                erpFieldName = erpGroupPrefix + fieldName;

            // Language fields appear only in their per-language forms, so an empty langList
            // removes them from the result entirely.
            if (field.isLanguageField()) {
                for (String lang:langList) {
                    language = lang;

                    createSearchField(fields,field,fieldName,language);
                    if (erpFieldName != null) {
                        createSearchField(fields,field,erpFieldName,language);
                    }
                }
            }
            else {
                // For a field that is not a language field, the ERP variant is placed before the
                // original, and both keep the original boost handler and flags.
                if (field.isFulltext() && !erpGroupPrefix.isEmpty()) {
                    SearchField lfield = new SearchField(erpFieldName, field.getBoostHandler(), field.isLanguageField(), field.isTokenized(), field.isOptional(), field.isExact(), field.isFulltext(), field.isCommonField());
                    if (field.isDocField()){
                        lfield.setIsDocField(true);
                    }
                    fields.add(lfield);
                }
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * Appends one per-language copy named "<fieldName>_<language>_lang", for example
     * "nn_german_lang". The copy keeps all flags of the source field and gets the
     * language-specific settings.
     */
    private static void createSearchField(List<SearchField> fields,SearchField field,String fieldName,String language)
    {
        StringBuilder builder;
        builder = new StringBuilder();
        builder.append(fieldName);
        builder.append('_');
        builder.append(language);
        builder.append(FieldDefinitions.FIELD_POSTFIX_LANG);

        SearchField lfield = new SearchField(builder.toString(), field.getBoostHandler(), field.isLanguageField(), field.isTokenized(), field.isOptional(), field.isExact(), field.isFulltext(), field.isCommonField());
        if (field.isDocField())
            lfield.setIsDocField(true);

        evaluateLanguageFieldSettings(lfield, language);
        fields.add(lfield);
    }

    /**
     * Only German changes anything: it marks the field as a compound field. Any other language
     * leaves the field unchanged.
     */
    static public void evaluateLanguageFieldSettings(SearchField field,String language)
    {
        switch (language) {
            case "german":
                field.setIsCompoundField(true);
                break;
        }
    }

    public enum KeyWordType {
    	NoKeyWord,
   	    StringKeyWord,
   	    NumericKeyWord,
   	    IntKeyWord
    }
    
    /**
     * lineid, linesubid, lic_low and lic_up are integer keywords, and any "col_number_" field is
     * numeric. Every other name, including text and tag columns, is a string keyword.
     */
    static public KeyWordType getKeyWordType(String fieldName) {
	    KeyWordType fKeyWordType;
	    if (fieldName.compareTo(FieldDefinitions.FIELD_LINEID)==0) {
		    fKeyWordType	= KeyWordType.IntKeyWord;
	    }
	    else if (fieldName.compareTo(FieldDefinitions.FIELD_LINESUBID)==0) {
		    fKeyWordType	= KeyWordType.IntKeyWord;
	    }
	    else if (fieldName.compareTo(FieldDefinitions.FIELD_LIC_LOW)==0) {
		   fKeyWordType	= KeyWordType.IntKeyWord;
	    }
	    else if (fieldName.compareTo(FieldDefinitions.FIELD_LIC_UP)==0) {
		   fKeyWordType	= KeyWordType.IntKeyWord;
	    }
	    else if (fieldName.startsWith(FieldDefinitions.FIELD_COLUMN_NUMBER_PREFIX)) {
            fKeyWordType	= KeyWordType.NumericKeyWord;
        }
        else {
		    fKeyWordType	= KeyWordType.StringKeyWord;
	    }
	    return fKeyWordType;
    }

    /**
     * Builds the fields to search for a variable. A dotted name is split at the last dot into
     * class and variable, for example "Abc.Len" gives class "Abc" and variable "Len".
     */
    static public List<SearchField> getSearchFieldsForVariable(String name,List<String> langList,boolean numeric) {
    	SearchField lfield;
    	String varName=null;
    	String clsName=null;
    	
    	int pos = name.lastIndexOf(".");
    	if (pos!=-1) {
    		varName	= name.substring(pos+1);
    		clsName = name.substring(0,pos);
    	}
    	else {
    		varName	= name;
    	}

    	List<SearchField> result = new ArrayList<>();
    	
    	if (clsName!=null) {
    		// With a class the name uses the "c:" form. For example, numeric gives
    		// "col_number_c:abc:len", and text gives one "col_text_c:abc:len_<language>_lang"
    		// field per language.
    		String fname = getIndexFieldNameForEClassVariable(clsName,varName,numeric);
    		
    		if (numeric) {
    			result.add(new SearchField(fname));
    		}
    		else {
			    for (String language : langList) {
				    String langFieldName = fname + '_' +
						    language +
						    FIELD_POSTFIX_LANG;
				    lfield = new SearchField(langFieldName);
				    evaluateLanguageFieldSettings(lfield,language);

				    result.add(lfield);
			    }
    		}
    	}
    	else {
    		// Without a class a numeric variable maps to a single "col_number_<var>" field. A text
    		// variable maps to one "col_text_<var>_<language>_lang" field per language, so an
    		// empty langList returns an empty list.
    		if (numeric) {
    			String fname = getIndexFieldNameForVariable(varName,numeric);
    			result.add(new SearchField(fname));
    		}
    		else {
			    for (String language : langList) {
				    StringBuilder builder = new StringBuilder();
				    builder.append(FIELD_COLUMN_TEXT_PREFIX);
				    builder.append(varName.toLowerCase());
				    builder.append('_');
				    builder.append(language);
				    builder.append(FIELD_POSTFIX_LANG);
				    lfield = new SearchField(builder.toString());
				    evaluateLanguageFieldSettings(lfield,language);

				    result.add(lfield);
			    }
    		}
    	}
    	
    	return result;
    }
    
    
    /**
     * Works like the initializer loop that seeds the exact list. Tokenized clones are marked
     * exact, untokenized ones are cloned unchanged, and a field whose clone fails is left out.
     */
    static public List<SearchField> toExactFields(List<SearchField> textFields)
    {
        List<SearchField> exactFieldList = new ArrayList<>();

        for (SearchField searchField:textFields) {
        	try {
	            SearchField exactField = (SearchField) searchField.clone();
	            if (exactField.isTokenized()) {
	                exactField.setIsExact(true);
	            }
	            exactFieldList.add(exactField);
	        } catch (CloneNotSupportedException ignored) {
	        }
        }
        return exactFieldList;
    }

    
    /**
     * Lower-cases the variable behind the number or text column prefix, for example ("Len", true)
     * gives "col_number_len".
     */
    public static String getIndexFieldNameForVariable(String variable,boolean numeric) {
    	StringBuilder sb=new StringBuilder();
    	
    	if (numeric) {
    		sb.append(FieldDefinitions.FIELD_COLUMN_NUMBER_PREFIX);
    		sb.append(variable.toLowerCase());
    	}
    	else {
    		sb.append(FieldDefinitions.FIELD_COLUMN_TEXT_PREFIX);
    		sb.append(variable.toLowerCase());
    	}
    	
    	return sb.toString();
    }

    public static String getIndexFieldNameForEClassVariable(String cls,String variable,boolean numeric) {
        StringBuilder sb=new StringBuilder();

        // The check is case-sensitive and runs before lowercasing, so only lowercase "c:" or "f:"
        // counts as already formatted.
        boolean isFormatted = (variable.startsWith("c:") || variable.startsWith("f:"));

        if (numeric) {
            sb.append(FIELD_COLUMN_NUMBER_PREFIX);
        }
        else {
            sb.append(FIELD_COLUMN_TEXT_PREFIX);
        }

        // An unformatted variable becomes "c:<class>:<variable>". A formatted one is used as it
        // stands and the class is ignored, for example ("X","f:Y",false) gives "col_text_f:y".
        if (!isFormatted) {
            sb.append("c:");
            sb.append(cls.toLowerCase());
            sb.append(':');
            sb.append(variable.toLowerCase());
        }
        else {
            sb.append(variable.toLowerCase());
        }

        return sb.toString();
    }
    
    /**
     * Covers lineid, linesubid, "col_number_" columns, numbervalues and topoanyvalue. Unlike
     * getKeyWordType, it does not list lic_low or lic_up.
     */
    static public boolean isNumberField(String field)  {
	    if (field.compareTo(FieldDefinitions.FIELD_LINEID)==0)
		    return true;
	    else
	    if (field.compareTo(FieldDefinitions.FIELD_LINESUBID)==0)
		    return true;

	    if (field.startsWith(FieldDefinitions.FIELD_COLUMN_NUMBER_PREFIX))
		    return true;

	    if (field.compareTo(FieldDefinitions.FIELD_LINE_NUMBER_VALUES)==0)
	        return true;

        if (field.compareTo(FieldDefinitions.FIELD_TOPOANYVALUE)==0)
            return true;

	    return false;
    }

    public static boolean isTranslatedField(String field) {
    	return field.endsWith(FIELD_POSTFIX_LANG);
    }
    
    /**
     * Compares the text just before "_lang" with each ICU language. For example,
     * "nn_japanese_lang" matches "japanese" at pos minus 8. A negative offset simply makes
     * regionMatches return false.
     */
    public static boolean isICUTokenized(String field) {
        if (field.endsWith(FIELD_POSTFIX_LANG)) {
            int pos = field.length() - FIELD_POSTFIX_LANG.length();
            for (String lang:icuLanguages)
            	if (field.regionMatches(pos - lang.length(),lang,0,lang.length()))
            		return true;
        }
        return false;
    }
    
    /**
     * Names missing from languageGroups, including null, map to Default.
     */
    public static LanguageGroup getLanguageGroup(String language) {
    	return languageGroups.getOrDefault(language,LanguageGroup.Default);
    }
    
    // position of the '_' before the language of a field; a language name may contain a '_' itself
    private static int getLanguagePos(String field) {
        // "chinese_traditional" is the only such key at present. Without this check, the
        // lastIndexOf below would stop at the '_' inside it and give "traditional" as the
        // language.
        for (String lang:languageGroups.keySet())
            if ((lang.indexOf('_') != -1) && field.endsWith('_' + lang + FIELD_POSTFIX_LANG))
                return field.length() - FIELD_POSTFIX_LANG.length() - lang.length() - 1;
        // Searches backwards from just before "_lang". For "col_text_len_german_lang" it finds the
        // '_' in front of "german".
        return field.lastIndexOf('_',field.length()-6);
    }

    /**
     * Assumes the name ends with the five-character "_lang" suffix and cuts the language out
     * between getLanguagePos and that suffix. For example, "nn_german_lang" gives "german", and a
     * name with no '_' gives null.
     */
    public static String getLanguageOfField(String field) {
    	String result = null;
    	int pos = getLanguagePos(field);
    	if (pos != -1) {
    		result = field.substring(pos+1,field.length()-5);
    	}
    	return result;
    }
    
    /**
     * Splits a per-language field into its language and variable name, and returns null if either
     * part comes out empty.
     */
    public static PGenericPair<String,String> getLanguageAndVarName(String field) {
    	String language="";
    	String varName="";
    	int pos2;
        int pos = getLanguagePos(field);

    	if (pos!= -1) {
    		language = field.substring(pos+1,field.length()-5);

    		// A known prefix marks where the variable starts, so variables that contain '_' stay
    		// whole. For example, "col_text_a_b_german_lang" gives "a_b", and
    		// "col_text_tags_x_german_lang" gives "tags_x".
    		if (field.startsWith(FieldDefinitions.FIELD_COLUMN_TEXT_PREFIX))
    			pos2 = FieldDefinitions.FIELD_COLUMN_TEXT_PREFIX.length()-1;
    		else
            if (field.startsWith(FieldDefinitions.FACET_PREFIX + "text_"))
                pos2 = (FieldDefinitions.FACET_PREFIX + "text_").length() - 1;  
            else
            if (field.startsWith(FieldDefinitions.FACET_PREFIX + "erp_"))
                pos2 = (FieldDefinitions.FACET_PREFIX + "erp_").length() - 1;  
            else
    			pos2 = field.lastIndexOf('_',pos-1);

    		// In the fallback the variable is the text between the two underscores nearest the
    		// language, so "nn_german_lang" yields no variable and the method returns null.
    		if (pos2!= -1) {
    			varName = field.substring(pos2+1,pos);
    		}
    	}
    	
        if ((language.isEmpty()) || (varName.isEmpty()))
            return null;

        return new PGenericPair<>(language, varName);
    }

    /**
     * Assumes a "facet_erp_" prefix and returns the text between that prefix and the language. For
     * example, "facet_erp_color_english_lang" gives "color". It returns "" if no language position
     * is found.
     */
    public static String getVarNameFromErpFacet(String field) {
        String varName = "";
        int pos = getLanguagePos(field);
        if (pos != -1) {
            int pos2 = (FACET_PREFIX+"erp_").length();
            varName = field.substring(pos2,pos);
        }
        return varName;
    }

    /**
     * True for the fixed names in untokenizedFields and for any name ending in "_erp_flag".
     */
    public static boolean isUntokenizedField(String field) {
        if (untokenizedFields.contains(field))
            return true;

        return field.endsWith(FieldDefinitions.FIELD_POSTFIX_ERP_FLAG);
    }

    /**
     * Looks only at the configured textual fields and matches names exactly, so expanded names
     * such as "nn_german_lang" fall back to the shared default. The syn and standard lookups below
     * work the same way.
     */
    public static PSolExactBoost getExactTermBoost(String fieldName, boolean numeric) {
        for (SearchField field:fulltextTextualFields)
            if (field.getName().equals(fieldName) && (field.getExactTermBoost(numeric) != null))
                return field.getExactTermBoost(numeric);

        return getDefaultExactTermBoost(numeric);
    }

    public static PSolExactBoost getSynTermBoost(String fieldName) {
        for (SearchField field:fulltextTextualFields)
            if (field.getName().equals(fieldName) && (field.getSynTermBoost() != null))
                return field.getSynTermBoost();

        return getDefaultSynTermBoost();
    }

    public static PSolStandardBoost getStandardBoost(String fieldName) {
        for (SearchField field:fulltextTextualFields)
            if (field.getName().equals(fieldName) && (field.getStandardBoost() != null))
                return field.getStandardBoost();

        return getDefaultStandardBoost();
    }

    /**
     * Numeric lookups get the 1.5 default and all others the 1.11 default. Both are shared
     * instances, which is why parseFieldConfiguration clones them before applying changes.
     */
    private static PSolExactBoost getDefaultExactTermBoost(boolean numeric) {
        return (numeric && (defaultNumericExactTermBoost != null)) ? defaultNumericExactTermBoost : defaultExactTermBoost;
    }

    private static PSolExactBoost getDefaultSynTermBoost() {
        return defaultSynTermBoost;
    }

    private static PSolStandardBoost getDefaultStandardBoost() {
        return defaultStandardBoost;
    }

    /**
     * Reads one field-list key from a config block. A missing or empty value keeps
     * defaultDefinition. A value starting with '{' is read as JSON with per-field options, and
     * anything else as a comma-separated list of names.
     */
    private static List<SearchField> parseFieldConfiguration(PConfig config,String block, String key,List<SearchField> defaultDefinition) {
        String fieldDef =config.getValue(key,block);
        if ((fieldDef == null) || fieldDef.isEmpty())
            return defaultDefinition;

        String fieldName;
        // In JSON form only the named fields are kept, each as a clone of the matching default.
        // Names not found in the defaults are skipped.
        if (fieldDef.charAt(0) == '{') {
            List<SearchField> result = new ArrayList<>();
            JSONObject jRoot = new JSONObject(fieldDef);
            String[] fieldNameList =  JSONObject.getNames(jRoot);

            for(String name:fieldNameList) {
                fieldName = name;

                SearchField field = getFieldFromList(fieldName,defaultDefinition);
                if (field != null) {
                    try {
                        SearchField newField = (SearchField) field.clone();
                        JSONObject jField = jRoot.getJSONObject(name);
                        if (jField != null)
                        {
                            // "og", "ug" and "step" set the boost handler parts one by one.
                            // Setting "step" also turns on needPositions.
                            if (jField.has("og")) {
                                newField.getBoostHandler().setOg((float) jField.getDouble("og"));
                            }
                            if (jField.has("ug")) {
                                newField.getBoostHandler().setUg((float) jField.getDouble("ug"));
                            }
                            if (jField.has("step")) {
                                newField.getBoostHandler().setStep((float) jField.getDouble("step"));
                                newField.getBoostHandler().setNeedPositions(true);
                            }
                            // "boost" is applied after og/ug/step and overwrites them. For
                            // example, {"nn":{"boost":2.5}} sets og and ug to 2.5, step to 0 and
                            // needPositions to false.
                            if (jField.has("boost")) {
                                PSolFieldBoost boost = newField.getBoostHandler();
                                float value = (float) jField.getDouble("boost");
                                boost.setOg(value);
                                boost.setUg(value);
                                boost.setStep(0f);
                                boost.setNeedPositions(false);
                            }
                            // Each boost override starts from a clone of the shared default and
                            // changes only the keys given. This leaves the default untouched for
                            // other fields.
                            if (jField.has("exactBoost")) {
                                JSONObject jBoost = jField.getJSONObject("exactBoost");
                                PSolExactBoost exactBoost = (PSolExactBoost) getDefaultExactTermBoost(false).clone();
                                parseBoostObject(jBoost,exactBoost);
                                newField.setExactTermBoost(exactBoost);
                            }
                            if (jField.has("numericExactBoost")) {
                                JSONObject jBoost = jField.getJSONObject("numericExactBoost");
                                PSolExactBoost exactBoost =(PSolExactBoost) getDefaultExactTermBoost(true).clone();
                                parseBoostObject(jBoost,exactBoost);
                                newField.setNumericExactTermBoost(exactBoost);
                            }
                            if (jField.has("synBoost")) {
                                JSONObject jBoost = jField.getJSONObject("synBoost");
                                PSolExactBoost synBoost = (PSolExactBoost) getDefaultSynTermBoost().clone();
                                parseBoostObject(jBoost,synBoost);
                                newField.setSynTermBoost(synBoost);
                            }
                            if (jField.has("lowprioBoost")) {
                                JSONObject jBoost = jField.getJSONObject("lowprioBoost");
                                PSolStandardBoost stdBoost = (PSolStandardBoost) getDefaultStandardBoost().clone();
                                if (jBoost.has("low")) {
                                    stdBoost.setLowPrioBoost((float) jBoost.getDouble("low"));
                                }
                                newField.setStandardBoost(stdBoost);
                            }
                            // "needPositions" is read last, so it wins over anything that "step"
                            // or "boost" set.
                            if (jField.has("exact")) {
                                newField.setIsExact(jField.getBoolean("exact"));
                            }
                            if (jField.has("needPositions")) {
                                newField.getBoostHandler().setNeedPositions(jField.getBoolean("needPositions"));
                            }
                        }
                        result.add(newField);
                    } catch (CloneNotSupportedException ignored) {
                    }
                }
            }
            return result;
        }
        else {
            List<SearchField> result = new ArrayList<>();
            // Names are compared verbatim, so "nn, nt" looks for " nt" and drops it. The defaults
            // are added as they are, not cloned, in the order of the config.
            String []fieldNameList = fieldDef.split(",");
            for(String name:fieldNameList) {
                fieldName = name;

                SearchField field = getFieldFromList(fieldName,defaultDefinition);
                if (field != null)
                    result.add(field);
            }
            return result;
        }
    }

    /**
     * Copies only the keys that are present (factor, mid, last, low) into the boost. Missing keys
     * keep the values of the cloned default.
     */
    private static void parseBoostObject(JSONObject jBoost,PSolExactBoost boost) {
        if (jBoost.has("factor")) {
            boost.setDefaultBoost((float) jBoost.getDouble("factor"));
        }
        if (jBoost.has("mid")) {
            boost.setMidFactor((float) jBoost.getDouble("mid"));
        }
        if (jBoost.has("last")) {
            boost.setLastFactor((float) jBoost.getDouble("last"));
        }
        if (jBoost.has("low")) {
            boost.setLowPrioBoost((float) jBoost.getDouble("low"));
        }
    }

    /**
     * Returns the first field with exactly this name, or null, which makes the callers skip that
     * name.
     */
    private static SearchField getFieldFromList(String fieldName,List<SearchField> list) {
        for (SearchField field:list)
            if (field.getName().equals(fieldName))
                return field;

        return null;
    }

    /**
     * Entries take the form "name=factor" or "prefix*=factor". For example, "abc*=1.5" gives
     * catalog "abc", byPrefix true and factor 1.5.
     */
    private static CatalogBoost[] readCatalogBoost(PConfig config) {
        String []boostDefList=config.getStringArray("SimilarityFactor","FULLTEXTSEARCH");
        if ((boostDefList == null)||(boostDefList.length==0))
            return null;

        // The array has one slot per config entry. An entry without '=' or with an unparsable
        // factor leaves its slot null.
        CatalogBoost[] boostList = new CatalogBoost[boostDefList.length];
        String catalog;
        int pos;
        boolean byPrefix;
        float factor;

        for (int i = 0; i < boostDefList.length; ++i) {
            String boostDef = boostDefList[i];
            pos = boostDef.indexOf('=');
            if (pos != -1) {
                // The '*' must come directly before '=' and is removed from the catalog name.
                if (pos > 0 && boostDef.charAt(pos-1) == '*') {
                    catalog = boostDef.substring(0,pos-1);
                    byPrefix = true;
                }
                else {
                    catalog = boostDef.substring(0,pos);
                    byPrefix = false;
                }
                try {
                    factor = Float.parseFloat(boostDef.substring(pos + 1));
                    boostList[i] = new CatalogBoost(catalog,byPrefix,factor);
                }catch(NumberFormatException ex){
                    logger.error(ex.getMessage());
                }
            }
        }
        return boostList;
    }

    /**
     * Each rule reads the key "<id>Factor" from FULLTEXTSEARCH. A missing or empty value keeps the
     * built-in factor.
     */
    private static void readRowBoost(RowBoost[] rowBoost,PConfig config) {
        String valAsString;

        for (RowBoost item:rowBoost) {
            valAsString=config.getValue(item.id+"Factor","FULLTEXTSEARCH");
            if ((valAsString == null)||valAsString.isEmpty())
                continue;

            try {
                // A leading '*' switches to multiplication. A negative value is read as a
                // reduction from 1, so "*-0.3" gives factor 0.7.
                if (valAsString.startsWith("*")) {
                    valAsString = valAsString.substring(1);
                    item.multiply = true;
                    item.factor = Float.parseFloat(valAsString);
                    if (item.factor < 0)
                        item.factor = 1.0f + item.factor;
                } else {
                    // Without '*' the value is used as it is and the rule is additive. For
                    // example, "-0.5" gives factor -0.5.
                    item.factor = Float.parseFloat(valAsString);
                    item.multiply = false;
                }
            }catch(NumberFormatException ex){
                logger.error(ex.getMessage());
            }
        }
    }

    public static float getSpellCheckerAccuracy() {
        return spellCheckerAccuracy;
    }

    /**
     * Always returns 3, because no config key changes this value.
     */
    public static int getSpellCheckerLengthAccuracy() {
        return spellCheckerLengthAccuracy;
    }

}
