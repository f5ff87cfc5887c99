/*
 * Runs the analyzer self-test of UnitTestMain in-process and expects it to report success.
 */
package de.rennevio.unittests;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// the self-test the host runs: unitTest("testAnalyzer") needs the natives and $CADENAS_SETUP/search/stemmer/german.dict
class UnitTestMainTest {

	@BeforeAll
	static void loadNatives() {
		System.loadLibrary("pstub");
	}

	@Test
	void analyzerSelfTest(@TempDir Path cadenasData) throws Exception {
		assertTrue(new UnitTestMain(cadenasData.toString()).unitTest("testAnalyzer"));
	}

}
