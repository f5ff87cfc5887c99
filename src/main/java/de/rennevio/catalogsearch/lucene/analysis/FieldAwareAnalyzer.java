/*
 * Holds the Lucene analysis chain for each field, picking a tokenizer and filters from the field
 * name. createComponents strips an optional "_ex" suffix and then one of "_pre" or "_wld", which
 * turn on exact, prefix or wildcard handling. It then routes keyword, number,
 * ordernumber/typecode, classid, exact-data and free-text fields to their own chains, and
 * free-text translated fields get a chain for their language. Most language chains share
 * createLanguageTokenizer and createLanguageCommonTokenizer, which put word splitting first and
 * folding, lowercasing and deduplication last. German dictionaries are read from disk on first use
 * and cached in static maps shared by all instances under one lock, and the isIndexer flag set at
 * construction switches some filters between indexing and query behaviour.
 */
package de.rennevio.catalogsearch.lucene.analysis;

import de.rennevio.catalogsearch.lucene.FieldDefinitions;
import de.rennevio.catalogsearch.lucene.analysis.filter.ASCIIFoldingFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.AppendModeFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.ClassidFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.CompoundWordTokenFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.DebugPrintTermFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.DuplicateTokenFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.ElisionFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.EnglishPossessiveFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.ExactFlagFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.GermanNormalizationFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.RemoveDuplicateTokenFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.SplitLetterNumberFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.TypeToKeywordFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.TypecodeFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.WildcardFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.WordDelimiterGraphFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.ZeroFilter;
import de.rennevio.catalogsearch.lucene.analysis.filter.icu.ICUTokenizer;
import de.rennevio.util.PFile;
import de.rennevio.util.PLogger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.CharArrayMap;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.KeywordTokenizer;
import org.apache.lucene.analysis.core.LowerCaseFilter;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.en.PorterStemFilter;
import org.apache.lucene.analysis.es.SpanishLightStemFilter;
import org.apache.lucene.analysis.fr.FrenchLightStemFilter;
import org.apache.lucene.analysis.it.ItalianLightStemFilter;

public class FieldAwareAnalyzer extends Analyzer
{
    //----------------------------------------------------------------------
    static private PLogger logger = new PLogger(FieldAwareAnalyzer.class.getSimpleName());
    /**
     * Caches keyed by language name, filled on first request and never cleared; both maps are only
     * touched while holding globalLock.
     */
    static private Map<String,CharArrayMap<char[]>> stemmedDict = new HashMap<>();
    static private Map<String,CharArrayMap<char[]>> synDict = new HashMap<>();
    static private final Object globalLock = new Object();

    //----------------------------------------------------------------------
    // get stemmer dictionary
    static public CharArrayMap<char[]> getStemmedDict( String language )
    {
        // The lock makes the check-then-load atomic, so concurrent first callers read a language's
        // file once and all get the same map instance.
        synchronized(globalLock) {
            CharArrayMap<char[]> dict = stemmedDict.get(language);
            if (dict == null) {
                // Whatever readDictionary returns is cached, so an empty or partly filled map from
                // a missing or unreadable file stays in use for the life of the process.
                dict = readDictionary("stemmer",language);
                stemmedDict.put(language, dict);
            }
            return dict;
        }
    }

    //----------------------------------------------------------------------
    // get synonym dictionary
    static public CharArrayMap<char[]> getSynonymDict(String language)
    {
        // Same lazy load-and-cache pattern as getStemmedDict, but for the synonyms directory and
        // its own map.
        synchronized(globalLock) {
            CharArrayMap<char[]> dict = synDict.get(language);
            if (dict == null) {
                dict = readDictionary("synonyms",language);
                synDict.put(language, dict);
            }
            return dict;
        }
    }

