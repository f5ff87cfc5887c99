/*
 * Reads OCR settings once from the INDEX:OCR section of partsol.cfg and applies them to a Tika
 * ParseContext so that PDF parsing runs Tesseract OCR. configureContext does nothing when no
 * Tesseract path is configured.
 */
package de.rennevio.catalogsearch.lucene.index;

import de.rennevio.util.PConfig;

import java.util.Collections;
import java.util.Objects;

import org.apache.tika.exception.TikaConfigException;
import org.apache.tika.extractor.EmbeddedDocumentUtil;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.ocr.TesseractOCRConfig;
import org.apache.tika.parser.ocr.TesseractOCRParser;
import org.apache.tika.parser.pdf.PDFParserConfig;

class OcrConfig {
    private static OcrConfig instance;
    private String _tesseractPath;
    private String _tesseractData;
    /**
     * Defaults to 600, which is also restored when the config yields 0.
     */
    private int _dpi = 600;
    private String _formatName;

    private OcrConfig() {
    }

    public static synchronized OcrConfig getInstance() {
        if (instance == null) {
            instance = new OcrConfig();
            try (PConfig config = new PConfig("$CADENAS_SETUP/partsol.cfg")) {
                instance._tesseractPath = config.getValue("TesseractPath", "INDEX:OCR");
                instance._tesseractData = config.getValue("TesseractDataPath", "INDEX:OCR");
                instance._dpi = config.getInt("Dpi", "INDEX:OCR");
                if (instance._dpi == 0) {
                    instance._dpi = 600;
                }
                instance._formatName = config.getValue("ImageFormat", "INDEX:OCR");
            }
        }

        return instance;
    }

    public void configureContext(ParseContext context) throws TikaConfigException {
        if (_tesseractPath != null && !_tesseractPath.isEmpty()) {
            // The result is cast and used directly, so the context must provide a Tesseract leaf
            // parser.
            TesseractOCRParser ocrParser = (TesseractOCRParser) EmbeddedDocumentUtil.tryToFindExistingLeafParser(TesseractOCRParser.class, context);
            ocrParser.setTesseractPath(_tesseractPath);
            // A missing data path is passed as an empty string.
            ocrParser.setTessdataPath(Objects.toString(_tesseractData, ""));
            // initialize runs after the paths are set, so it uses them.
            ocrParser.initialize(Collections.emptyMap());
            TesseractOCRConfig ocrConfig = new TesseractOCRConfig();
            PDFParserConfig pdfParserConfig = new PDFParserConfig();
            // AUTO leaves the choice between text extraction and OCR to the PDF parser.
            pdfParserConfig.setOcrStrategy(PDFParserConfig.OCR_STRATEGY.AUTO);
            if (_dpi != 0) {
                pdfParserConfig.setOcrDPI(_dpi);
            }
            if (_formatName != null && !_formatName.isEmpty()) {
                pdfParserConfig.setOcrImageFormatName(_formatName);
            }
            // Inline images are extracted so that embedded images also reach OCR.
            pdfParserConfig.setExtractInlineImages(true);
            context.set(PDFParserConfig.class, pdfParserConfig);
            context.set(TesseractOCRConfig.class, ocrConfig);
        }
    }
}
