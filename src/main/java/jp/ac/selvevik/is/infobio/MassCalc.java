/*
 * Computes the atom counts, monoisotopic or average mass, molecular formula and relative
 * isotope-peak intensity of a molecule written as a list of lowercase tokens for sugars, lipid
 * chains and modifications. getMass(Composition) and getMolecularFormula first zero the
 * per-element counters held in instance fields, add the adduct ion, then call setComposition.
 * setComposition routes each token through glycan, methylglycan, paglycan, abglycan, cer, lcb, fa
 * or modif to add atoms, and removes one water for every unit after the first. getMass() and
 * getIsotopeIntensity only read the counters left by the last such call, so one of those methods
 * must run first.
 */
package jp.ac.selvevik.is.infobio;

import java.math.BigInteger;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mass Calculator
 */
public class MassCalc {
	
	/**
	 * Each element has MONO_ isotope masses, ABUND_ natural abundances in percent
	 * (getIsotopeIntensity divides them by 100) and an AVG_ mass that getMass uses when
	 * monoisotopic is false.
	 */
	final static double
		MONO_1H = 1.0078250321, ABUND_1H = 99.9885, 
		MONO_2H = 2.014101778, ABUND_2H = 0.0115,
		AVG_H = 1.0079407539257785;
	final static double
		MONO_6Li = 6.0151223, ABUND_6Li = 7.59, 
		MONO_7Li = 7.016004, ABUND_7Li = 92.41,
		AVG_Li = 6.940037078969999;
	final static double 
		MONO_12C = 12.0, ABUND_12C = 98.93, 
		MONO_13C = 13.0033548378, ABUND_13C = 1.07,
		AVG_C = 12.01073589676446;
	final static double 
		MONO_14N = 14.0030740052, ABUND_14N = 99.632,
		MONO_15N = 15.0001088984, ABUND_15N = 0.368,
		AVG_N = 14.006743093606977;
	final static double 
		MONO_16O = 15.9949146221, ABUND_16O = 99.757,
		MONO_17O = 16.9991315,    ABUND_17O = 0.038,
		MONO_18O = 17.9991604,    ABUND_18O = 0.205,
		AVG_O = 15.999404928358299;
	final static double
		MONO_23Na = 22.98976967,  ABUND_23Na = 100.0,
		AVG_Na = 22.98976967;
	final static double
		MONO_28Si = 27.9769265327, ABUND_28Si = 92.2297,
		MONO_29Si = 28.97649472,   ABUND_29Si = 4.6832,
		MONO_30Si = 29.97377022,   ABUND_30Si = 3.0872,
		AVG_Si = 28.085412845288484;
	final static double
		MONO_31P = 30.97376151,   ABUND_31P = 100.0,
		AVG_P = 30.97376151;
	final static double
		MONO_32S = 31.97207069,   ABUND_32S = 94.93,
		MONO_33S = 32.9714585,    ABUND_33S = 0.76,
		MONO_34S = 33.96786683,   ABUND_34S = 4.29,
		MONO_36S = 35.96708088,   ABUND_36S = 0.02,
		AVG_S = 32.0660846938;
	final static double
		MONO_39K = 38.9637069,    ABUND_39K = 93.2581,
		MONO_40K = 39.96399867,   ABUND_40K = 0.0117,
		MONO_41K = 40.96182597,   ABUND_41K = 6.7302,
		AVG_K = 39.098301343786225;
	final static double
		MONO_127I = 126.904468,   ABUND_127I = 100.0,
		AVG_I = 126.904468;
	
	/**
	 * Atom counts for the current molecule. setComposition only adds to them, so the public entry
	 * points zero them first. H can go negative with the "h-" adduct.
	 */
	int H = 0, Li = 0, C = 0, N = 0, O = 0, Na = 0, Si = 0, P = 0, S = 0, K = 0;
	
	/**
	 * Chooses MONO_ or AVG_ constants in getMass(); MONO_MASS and AVG_MASS are the matching
	 * constructor arguments.
	 */
	boolean monoisotopic;
	final static boolean MONO_MASS = true, AVG_MASS = false;
	