    //----------------------------------------------------------------------
    private static CharArrayMap<char[]> readDictionary(String dictType, String language)
    {
        CharArrayMap<char[]> dict = null;
        try
        {
            // A line without a tab is stored with this shared zero-length array as its value
            // instead of allocating one per entry.
            char[] emptyList = {}; //memory optimization: all entries with no replacement point to the same empty list
            // The second argument makes lookups ignore case, so a token matches an entry whatever
            // its casing.
            dict = new CharArrayMap<>(1024,true);

            // The path is built from the dictionary type and language, so for example the German
            // stemmer file is "stemmer/german.dict" under the search setup directory.
            byte[] fileContents = PFile.readFileContents("$CADENAS_SETUP/search/"+dictType+"/"+language+".dict");
            // When no contents come back the empty map created above is returned and cached as is.
            if (fileContents!=null) {
                InputStream is = new ByteArrayInputStream( fileContents );
                // Both resources are closed on exit; the reader wraps the same byte stream,
                // decoding it as UTF-8.
                try(InputStream stream = is;
                    BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                    String s = null;
                    while ((s = br.readLine()) != null) {
                        // Trimming first means leading and trailing whitespace never becomes part
                        // of a key or value, and a blank line becomes an empty key.
                        s = s.trim();
                        // Only the first tab splits the line: for "abc\tde\tf" the key is "abc"
                        // and the value is "de\tf", since the value runs to the end of the line.
                        int pos = s.indexOf('\t');
                        if (pos == -1) {
                            dict.put(s, emptyList);
                        } else {
                            char word[] = new char[pos];
                            // Length of the text after the tab: for "Häuser\tHaus" pos is 6 and
                            // length is 11, giving 11 - 6 - 1 = 4 chars for "Haus".
                            char stemmed[] = new char[s.length() - pos - 1];
                            s.getChars(0, pos, word, 0);
                            s.getChars(pos + 1, s.length(), stemmed, 0);
                            dict.put(word, stemmed);
                        }
                    }
                }
            }
        }
        catch( IOException ex ) {
            // The exception is only logged, so callers still receive the map with whatever lines
            // were read before the failure.
            logger.error("can not read dictionary for language "+language);
        }
        return dict;
    }

    /**
     * True when building chains for indexing; it is passed to ClassidFilter and
     * CompoundWordTokenFilter and decides whether AppendModeFilter is added.
     */
    private final boolean _isIndexer;

    //----------------------------------------------------------------------
    public FieldAwareAnalyzer( boolean isIndexer )
    {
        // Components are cached per field name because each name, suffixes included, can yield a
        // different chain.
        super(PER_FIELD_REUSE_STRATEGY);
        _isIndexer = isIndexer;
    }

    //----------------------------------------------------------------------
    @Override
    public int getPositionIncrementGap(String fieldName)
    {
        // Adds one position between successive values of the same field, so the last token of one
        // value and the first token of the next are not adjacent.
        return 1;
    }

