/*
 * Checks the core rules on fixed inputs: Composition parsing, equality and masses per adduct and
 * mass mode, MassCalc's formula and isotope ratios, GlycanTools reading KCF, LINUCS and the
 * dash-and-bracket normal format and writing CCSD, and the exact error messages. The helpers
 * reader and kcf turn literal text into the BufferedReader input the readers take, so no files are
 * used.
 */
package jp.ac.selvevik.is.infobio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class CoreRulesTest {

	private static BufferedReader reader(String text) {
		return new BufferedReader(new StringReader(text));
	}

	/**
	 * Builds one KCF entry: an ENTRY line with the given id, then the given lines joined by
	 * newlines, plus a final newline; callers append "///" themselves when chaining entries.
	 */
	private static String kcf(String entry, String... lines) {
		return "ENTRY       " + entry + "                  Glycan\n" + String.join("\n", lines) + "\n";
	}

	@Test
	public void massCalculatorWindowComputesMzAndIsotopes() throws Exception {
		// What MassCalcGUI's Calculate button computes for its default composition, Na+, monoisotopic.
		Composition c = new Composition("dc34:1, Hex*2, HexNAc*3");
		assertEquals(1493.8456, c.getMass(true, "na"), 1e-4);
		MassCalc mc = new MassCalc(true, "na");
		assertEquals("C70H126N4O28Na", mc.getMolecularFormula(c));
		// getMass runs before the ratios are read, so they belong to this composition; index 0 is
		// the monoisotopic peak at 1.0.
		mc.getMass(c);
		double[] intensity = new double[5];
		for (int i = 0; i < intensity.length; i++) {
			intensity[i] = mc.getIsotopeIntensity(i);
		}
		// M+1 is about 70 x 1.07/98.93 for 13C plus the small H, N and O terms.
		assertArrayEquals(new double[] {1.0, 0.7970, 0.3710, 0.1270, 0.0352}, intensity, 1e-4);
	}

	@Test
	public void glycanToolsReadAndWriteFormats() throws Exception {
		String file = kcf("G00001", "NODE        2", "            1   GlcNAc     0     0", "            2   Gal      -8     0",
				"EDGE        1", "            1     2:b1    1:4") + "///\n"
				+ kcf("G00002", "NODE        3", "            1   Glc     0     0", "            2   Gal      -8     0",
						"            3   Fuc      -16     0", "EDGE        2", "            1     2:b1    1:4",
						"            2     3:a1    2:2") + "///\n";
		List<Glycan> glycans = new GlycanTools().readKCFFile(reader(file));
		assertEquals(2, glycans.size());
		// The edge "2:b1 1:4" shows up as the link "(4+1)" on the child, with the anomer as a "b-"
		// prefix on its name.
		assertEquals("[][GlcNAc]{[(4+1)][b-Gal]{}}", glycans.get(0).toString());
		assertEquals("[][Glc]{[(4+1)][b-Gal]{[(2+1)][a-Fuc]{}}}", glycans.get(1).toString());

		// Records start with a '>' name line and may be separated by blank lines; lower-case names
		// come back capitalised.
		Iterator<Glycan> linucs = new GlycanTools().readLinucs(reader(">first\n[][glc]{[][gal]{}}\n\n>second\n[][hex]{}\n"));
		assertEquals("[][Glc]{[][Gal]{}}", linucs.next().toString());
		assertEquals("[][Hex]{}", linucs.next().toString());
		assertFalse(linucs.hasNext());

		// A bracketed part is a branch: Fuc prints as Gal's first child, ahead of the main-chain
		// GlcNAc, and toNormalFormat gives back the input text.
		Glycan g = new GlycanTools().readNormalFormat("Glc-Gal(-Fuc)-GlcNAc-Gal");
		assertEquals("[][Glc]{[][Gal]{[][Fuc]{}[][GlcNAc]{[][Gal]{}}}}", g.toString());
		assertEquals("Glc-Gal(-Fuc)-GlcNAc-Gal", g.toNormalFormat());
		// contains is one-way: the shorter chain lies inside the branched glycan, but not the
		// reverse.
		assertTrue(g.contains(new GlycanTools().readNormalFormat("Glc-Gal-GlcNAc")));
		assertFalse(new GlycanTools().readNormalFormat("Glc-Gal-GlcNAc").contains(g));

		// CCSD output is lower case with the link after the name; a residue with no link gives
		// just its name.
		assertArrayEquals(new char[][] {"gal-(4+1)+".toCharArray()}, new GlycanTools().writeCCSD(new Glycan("[4+1][gal]{}")));
		assertArrayEquals(new char[][] {"glc".toCharArray()}, new GlycanTools().writeCCSD(new Glycan("[][glc]{}")));
	}

	@Test
	public void readErrors() throws Exception {
		try {
			new GlycanTools().readKCF(reader(kcf("G00003", "NODE 2", " 1 Glc 0 0", " 2 Gal 8 0", "EDGE 1", " broken")));
			fail();
		} catch (Exception e) {
			// The message is the prefix, the raw line with its leading space (hence two spaces),
			// and the entry id.
			assertEquals("KCF EDGE error:  broken ENTRY = G00003", e.getMessage());
		}
		try {
			// The constructor reads LINUCS, so normal-format text is a parse error.
			new Glycan("Hex-Hex");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().startsWith("Linucs format parse error"));
		}
	}

	@Test
	public void compositionParsing() throws Exception {
		Composition c = new Composition("Hex*2, cd34:1, HexNAc*0");
		// Residues are stored lower case, one per unit: "cd34:1" becomes "dc34:1" and "HexNAc*0"
		// adds nothing, while toString puts the ceramide first and groups repeats as Name*count.
		assertEquals(Arrays.asList("hex", "hex", "dc34:1"), c);
		assertEquals("dc34:1, Hex*2", c.toString());
		assertEquals("dc34:1", c.getCeramide());
		// Equality does not depend on the order the residues are written in.
		assertEquals(new Composition("HexNAc, Hex"), new Composition("Hex, HexNAc"));
		try {
			new Composition("xyz").getMass(true, "na");
			fail();
		} catch (Exception e) {
			assertEquals("Unknown Composition: xyz", e.getMessage());
		}
	}

	@Test
	public void massModesAndAdducts() throws Exception {
		Composition hex = new Composition("hex");
		// For one Hex the average mass is 0.09274 above the mono mass; "h" adds 1.00783, "h-"
		// subtracts 1.00782 and "na" adds 22.98977.
		assertEquals(180.06339, hex.getMass(true, ""), 1e-5);
		assertEquals(180.15613, hex.getMass(false, ""), 1e-5);
		assertEquals(181.07122, hex.getMass(true, "h"), 1e-5);
		assertEquals(179.05557, hex.getMass(true, "h-"), 1e-5);
		assertEquals(203.05316, hex.getMass(true, "na"), 1e-5);
		assertEquals(219.02710, hex.getMass(true, "k"), 1e-5);
		assertEquals(186.07851, hex.getMass(true, "li"), 1e-5);
		try {
			// Adduct codes are case-sensitive: "na" works, but "Na" is rejected and named in the
			// message.
			hex.getMass(true, "Na");
			fail();
		} catch (Exception e) {
			assertEquals("Unknown adduct ion: Na", e.getMessage());
		}
	}
}