	/**
	 * Must be one of the ion constants below, or null or empty for no adduct. Any other value
	 * makes getMass(Composition) and getMolecularFormula throw.
	 */
	String adduct;
	final static String 
		H_ION = "h",
		Li_ION = "li",
		Na_ION = "na",
		K_ION = "k",
		H_NION = "h-";
	
	/**
	 * Initializes Mass Calculator.
	 * @param monoisotopic - whether or not monoisotopic mass
	 * @param adduct - adduct ion
	 */
	public MassCalc(boolean monoisotopic, String adduct) {
		this.monoisotopic = monoisotopic;
		this.adduct = adduct;
	}
	
	/**
	 * Sets the atoms' composition of a molecule based on abbreviation rules.
	 * @param composition - molecule composition
	 * @throws Exception - Unknown composition
	 */
	public void setComposition(Composition composition) throws Exception {
		// Works on a copy, so the removeAll calls below do not alter the caller's composition.
		Composition tmp_composition = new Composition(composition);
		// Each counting token is applied once per occurrence and then removed. Left in the list,
		// "-h2o" matches none of the patterns below and would throw; these tokens also never count
		// toward the water loss per joined unit.
		int loop;
		for (loop=0; loop<Collections.frequency(tmp_composition, "-h2o"); loop++)
			modif("-h2o");
		tmp_composition.removeAll(new Composition("-h2o"));
		for (loop=0; loop<Collections.frequency(tmp_composition, "h2o"); loop++)
			modif("h2o");
		tmp_composition.removeAll(new Composition("h2o"));
		for (loop=0; loop<Collections.frequency(tmp_composition, "-h"); loop++)
			H--;
		tmp_composition.removeAll(new Composition("-h"));
		for (loop=0; loop<Collections.frequency(tmp_composition, "h"); loop++)
			H++;
		tmp_composition.removeAll(new Composition("h"));
		for (loop=0; loop<Collections.frequency(tmp_composition, "na"); loop++)
			Na++;
		tmp_composition.removeAll(new Composition("na"));
		for (loop=0; loop<Collections.frequency(tmp_composition, "li"); loop++)
			Li++;
		tmp_composition.removeAll(new Composition("li"));
		for (loop=0; loop<Collections.frequency(tmp_composition, "k"); loop++)
			K++;
		tmp_composition.removeAll(new Composition("k"));
		int index = 0;
		// Example: "hex","hex" adds C6H12O6 twice, then loses H2O for the second unit, giving
		// C12H22O11. With adduct "na", monoisotopic getMass returns 144 + 22×1.0078250321 +
		// 11×15.9949146221 + 22.98976967 ≈ 365.10598.
		for (String comp: tmp_composition) {
			// Specific sugar names collapse to their generic class before matching. Only the
			// substring is replaced, so "glcnac" becomes "hexnac".
			comp = comp.replaceAll("glc|man|gal", "hex");
			comp = comp.replaceAll("lfuc|fuc|rha", "dhex");
			comp = comp.replaceAll("xyl|ara", "pen");
			// A hyphenated token keeps only its last part, e.g. "x-hex" becomes "hex".
			if (comp.matches("\\w+-\\w+")) {
				String[] items = comp.split("-");
				comp = items[items.length-1];
			}
			// The branches are tried in order. A bare residue, residue+count+me/ac, residue+pa,
			// residue+ab, ceramide, long-chain base, fatty acid and standalone modification are
			// mutually exclusive by their anchors.
			if (comp.matches("^(dhex|hex|hexnac|p|c|pc|ins|hexa|pen|pea|aep|kdn|neuac|neugc)$")) {
				glycan(comp);
			} else if (comp.matches("^(dhex|hex|hexnac|p|c|pc|ins|hexa|pen|pea|aep|kdn|neuac|neugc)([0-9]*)(me|ac)$")) {
				methylglycan(comp);
			} else if (comp.matches("^(dhex|hex|hexnac|p|c|pc|ins|hexa|pen|pea|aep|kdn|neuac|neugc)pa$")) {
				paglycan(comp);
			} else if (comp.matches("^(dhex|hex|hexnac|p|c|pc|ins|hexa|pen|pea|aep|kdn|neuac|neugc)ab$")) {
				abglycan(comp);
			} else if (comp.matches("^[dt][ch][0-9]+:[0-9]$")) {
				cer(comp);
			} else if (comp.matches("^[dt][0-9]+:[0-9]$")) {
				lcb(comp);
			} else if (comp.matches("^[ch][0-9]+:[0-9]$")) {
				fa(comp);
			} else if (comp.matches("^(me|et|ac|s|tms|pa|ab)$")) {
				modif(comp);
			} else {
				throw new Exception("Unknown Composition: " + comp);
			}
			// Every token after the first is taken as joined to the rest by a condensation, so one
			// H2O is removed.
			if (index != 0) {
				H -= 2;
				O--;
			}
			index++;
		}
	}
	
