/*
 * Writes related-word rows into a Lucene index on disk through one IndexWriter opened by the
 * constructor. addWords turns each word into a document and adds it, commit makes added documents
 * durable and visible to new readers, and close merges the index down to one segment before
 * closing the writer. addWords and commit must not be called after close.
 */
package de.rennevio.catalogsearch.lucene.related;

import de.rennevio.catalogsearch.lucene.analysis.FieldAwareAnalyzer;
import de.rennevio.catalogsearch.lucene.fields.PSolTextField;
import de.rennevio.catalogsearch.lucene.index.CatalogIndexer;
import de.rennevio.util.PLogger;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.SerialMergeScheduler;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class RelatedIndexer {
    
    private static PLogger logger = new PLogger(CatalogIndexer.class.getSimpleName());
    
	private final Path _indexPath;
    private final IndexWriterConfig.OpenMode _openMode;
    private IndexWriter  	_indexWriter;
    
    /**
     * Both fields are assigned before init, which reads them; with OpenMode.CREATE any index
     * already at the path is replaced.
     */
    public RelatedIndexer(String absolutePath, IndexWriterConfig.OpenMode openMode) throws Exception{
    	_indexPath = Paths.get(absolutePath);
    	_openMode = openMode;
        init();
    }

    // ###################################################
    // Public interface
    // ###################################################

    public void commit() throws Exception {
    	_indexWriter.commit();
    }
    
    /**
     * forceMerge with doWait true blocks until the index is a single segment, and with the serial
     * scheduler set in init the merge runs on this thread.
     */
    public synchronized void close() throws Exception {
    	if(_indexWriter.isOpen()) {
    		_indexWriter.forceMerge(1, true);
    	}
    	_indexWriter.close();
    }
    
    // ###################################################
    // Private helper
    // ###################################################


    /**
     * Initialise the index 
     * @throws Exception
     */
    private void init() throws Exception {
       	Directory indexDirectory = FSDirectory.open(_indexPath);
       	Analyzer analyzer = new FieldAwareAnalyzer(true);
       	IndexWriterConfig config = new IndexWriterConfig(analyzer);
       	
       	config.setOpenMode(_openMode);
       	// Merges run on the thread that triggers them, each segment keeps separate files, and up
       	// to 48 MB of added documents are buffered in memory before a flush.
       	config.setMergeScheduler(new SerialMergeScheduler());
       	config.setUseCompoundFile(false);
       	config.setRAMBufferSizeMB(48);

       	_indexWriter = new IndexWriter(indexDirectory, config);
    }

	public synchronized void addWords(String language, List<RelatedDataRequest.RelatedWord> words) {
		for(RelatedDataRequest.RelatedWord word: words) {
			Document doc = createDocument(language, word.nearWord, word.srcWord, word.count);
			try {
				_indexWriter.addDocument(doc);
			} catch (IOException ex) {
				logger.error("Error adding documents to related words index");
			}
		}
	}

	private Document createDocument(String language, String nearWord, String srcWord, int count) {
		Document doc = new Document();
		
		// Only the language and per-language text fields are indexed; nearWord, count and srcWord
		// are stored only, so RelatedWords can read them back from hits.
		Field f = new StoredField(RelatedWords.F_NEARWORD, nearWord);
		doc.add(f);
		
		Field langField = new StringField(RelatedWords.F_LANGUAGE, language, Field.Store.YES);
		doc.add(langField);
		
		f = new StoredField(RelatedWords.F_COUNT, count);
		doc.add(f);
		
		Field srcField = new StoredField(RelatedWords.F_SRCWORD, srcWord);
		doc.add(srcField);
		
		// The field name embeds the language, e.g. "german" gives "data_german_lang", the same
		// name RelatedWords builds for its query.
		Field dataField = new PSolTextField(RelatedWords.F_DATA+"_"+language+"_lang", srcWord, Field.Store.NO);
		doc.add(dataField);
		return doc;		
	}

    
}
