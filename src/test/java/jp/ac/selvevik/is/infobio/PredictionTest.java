/*
 * Runs the Prediction, PredictionGa and PredictionMe searches on fixed peak lists and checks the
 * candidate count, the top candidate and the ranking order. setUp applies the shared settings;
 * each test then sets its precursor masses and ceramide ranges before calling getPrediction. The
 * scoring test drives Candidate's static setters directly, so those settings are class-wide, and
 * it restores TF-IDF when it finishes.
 */
package jp.ac.selvevik.is.infobio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

/**
 * Each predictor window's search, set up from the window's default fields as its run() does.
 */
public class PredictionTest {

	private static final List<String> LCB = Arrays.asList("d14-20:1", "t14-20:0");
	private static final List<String> FA = Arrays.asList("c14-24:0", "h14-24:0");

	/**
	 * Splits on single spaces, so a double space gives an empty token and a NumberFormatException;
	 * "1.0 2.5" gives {1.0, 2.5}.
	 */
	private static double[] peaks(String list) {
		return Arrays.stream(list.split(" ")).mapToDouble(Double::parseDouble).toArray();
	}

	/** The run() steps shared by the four windows, with their default residue choices. */
	private static <P extends Prediction> P setUp(P p, String peaks, double msTolerance, double psdTolerance, String known)
			throws Exception {
		p.setFragments(peaks(peaks));
		p.setMsTolerance(msTolerance);
		p.setPsdTolerance(psdTolerance);
		p.setAdduct("na");
		p.setGlycan(new GlycanTools().readNormalFormat(known));
		// setMax turns a residue on or off for the search: dhex, hex and hexnac are on, while pen
		// and the four "me" names are off; the ganglioside test also turns neuac on.
		p.setMax("pen", false);
		p.setMax("dhex", true);
		p.setMax("hex", true);
		p.setMax("hexnac", true);
		p.setMax("penme", false);
		p.setMax("dhexme", false);
		p.setMax("hexme", false);
		p.setMax("hexnacme", false);
		p.setScoringFormula(Candidate.TFIDF_SCORING);
		p.setWindowSize(1);
		return p;
	}

	/** Higher score first, and on equal scores fewer leaves first, however close the scores. */
	private static void assertRanked(List<? extends Candidate> list) throws Exception {
		for (int i = 1; i < list.size(); i++) {
			Candidate a = list.get(i - 1);
			Candidate b = list.get(i);
			// Scores are compared with ==, so any difference at all settles the order and only
			// exact ties look at leaves; for example, equal scores with 3 leaves and then 2 leaves
			// fail.
			assertTrue("rank " + i, a.getScore() > b.getScore() || a.getScore() == b.getScore() && a.countLeaf() <= b.countLeaf());
		}
	}

	/**
	 * Empties the explicit ceramide list and sets both range lists; the first test calls it again
	 * before its second getPrediction.
	 */
	private static void setCeramide(Prediction p) throws Exception {
		p.setCeramide(new ArrayList<String>());
		p.setLongChainBase(LCB);
		p.setFattyAcid(FA);
	}

	@Test
	public void glycosphingolipidPredictor() throws Exception {
		Prediction p = setUp(new Prediction(), "226.6 346.4 364.8 429.3 447.5 590.5 632.3 722.2 736.7 793.6 811.1 884.5 "
				+ "899.7 956.5 974.0 1087.9 1103.2 1493.8 1508.2", 0.5, 1.0, "Hex");
		// The top candidate's composition, dc34:1 with Hex*2 and HexNAc*3, has an Na+ mass of
		// 1493.8456, which is 0.2129 above this precursor and inside the 0.5 MS tolerance.
		p.setPrecursorMass(1493.6327);
		setCeramide(p);
		List<? extends Candidate> list = p.getPrediction();
		assertEquals(152, list.size());
		assertEquals("dc34:1-Hex-Hex-HexNAc-HexNAc-HexNAc", list.get(0).toNormalFormat());
		assertEquals(10.8768, list.get(0).getScore(), 1e-4);

		// PENALTY001 gives scores closer than 1/1024 apart.
		p.setScoringFormula(Candidate.PENALTY001_SCORING);
		setCeramide(p);
		assertRanked(p.getPrediction());
		p.setScoringFormula(Candidate.TFIDF_SCORING);
	}

	@Test
	public void gangliosidePredictor() throws Exception {
		PredictionGa p = setUp(new PredictionGa(), "111.1 154.0 228.2 259.5 306.2 343.8 365.9 375.8 397.8 415.7 434.7 "
				+ "457.6 463.6 486.6 575.5 588.2 604.8 675.8 778.6 794.4 810.6 819.5 834.4 848.9 866.3 898.2 1009.4 "
				+ "1023.7 1039.7 1241.6 1257.7 1273.6 1385.3 1400.4 1414.8 1474.0 1488.1 1502.7 1862.6 1877.2", 0.5, 1.0, "Hex");
		p.setPrecursorMass(1877.1972);
		p.setMax("neuac", true);
		setCeramide(p);
		List<? extends Candidate> list = p.getPrediction();
		assertEquals(256, list.size());
		// Elements here are CandidateGa; getIntactGlycan gives the whole structure, ceramide
		// included.
		assertEquals("dc38:1-Hex-Hex(-NeuAc)-HexNAc-Hex", ((CandidateGa) list.get(0)).getIntactGlycan().toNormalFormat());
		assertRanked(list);
	}