	/**
	 * Adds the free-form atoms of one residue. Composite residues recurse: pc is p (H3PO4) plus c
	 * (C5H14NO) minus H2O, giving C5H15NO4P. neuac is kdn plus C2H3N, giving C11H19NO9, and neugc
	 * adds one more O.
	 */
	private void glycan(String comp) throws Exception {
		if (comp.equals("dhex")) {
			C += 6;
			H += 12;
			O += 5;
		} else if (comp.equals("hex") || comp.equals("ins")) {
			C += 6;
			H += 12;
			O += 6;
		} else if (comp.equals("hexnac")) {
			C += 8;
			H += 15;
			O += 6;
			N += 1;
		} else if (comp.equals("p")) {
			H += 3;
			P += 1;
			O += 4;
		} else if (comp.equals("c")) {
			C += 5;
			H += 14;
			O += 1;
			N += 1;
		} else if (comp.equals("pc")) {
			glycan("p");
			glycan("c");
			H -= 2;
			O -= 1;
		} else if (comp.equals("hexa")) {
			C += 6;
			H += 10;
			O += 7;
		} else if (comp.equals("pen")) {
			C += 5;
			H += 10;
			O += 5;
		} else if (comp.equals("pea")) {
			glycan("p");
			C += 2;
			H += 7;
			O += 1;
			N += 1;
			H -= 2;
			O -= 1;
		} else if (comp.equals("aep")) {
			glycan("pea");
			O -= 1;
		} else if (comp.equals("kdn")) {
			C += 9;
			H += 16;
			O += 9;
		} else if (comp.equals("neuac")) {
			glycan("kdn");
			C += 2;
			H += 3;
			N += 1;
		} else if (comp.equals("neugc")) {
			glycan("neuac");
			O += 1;
		} else {
			throw new Exception("Unknown Composition: " + comp);
		}
	}
	
	/**
	 * Each substituent adds the modif group and removes H2O. Net per me is CH2 and per ac is
	 * C2H2O, so "hex3me" gives C9H18O6. An empty count means one substituent.
	 */
	private void methylglycan(String comp) throws Exception {
		Pattern pattern = Pattern.compile("^(dhex|hex|hexnac|p|c|pc|ins|hexa|pen|pea|aep|kdn|neuac|neugc)([0-9]*)(me|ac)$");
		Matcher match = pattern.matcher(comp);
		if (match.matches()) {
			glycan(match.group(1));
			int number;
			if (match.group(2).equals("")) {
				number = 1;
			} else {
				number = Integer.parseInt(match.group(2));
			}
			for (int index=0; index<number; index++) {
				modif(match.group(3));
				H -= 2;
				O -= 1;
			}
		} else {
			throw new Exception("Unknown Composition: " + comp);
		}
	}
	
	/**
	 * Net change beyond the residue is C5H6N2 added and one O removed. Example: "hexpa" gives
	 * C11H18N2O5.
	 */
	private void paglycan(String comp) throws Exception {
		Pattern pattern = Pattern.compile("^(dhex|hex|hexnac|p|c|pc|ins|hexa|pen|pea|aep|kdn|neuac|neugc)pa$");
		Matcher match = pattern.matcher(comp);
		if (match.matches()) {
			glycan(match.group(1));
			modif("pa");
			H -= 2;
			O -= 1;
			H += 2;
		} else {
			throw new Exception("Unknown Composition: " + comp);
		}
	}
	