    //----------------------------------------------------------------------
    @Override
    public TokenStreamComponents createComponents( String fullFieldName )
    {
        // fullFieldName is kept unchanged for the debug filter label while fieldName is stripped
        // of its suffixes.
        String fieldName = fullFieldName;
        boolean isPrefixQuery = false;
        boolean isExactQuery = false;
        boolean isWildcardQuery = false;
        // "_ex" is checked before the other suffixes, so "x_pre_ex" yields field "x" with exact
        // and prefix set, while "x_ex_pre" yields field "x_ex" with only prefix set.
        if ( fieldName.endsWith("_ex") )
        {
            fieldName = fieldName.substring(0,fullFieldName.length() - "_ex".length() );
            isExactQuery = true;
        }
        // Prefix and wildcard are exclusive: at most one of these two suffixes is stripped.
        if ( fieldName.endsWith("_pre") )
        {
            fieldName = fieldName.substring(0,fieldName.length() - "_pre".length() );
            isPrefixQuery = true;
        }
        else if ( fieldName.endsWith("_wld") )
        {
            fieldName = fieldName.substring(0,fieldName.length() - "_wld".length() );
            isWildcardQuery = true;
        }

        if ( FieldDefinitions.isUntokenizedField(fieldName) || FieldDefinitions.isNumberField(fieldName) )
        {
            // Emits the whole value as a single token with no lowercasing or other filtering.
            return new TokenStreamComponents(new KeywordTokenizer());
        }
        else
        if ( fieldName.equals("ordernumber") || fieldName.equals("typecode") )
        {
            KeywordTokenizer src = new KeywordTokenizer();
            // Order numbers and type codes keep the whole value as one token for TypecodeFilter to
            // process.
            TokenStream stream = createOrdernoTypecodeTokenizer( src, isExactQuery );
            return new TokenStreamComponents(src, stream);
        }
        else
        if ( fieldName.equals("classid") )
        {
            KeywordTokenizer src = new KeywordTokenizer();
            TokenStream stream = new LowerCaseFilter( src );
            // Lowercasing happens before ClassidFilter sees the single token.
            stream = new ClassidFilter(stream,_isIndexer);
            return new TokenStreamComponents(src, stream);
        }
        else
        if ( fieldName.endsWith("_exact") || fieldName.equals("exactdata"))
        {
            WhitespaceTokenizer src = new WhitespaceTokenizer();
            TokenStream stream = new LowerCaseFilter( src );
            stream = new ExactFlagFilter( stream );
            return new TokenStreamComponents(src,stream);
        }
        else
        {
            Tokenizer src;
            TokenStream stream;
            boolean isIcuTokenized;

            // The wildcard flag is passed to the ICU tokenizer; the whitespace tokenizer takes no
            // such option.
            if ( FieldDefinitions.isICUTokenized(fieldName) )
            {
                src = new ICUTokenizer(isWildcardQuery);
                isIcuTokenized = true;
            }
            else
            {
                src = new WhitespaceTokenizer();
                isIcuTokenized = false;
            }
            stream = src;

            if ( isExactQuery )
            {
                // Only fields whose language is "english" keep possessives in the word delimiter
                // step; a field with no language keeps the default false.
                boolean keepEnglishPossessive = false;
                String langOfField = FieldDefinitions.getLanguageOfField(fieldName);
                if ( langOfField!=null ) {
                    keepEnglishPossessive = langOfField.equals("english");
                }
                // Exact queries skip the language chains, so no stemming, folding or dictionary
                // lookup is applied.
                stream = createExactSearchTokenizer(src,isWildcardQuery,isIcuTokenized,keepEnglishPossessive);
            }
            else if ( FieldDefinitions.isTranslatedField(fieldName) )
            {
                String language = FieldDefinitions.getLanguageOfField(fieldName);
                if ( language == null )
                {
                    // A translated field without a known language falls back to the
                    // language-neutral chain.
                    stream = createDefaultTokenizer(stream,isWildcardQuery);
                }
                else if ( language.equals("german") )
                {
                    stream = createGermanTokenizer(stream,isPrefixQuery,isWildcardQuery);
                }
                else if ( language.equals("english") )
                {
                    stream = createEnglishTokenizer(stream,isWildcardQuery);
                }
                else if ( language.equals("french") )
                {
                    stream = createFrenchTokenizer(stream);
                }
                else if ( language.equals("italian") )
                {
                    stream = createItalianTokenizer(stream);
                }
                else if ( language.equals("spanish") )
                {
                    stream = createSpanishTokenizer(stream);
                }
                else if ( language.equals("korean") ||
                          language.startsWith("chinese") ||
                          language.equals("japanese") )
                {
                    stream = createCJKTokenizer(stream);
                }
                else {
                    // Languages without their own chain, such as one not listed above, use the
                    // default chain.
                    stream = createDefaultTokenizer(stream,isWildcardQuery);
                }
            }
            else
            {
                stream = createDefaultTokenizer(stream,isWildcardQuery);
            }

            if (logger.traceEnabled()) {
              // Wraps the finished chain so it logs terms labelled with the full field name,
              // suffixes included.
              stream = new DebugPrintTermFilter(fullFieldName,stream);
            }

            if ( _isIndexer ) {
                // Added last so it wraps the whole chain, and only when indexing.
                stream = new AppendModeFilter(stream);
            }

            // The tokenizer is passed separately so Lucene can set the reader on it while
            // consumers read from the end of the chain.
            return new TokenStreamComponents(src,stream);
        }
    }