	@Test
	public void oligosaccharidePredictorRankedByOccupancy() throws Exception {
		// This search sets no precursor mass or ceramide ranges, and both tolerances are 2.0.
		Prediction p = setUp(new Prediction(), "210.46 226.40 259.28 304.23 322.24 347.22 388.27 406.33 507.56 512.00 "
				+ "525.63 532.50 550.61 568.62 696.83 712.80 730.76 753.75 760.46 786.82 831.78 849.81 874.75 915.72 "
				+ "933.68 975.46 990.71 993.66 996.84 1011.81 1034.68 1047.76 1052.76 1077.76 1095.74 1111.85 1118.75 "
				+ "1126.02 1129.14 1151.93 1171.90 1196.97 1199.47 1214.88 1280.94 1299.03 1359.16 1361.36 1377.22 "
				+ "1400.49 1418.19 1472.53 1579.87", 2.0, 2.0, "GlcNAcPA-GlcNAc-Man(-Man)-Man");
		// The copy lets the sort work on a list owned by the test, whatever kind of list
		// getPrediction returns.
		List<Candidate> list = new ArrayList<Candidate>(p.getPrediction());
		// PredictionGUIGlycan re-sorts by occupancy, highest first, then by fewer leaves.
		list.sort(Comparator.comparingDouble(Candidate::getOccupancy).reversed().thenComparingInt(Candidate::countLeaf));
		assertEquals(52, list.size());
		assertEquals("GlcNAcPA-GlcNAc-Man(-Man-HexNAc)-Man-HexNAc-Hex", list.get(0).toNormalFormat());
		assertEquals(73.9130, list.get(0).getOccupancy(), 1e-4);
	}

	@Test
	public void permethylatedGlycosphingolipidPredictor() throws Exception {
		PredictionMe p = setUp(new PredictionMe(), "111.2 154.3 196.6 222.4 228.4 245.5 260.3 268.4 282.5 416.8 432.9 "
				+ "449.7 513.6 527.5 545.4 694.1 772.7 792.9 947.1 968.1 977.6 997.1 1012.4 1065.7 1166.8 1183.4 1198.9 "
				+ "1242.7 1258.2 1746.3 1760.8", 0.5, 1.0, "Hex");
		p.setPrecursorMass(1493.6327);
		// PredictionMe needs both precursors; 1746.0816 is 0.0457 below the 1746.1273 that the
		// permethylated composition servlet lists for dc34:1.
		p.setPrecursorMeMass(1746.0816);
		setCeramide(p);
		List<? extends Candidate> list = p.getPrediction();
		assertEquals(152, list.size());
		assertEquals("dc34:1-Hex-Hex-HexNAc-HexNAc-HexNAc", ((CandidateMe) list.get(0)).getIntactGlycan().toNormalFormat());
		assertRanked(list);
	}

	@Test
	public void candidateMeNeedsPermethylatedPrecursorMass() throws Exception {
		// Zero counts as unset: constructing a CandidateMe then throws a message naming
		// setPrecursorMeMass, and the value stays zero after this test.
		CandidateMe.setPrecursorMeMass(0);
		try {
			new CandidateMe(new Glycan("[][hex]{}"));
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("setPrecursorMeMass"));
		}
	}

	@Test
	public void scoringFormulaChoice() throws Exception {
		// One peak on the Hex+HexNAc fragment out of six fragments (three and their water losses),
		// every bin at frequency 0.5.
		double[] freq = new double[1000];
		Arrays.fill(freq, 0.5);
		Candidate.setFreq(freq);
		Candidate.setWindowSize(1);
		Candidate.setPsdTolerance(1.0);
		Candidate.setAdduct("na");
		Candidate.setMasses_a(new double[] {new Composition("hex, hexnac").getMass(true, "na")});
		Candidate c = new Candidate(new Glycan("[][glc]{[][glcnac]{}}"));
		double hit = Math.log(2);
		// hit = ln 2 ≈ 0.6931 from the 0.5 frequency; miss = 5 × −ln 0.6 ≈ 2.5541 for the five
		// unmatched fragments.
		double miss = 5 * -Math.log(0.6);
		// For formulas 0 to 5 this gives about 0.6931, 0.2822, 0.4377, 0.6676, 3.2473 and 0.5412.
		double[] expected = {hit, (1 + hit) / 6, hit - 0.1 * miss, hit - 0.01 * miss, hit + miss, (hit + miss) / 6};
		for (int formula = 0; formula < expected.length; formula++) {
			Candidate.setScoringFormula(formula);
			assertEquals(expected[formula], c.getScore(), 1e-9);
		}
		// An out-of-range number is accepted by the setter and rejected only when a score is asked
		// for.
		Candidate.setScoringFormula(6);
		try {
			c.getScore();
			fail();
		} catch (Exception e) {
			assertEquals("unknown scoring formula number: 6", e.getMessage());
		} finally {
			// The finally block restores TF-IDF even if an assertion fails, because the formula is
			// shared by every Candidate.
			Candidate.setScoringFormula(Candidate.TFIDF_SCORING);
		}
	}
}