	/**
	 * Net change beyond the residue is C6H6N3 added; the O from modif("ab") is offset by the O
	 * removed here.
	 */
	private void abglycan(String comp) throws Exception {
		Pattern pattern = Pattern.compile("^(dhex|hex|hexnac|p|c|pc|ins|hexa|pen|pea|aep|kdn|neuac|neugc)ab$");
		Matcher match = pattern.matcher(comp);
		if (match.matches()) {
			glycan(match.group(1));
			modif("ab");
			H -= 2;
			O -= 1;
			H += 2;
		} else {
			throw new Exception("Unknown Composition: " + comp);
		}
	}
	
	/**
	 * The base is added with zero carbons, so it adds only H3NO2 for d or H3NO3 for t, and all
	 * carbons come from the acyl part. Example: "dc18:0" gives C18H37NO3 after the amide-bond
	 * water loss.
	 */
	private void cer(String comp) throws Exception {
		Pattern pattern = Pattern.compile("^([dt])([ch][0-9]+:[0-9])$");
		Matcher match = pattern.matcher(comp);
		if (match.matches()) {
			lcb(match.group(1) + "0:0");
			fa(match.group(2));
			H -= 2;
			O -= 1;
		} else {
			throw new Exception("Unknown Composition: " + comp);
		}
	}
	
	/**
	 * The double-bond count is one digit. Example: "d18:1" gives C18, H 36−2+3=37, N1, O2, i.e.
	 * C18H37NO2. "t" adds one more O.
	 */
	private void lcb(String comp) throws Exception {
		Pattern pattern = Pattern.compile("^([dt])([0-9]+):([0-9])$");
		Matcher match = pattern.matcher(comp);
		if (match.matches()) {
			int carbon = Integer.parseInt(match.group(2));
			int double_bond = Integer.parseInt(match.group(3));
			if (match.group(1).equals("d")) {
				C += carbon;
				H += (carbon*2) - (double_bond*2) + 3;
				O += 2;
				N += 1;
			} else if (match.group(1).equals("t")) {
				C += carbon;
				H += (carbon*2) - (double_bond*2) + 3;
				O += 3;
				N += 1;
			}
		} else {
			throw new Exception("Unknown Composition: " + comp);
		}
	}
	
	/**
	 * Example: "c16:0" gives C16H32O2. The "h" prefix adds one extra O.
	 */
	private void fa(String comp) throws Exception {
		Pattern pattern = Pattern.compile("^([ch])([0-9]+):([0-9])$");
		Matcher match = pattern.matcher(comp);
		if (match.matches()) {
			int carbon = Integer.parseInt(match.group(2));
			int double_bond = Integer.parseInt(match.group(3));
			if (match.group(1).equals("c")) {
				C += carbon;
				H += (carbon*2) - (double_bond*2);
				O += 2;
			} else if (match.group(1).equals("h")) {
				C += carbon;
				H += (carbon*2) - (double_bond*2);
				O += 3;
			}
		} else {
			throw new Exception("Unknown Composition: " + comp);
		}
	}
	
	/**
	 * Adds each group's free-form atoms. The callers that attach a group subtract the water of the
	 * bond themselves.
	 */
	private void modif(String comp) throws Exception {
		if (comp.equals("me")) {
			C += 1;
			H += 4;
			O += 1;
		} else if (comp.equals("et")) {
			C += 2;
			H += 6;
			O += 1;
		} else if (comp.equals("-h2o")) {
			H -= 2;
			O -= 1;
		} else if (comp.equals("h2o")) {
			H += 2;
			O += 1;
		} else if (comp.equals("ac")) {
			C += 2;
			H += 4;
			O += 2;
		} else if (comp.equals("s")) {
			H += 2;
			S += 1;
			O += 4;
		} else if (comp.equals("tms")) {
			C += 3;
			H += 10;
			O += 1;
			Si += 1;
		} else if (comp.equals("pa")) {
			C += 5;
			H += 6;
			N += 2;
		} else if (comp.equals("ab")) {
			C += 6;
			H += 6;
			N += 3;
			O += 1;
		} else {
			throw new Exception("Unknown Composition: " + comp);
		}
	}
	
	/**
	 * Returns the monoisotopic or average mass of a molecule with current composition.
	 * @return mass value
	 */
	public double getMass() {
		// Multiplies each count by a single isotope mass per element (the first MONO_ constant
		// listed) or by its average mass. Counters left over from earlier calls are included.
		if (this.monoisotopic)
			return MONO_1H*H + MONO_6Li*Li + MONO_12C*C + MONO_14N*N + MONO_16O*O + MONO_23Na*Na + MONO_28Si*Si + MONO_31P*P + MONO_32S*S + MONO_39K*K;
		else
			return AVG_H*H + AVG_Li*Li + AVG_C*C + AVG_N*N + AVG_O*O + AVG_Na*Na + AVG_Si*Si + AVG_P*P + AVG_S*S + AVG_K*K;
	}
	