    //----------------------------------------------------------------------
    private TokenStream createExactSearchTokenizer(TokenStream in, boolean isWildcardQuery, boolean isIcuTokenized, boolean keepEnglishPossessive)
    {
        TokenStream stream;
        if ( isIcuTokenized ) {
            // ICU-tokenized text is only split between letters and digits; the word delimiter
            // filter is used for the other tokenizers.
            stream = new SplitLetterNumberFilter( in );
        } else {
            stream = addWordDelimeterFilter(in,keepEnglishPossessive,isWildcardQuery);
        }
        if ( isWildcardQuery ) {
            stream = new WildcardFilter( stream );
        }
        // Lowercasing follows the wildcard filter, and deduplication comes last so it sees the
        // lowercased terms.
        stream = new LowerCaseFilter( stream );
        return new RemoveDuplicateTokenFilter(stream);
    }

    //----------------------------------------------------------------------
    private TokenStream createOrdernoTypecodeTokenizer( TokenStream in, boolean isExactQuery )
    {
        // exact queries only lowercase the whole value
        if ( isExactQuery ) {
            return new LowerCaseFilter( in );
        }
        // Non-exact queries and indexing run TypecodeFilter on the raw value before lowercasing
        // and deduplication.
        TokenStream stream = new TypecodeFilter( in );
        stream = new LowerCaseFilter(stream);
        return new RemoveDuplicateTokenFilter(stream);
    }

    //----------------------------------------------------------------------
    public interface LanguageTokenizer {
        /**
         * Hook receiving the stream after word splitting and wildcard handling; the returned
         * stream is then passed through the common tail.
         */
        TokenStream createTokenStream( TokenStream in );
    }

    //----------------------------------------------------------------------
    private TokenStream createLanguageTokenizer(
            TokenStream in,
            boolean keepPossessive,
            boolean isWildcardQuery,
            LanguageTokenizer languageTokenizer)
    {
        // Fixed order: word splitting, optional wildcard filter, language-specific filters, then
        // folding, zero handling, lowercasing and deduplication.
        TokenStream stream = addWordDelimeterFilter( in, keepPossessive, isWildcardQuery );
        if ( isWildcardQuery ) {
            stream = new WildcardFilter(stream);
        }
        // A null hook skips the language step and goes straight to the common tail.
        if ( languageTokenizer!=null ) {
            stream = languageTokenizer.createTokenStream( stream );
        }
        stream = createLanguageCommonTokenizer(stream);
        return stream;
    }

    //----------------------------------------------------------------------
    private TokenStream createLanguageCommonTokenizer( TokenStream in )
    {
        // ASCII folding runs before lowercasing, and deduplication runs last so it sees terms
        // after both.
        TokenStream stream = new ASCIIFoldingFilter(in);
        stream = new ZeroFilter(stream);
        stream = new LowerCaseFilter(stream);

        // remove any duplicate tokens
        return new RemoveDuplicateTokenFilter(stream);
    }

    //----------------------------------------------------------------------
    private TokenStream createGermanTokenizer(TokenStream in, boolean isPrefixQuery, boolean isWildCardQuery )
    {
        // German passes false so possessives are not kept in the word delimiter step.
        return createLanguageTokenizer( in, false, isWildCardQuery,
            (input) -> {
                TokenStream stream = input;
                // Dictionaries are fetched when the chain is built, so the first German field
                // triggers the file reads under the global lock.
                CharArrayMap<char[]> stemmedDict = getStemmedDict("german");
                CharArrayMap<char[]> synDict = getSynonymDict("german");
                if ( stemmedDict != null ) {
                    // The compound filter is skipped when there is no stemmer dictionary, but
                    // normalization below is applied either way; it reads input, the same stream
                    // as the local variable at this point.
                    stream = new CompoundWordTokenFilter(input,stemmedDict,synDict,_isIndexer,isPrefixQuery);
                }
                return new GermanNormalizationFilter(stream);
            }
        );
    }

