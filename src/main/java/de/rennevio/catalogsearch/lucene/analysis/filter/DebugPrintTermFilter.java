/*
 * Leaves each token untouched and writes one line per token: position increment, offsets, flags,
 * the payload when one is set, then the field name in brackets directly followed by the term text.
 * The per-thread file is created lazily through the ThreadLocal on the first token a thread
 * handles, and its PrintStream is reused for all later tokens and all instances on that thread.
 */
package de.rennevio.catalogsearch.lucene.analysis.filter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.tokenattributes.FlagsAttribute;
import org.apache.lucene.analysis.tokenattributes.OffsetAttribute;
import org.apache.lucene.analysis.tokenattributes.PayloadAttribute;
import org.apache.lucene.analysis.tokenattributes.PositionIncrementAttribute;
import org.apache.lucene.util.BytesRef;

/**
 * This filter prints the term data of each token it passes through
 * to a temporary file, one file per thread.
 */
public class DebugPrintTermFilter extends TokenFilter {

	public DebugPrintTermFilter(final String fullFieldName, final TokenStream input) {
		super(input);
		fieldname = fullFieldName;
	}

	private final CharTermAttribute termAttr = addAttribute(CharTermAttribute.class);
	private final OffsetAttribute offsetAttr = addAttribute(OffsetAttribute.class);
	private final PositionIncrementAttribute posAttr = addAttribute(PositionIncrementAttribute.class);
	private final FlagsAttribute flagsAttr = addAttribute(FlagsAttribute.class);
	private final PayloadAttribute payloadAttr = addAttribute(PayloadAttribute.class);
	
	private String fieldname;

	public static class ThreadData {
		public OutputStream out = null;
		public PrintStream  pout = null;
		/**
		 * If the temporary file cannot be created, the exception is only printed and both streams
		 * stay null.
		 */
		public ThreadData() {
			try {
				Path tmpFilePath = Files.createTempFile("searchv2-terms", null);
				out = new FileOutputStream(tmpFilePath.toFile());
				// Autoflush makes every println push its line to the file immediately.
				pout = new PrintStream(out, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private static final ThreadLocal<ThreadData> tdata = new ThreadLocal<ThreadData>() {
		@Override
		protected ThreadData initialValue() {
			return new ThreadData();
		}
	};
	
	@Override
	public boolean incrementToken() throws IOException {

		if (input.incrementToken()) {
			PrintStream pout = tdata.get().pout;
			// A line reads like "[inc=1] [offset=0-5] [flags=0] [field]term", with "[pay=...]"
			// inserted before the field name when a payload exists.
			pout.print("[inc=" + posAttr.getPositionIncrement() + "] ");
			pout.print("[offset=" + offsetAttr.startOffset() + "-" + offsetAttr.endOffset() + "] ");
			pout.print("[flags=" + flagsAttr.getFlags() + "] ");
			BytesRef payLoad = payloadAttr.getPayload();
			if (payLoad != null) {
				pout.print("[pay=" + payLoad.toString() + "] ");
			}
	        pout.print("[" + fieldname + "]");
	        // Only the first length() characters of the buffer belong to the current term.
	        pout.print(String.valueOf(termAttr.buffer(), 0, termAttr.length()));
	        pout.println("");
			return true;
        } else {
        	return false;
        }

	}
	
}