	/**
	 * Returns the monoisotopic or average mass of a molecule with specific composition.
	 * @param composition - molecule composition
	 * @return mass value
	 * @throws Exception - Unknown composition
	 */
	public double getMass(Composition composition) throws Exception {
		// Zeroing here keeps repeated calls on one instance from adding onto the previous
		// molecule.
		H = 0;
		Li = 0;
		C = 0;
		N = 0;
		O = 0;
		Na = 0;
		Si = 0;
		P = 0;
		S = 0;
		K = 0;
		// The adduct is applied before the composition. An unknown adduct throws before any token
		// is parsed.
		if (H_ION.equals(adduct)) {
			H += 1;
		} else if (Li_ION.equals(adduct)) {
			Li += 1;
		} else if (Na_ION.equals(adduct)) {
			Na += 1;
		} else if (K_ION.equals(adduct)) {
			K += 1;
		} else if (H_NION.equals(adduct)) {
			H -= 1;
		} else if (adduct == null || adduct.equals("")) {
			// no adduct ion
		} else {
			throw new Exception("Unknown adduct ion: " + adduct);
		}
		setComposition(composition);
		return getMass();
	}
	
	/**
	 * Returns the monoisotopic or average mass of a molecule with a specific glycan.
	 * @param glycan - a molecule with glycan structure
	 * @return mass value
	 * @throws Exception - Unknown composition
	 */
	public double getMass(Glycan glycan) throws Exception {
		// Converts the structure to a token list and goes through the same reset, adduct and
		// parsing path.
		return getMass(new Composition(glycan));
	}
	
	/**
	 * Returns molecular formula of a molecule with specific composition.
	 * @param composition - molecule composition
	 * @return molecular formula
	 * @throws Exception - Unknown composition
	 */
	public String getMolecularFormula(Composition composition) throws Exception {
		// Resets counters and applies the adduct exactly as getMass(Composition) does, so both
		// describe the same molecule.
		H = 0;
		Li = 0;
		C = 0;
		N = 0;
		O = 0;
		Na = 0;
		Si = 0;
		P = 0;
		S = 0;
		K = 0;
		if (H_ION.equals(adduct)) {
			H += 1;
		} else if (Li_ION.equals(adduct)) {
			Li +=1;
		} else if (Na_ION.equals(adduct)) {
			Na +=1;
		} else if (K_ION.equals(adduct)) {
			K +=1;
		} else if (H_NION.equals(adduct)) {
			H -= 1;
		} else if (adduct == null || adduct.equals("")) {
			// no adduct ion
		} else {
			throw new Exception("Unknown adduct ion: " + adduct);
		}
		setComposition(composition);
		// Symbols appear in the fixed order C, H, N, S, P, O, Si, Li, Na, K, not alphabetically. A
		// count of 1 is written without a digit, and zero or negative counts are left out, e.g.
		// "C12H22O11Na".
		StringBuilder formula = new StringBuilder();
		if (C == 1) formula.append("C");
		else if (C > 1) formula.append("C" + C);
		if (H == 1) formula.append("H");
		else if (H > 1) formula.append("H" + H);
		if (N == 1) formula.append("N");
		else if (N > 1) formula.append("N" + N);
		if (S == 1) formula.append("S");
		else if (S > 1) formula.append("S" + S);
		if (P == 1) formula.append("P");
		else if (P > 1) formula.append("P" + P);
		if (O == 1) formula.append("O");
		else if (O > 1) formula.append("O" + O);
		if (Si == 1) formula.append("Si");
		else if (Si > 1) formula.append("Si" + Si);
		if (Li == 1) formula.append("Li");
		else if (Li > 1) formula.append("Li" + Li);
		if (Na == 1) formula.append("Na");
		else if (Na > 1) formula.append("Na" + Na);
		if (K == 1) formula.append("K");
		else if (K > 1) formula.append("K" + K);
		return formula.toString();
	}
	