    //----------------------------------------------------------------------
    private TokenStream createEnglishTokenizer( TokenStream in, boolean isWildcardQuery )
    {
        // English passes true so possessive forms survive word splitting and reach
        // EnglishPossessiveFilter before Porter stemming.
        return createLanguageTokenizer( in, true, isWildcardQuery,
            (input) -> {
                TokenStream stream = new DuplicateTokenFilter(input);
                stream = new EnglishPossessiveFilter(stream);
                stream = new PorterStemFilter(stream);
                return stream;
            }
        );
    }

    //----------------------------------------------------------------------
    // TODO: special exact search ... needed ?
    private TokenStream createFrenchTokenizer(TokenStream in)
    {
        // French, Italian and Spanish take no wildcard flag and skip the word delimiter, splitting
        // only between letters and digits before their stemmer.
        TokenStream stream = new SplitLetterNumberFilter( in );
        stream = new DuplicateTokenFilter(stream);
        // Elision uses the French article set and runs before stemming, so stripped words are
        // stemmed without their article.
        stream = new ElisionFilter(stream,FieldDefinitions.frenchArticles);
        stream = new FrenchLightStemFilter(stream);
        stream = createLanguageCommonTokenizer(stream);
        return stream;
    }

    //----------------------------------------------------------------------
    private TokenStream createItalianTokenizer(TokenStream in)
    {
        TokenStream stream = new SplitLetterNumberFilter( in );
        stream = new DuplicateTokenFilter(stream);
        stream = new ItalianLightStemFilter(stream);
        stream = createLanguageCommonTokenizer(stream);
        return stream;
    }

    //----------------------------------------------------------------------
    private TokenStream createSpanishTokenizer(TokenStream in)
    {
        TokenStream stream = new SplitLetterNumberFilter( in );
        stream = new DuplicateTokenFilter(stream);
        stream = new SpanishLightStemFilter(stream);
        stream = createLanguageCommonTokenizer(stream);
        return stream;
    }

    //----------------------------------------------------------------------
    private TokenStream createDefaultTokenizer(TokenStream in,boolean isWildcardQuery)
    {
        // The default hook adds only DuplicateTokenFilter between word splitting and the common
        // tail.
        return createLanguageTokenizer(in, false, isWildcardQuery, (input) -> new DuplicateTokenFilter(input));
    }

    //----------------------------------------------------------------------
    private TokenStream createCJKTokenizer(TokenStream in)
    {
        // TODO: special exact search ... needed ?
        // TODO: WildCards in CJK ?
        TokenStream stream = new SplitLetterNumberFilter(in);
        // Unlike the other language chains, CJK text gets no ASCII folding and no stemming.
        stream = new TypeToKeywordFilter(stream);
        stream = new DuplicateTokenFilter(stream);
        stream = new ZeroFilter(stream);

        // Lowercasing comes after the zero filter, and deduplication follows as the last step.
        stream = new LowerCaseFilter(stream);

        // remove any duplicate tokens
        return new RemoveDuplicateTokenFilter(stream);
    }


    //----------------------------------------------------------------------
    private TokenStream addWordDelimeterFilter(TokenStream inStream,boolean keepEnglishPossesive,boolean keepWildcards)
    {
        // Both flags are passed straight through: possessives are kept for English and wildcard
        // characters are kept for wildcard queries.
        return new WordDelimiterGraphFilter(inStream,keepEnglishPossesive,keepWildcards);
    }

}