	/**
	 * Returns an isotope intensity of a molecules with current composition.
	 * @param shift - number of isotopes
	 * @return isotope shift intensity
	 */
	public double getIsotopeIntensity(int shift) {
		// Each nested loop chooses how many atoms of an element carry each heavier isotope, adding
		// its nominal shift: +1 for 2H, 7Li, 13C, 15N, 17O, 29Si, 33S and 40K; +2 for 18O, 30Si,
		// 34S and 41K; +4 for 36S. Every loop stops once the running shift would pass the target,
		// so only combinations up to shift are visited. P and Na have no loops, since each has one
		// isotope here.
		double intensity = 0, abundance = 1,
			abundance_xh = 0, abundance_xli = 0, abundance_xc = 0, abundance_xn = 0, abundance_xo = 0, abundance_xsi = 0, abundance_xs = 0, abundance_xk = 0,
			abundance_exh = 0, abundance_exli = 0, abundance_exc = 0, abundance_exn = 0, abundance_exo = 0, abundance_exsi = 0, abundance_exs = 0, abundance_exk = 0;
		int yh = 0, yli = 0, yc = 0, yn = 0,
			yo17 = 0, yo18 = 0, ysi29 = 0, ysi30 = 0, ys33 = 0, ys34 = 0, ys36 = 0, yk40 = 0, yk41 = 0;
		// accumulated mass shift after each element's isotopes are placed
		int offset_h = 0, offset_li = 0, offset_c = 0, offset_n = 0, offset_o = 0, offset_si = 0, offset_s = 0, offset = 0, permutation = 0;
		// A negative shift makes this outer loop run zero times, so the method returns 0.
		for (yh=0; yh<=H && yh<=shift; yh++) {
			abundance_xh = 1 * Math.pow(ABUND_1H/100, H-yh) * Math.pow(ABUND_2H/100, yh);
			offset_h = yh;
			
			for (yli=0; yli<=Li && offset_h+yli<=shift; yli++) {
				abundance_xli = abundance_xh * Math.pow(ABUND_6Li/100, Li-yli) * Math.pow(ABUND_7Li/100, yli);
				offset_li = yh + yli;
				
				for (yc=0; yc<=C && offset_li+yc<=shift; yc++) {
					abundance_xc = abundance_xli * Math.pow(ABUND_12C/100, C-yc) * Math.pow(ABUND_13C/100, yc);
					offset_c = yh + yli + yc;
					
					for (yn=0; yn<=N && offset_c+yn<=shift; yn++) {
						abundance_xn = abundance_xc * Math.pow(ABUND_14N/100, N-yn) * Math.pow(ABUND_15N/100, yn);
						offset_n = yh + yli + yc + yn;
						
						for (yo18=0; yo18<=O && offset_n+(yo18*2)<=shift; yo18++) {
							for (yo17=0; yo17<=O-yo18 && offset_n+(yo18*2)+yo17<=shift; yo17++) {
								abundance_xo = abundance_xn * Math.pow(ABUND_16O/100, O-yo18-yo17) * Math.pow(ABUND_17O/100, yo17) * Math.pow(ABUND_18O/100, yo18);
								offset_o = yh + yli + yc + yn + (yo18*2) + yo17;
								
								for (ysi30=0; ysi30<=Si && offset_o + (ysi30*2) <=shift; ysi30++) {
									for (ysi29=0; ysi29<=Si-ysi30 && offset_o + (ysi30*2)+ysi29 <=shift; ysi29++) {
										abundance_xsi = abundance_xo * Math.pow(ABUND_28Si/100, Si-ysi30-ysi29) * Math.pow(ABUND_29Si/100, ysi29) * Math.pow(ABUND_30Si/100, ysi30);
										offset_si = yh + yli + yc + yn + (yo18*2) + yo17 + (ysi30*2) + ysi29;
										
										for (ys36=0; ys36<=S && offset_si + (ys36*4) <=shift; ys36++) {
											for (ys34=0; ys34<=S-ys36 && offset_si + (ys36*4) + (ys34*2) <=shift; ys34++) {
												for (ys33=0; ys33<=S-ys36-ys34 && offset_si + (ys36*4) + (ys34*2) + ys33 <=shift; ys33++) {
													abundance_xs = abundance_xsi * Math.pow(ABUND_32S/100, S-ys36-ys34-ys33) * Math.pow(ABUND_33S/100, ys33) * Math.pow(ABUND_34S/100, ys34) * Math.pow(ABUND_36S/100, ys36);
													offset_s = yh + yli + yc + yn + (yo18*2) + yo17 + (ysi30*2) + ysi29 + (ys36*4) + (ys34*2) + ys33;
													
													for (yk41=0; yk41<=K && offset_s + (yk41*2) <=shift; yk41++) {
														for (yk40=0; yk40<=K-yk41 && offset_s + (yk41*2) + yk40 <=shift; yk40++) {
															abundance_xk = abundance_xs * Math.pow(ABUND_39K/100, K-yk41-yk40) * Math.pow(ABUND_40K/100, yk40) * Math.pow(ABUND_41K/100, yk41);
															offset = yh + yli + yc + yn + (yo18*2) + yo17 + (ysi30*2) + ysi29 + (ys36*4) + (ys34*2) + ys33 + (yk41*2) + yk40;
															
															// Only exact totals count. The probability of one
															// arrangement is weighted by the multinomial number
															// of atom orderings, added once per ordering.
															if (offset == shift) {
																permutation =
																	permutation(new int[]{H, yh, H-yh})*permutation(new int[]{Li, yli, Li-yli})*permutation(new int[]{C, yc, C-yc})*permutation(new int[]{N, yn, N-yn})*permutation(new int[]{O, yo17, yo18, O-yo17-yo18})*permutation(new int[]{Si, ysi29, ysi30, Si-ysi29-ysi30})*permutation(new int[]{S, ys33, ys34, ys36, S-ys33-ys34-ys36})*permutation(new int[]{K, yk40, yk41, K-yk40-yk41});
																for (int index=0; index<permutation; index++) {
																	intensity += abundance_xk;
																}
															}
															
														}
													}
													
													
												}
											}
										}
										
									}
								}
								
								
							}
						}
						
						
					}
				}
			}
		}
		// The result is divided by the probability that every atom is the base isotope, so it is
		// relative to the shift-0 peak. shift 0 always yields 1. Example: for C=1 and shift 1,
		// 0.0107/0.9893 ≈ 0.010816.
		abundance_exh = abundance * Math.pow(ABUND_1H/100, H);
		abundance_exli = abundance * Math.pow(ABUND_6Li/100, Li);
		abundance_exc = abundance * Math.pow(ABUND_12C/100, C);
		abundance_exn = abundance * Math.pow(ABUND_14N/100, N);
		abundance_exo = abundance * Math.pow(ABUND_16O/100, O);
		abundance_exsi = abundance * Math.pow(ABUND_28Si/100, Si);
		abundance_exs = abundance * Math.pow(ABUND_32S/100, S);
		abundance_exk = abundance * Math.pow(ABUND_39K/100, K);
		return intensity / (abundance_exh * abundance_exli * abundance_exc * abundance_exn * abundance_exo * abundance_exsi * abundance_exs * abundance_exk);
	}
	
	/**
	 * Returns the multinomial coefficient n! / (k1! * k2! * ...),
	 * where n is the first element and the k values are the rest.
	 */
	private int permutation(int[] composition) {
		// The first entry's factorial is built in numerator, then divided by each factor of every
		// later entry's factorial. Example: [3,1,2] gives 6, then ÷1 and ÷2, so 3. Entries of 0 or
		// 1 contribute a factor of 1.
		int element=0;
		BigInteger numerator = BigInteger.ONE;
		
		BigInteger numerator_index = BigInteger.valueOf(composition[element]);
		while (numerator_index.compareTo(BigInteger.ONE) > 0) {
			numerator = numerator.multiply(numerator_index);
			numerator_index = numerator_index.subtract(BigInteger.ONE);
		}
		element++;
		while(element < composition.length) {
			BigInteger denominator_index = BigInteger.valueOf(composition[element]);
			while (denominator_index.compareTo(BigInteger.ONE) > 0) {
				numerator = numerator.divide(denominator_index);
				denominator_index = denominator_index.subtract(BigInteger.ONE);
			}
			element++;
		}
		return numerator.intValue();
	}

}
