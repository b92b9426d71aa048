/*
 * Finds monosaccharide compositions, optionally joined to one ceramide, whose computed mass falls
 * within a tolerance of a measured mass. For a single mass, the search starts from the known
 * composition or glycan and grows it depth-first through the chain addHex, addHexNAc, adddHex and
 * on down to addNeuGc, collecting hits in al_cp. For a mass array, separate single-mass instances
 * search the precursor and each fragment, and precursor candidates are kept when enough fragment
 * candidates fit inside them. The setters must run before getComposition, because the single-mass
 * run clears the ceramide, lcb and fa sets when it finishes.
 */
package jp.ac.selvevik.is.infobio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompositionTools extends Observable {

	/**
	 * Result list shared by addCer and every add* method. Each search path clears it first and
	 * returns this same list object, so a list returned earlier changes on the next call.
	 */
	ArrayList<Composition> al_cp = new ArrayList<Composition>();
	/**
	 * Target mass for the single path, where 0 means unset. In the multiple path a nonzero value
	 * is the precursor, so every entry of masses_a counts as a fragment.
	 */
	double mass_a = 0;
	/**
	 * When non-empty it takes precedence over mass_a in getComposition; setMass stores the
	 * caller's array itself.
	 */
	double masses_a[];
	/**
	 * A candidate matches only when the absolute difference from mass_a is strictly below this
	 * value.
	 */
	double tolerance_ms = 0.5;
	/**
	 * Passed as the match window to the per-fragment sub-searches of the multiple path instead of
	 * tolerance_ms.
	 */
	double tolerance_psd = 1;
	/**
	 * Ceramide strings of the form d or t, then c or h, then carbons:unsaturation, such as dc34:1;
	 * addCer turns each into a Composition.
	 */
	Set<String> ceramide = new HashSet<String>();
	/**
	 * Long chain base and fatty acid strings; whenever both are non-empty, their setters add the
	 * cross product to ceramide.
	 */
	Set<String> lcb = new HashSet<String>();
	Set<String> fa = new HashSet<String>();
	/**
	 * Starting residues for the search; known_cp is used in preference to known_gc when both are
	 * set.
	 */
	Glycan known_gc;
	Composition known_cp;
	String adduct = "na";
	boolean monoavg = true;
	/**
	 * Caps on each residue count in a candidate, counting residues already in the starting
	 * composition; 0 excludes the residue, and only hex, hexnac and dhex default to 10.
	 */
	int hex_max = 10;
	int hexnac_max = 10;
	int dhex_max = 10;
	int pen_max = 0;
	int hexme_max = 0;
	int hexnacme_max = 0;
	int dhexme_max = 0;
	int penme_max = 0;
	int kdn_max = 0;
	int neuac_max = 0;
	int neugc_max = 0;

	/**
	 * A non-empty masses_a wins; with no array, a mass_a of 0 yields an empty list; otherwise the
	 * single-mass search runs.
	 */
	public List<Composition> getComposition() throws Exception {
		if(masses_a != null && masses_a.length > 0){
			return getCompositionFromMultiple();
		}else if(mass_a == 0){
			System.err.println("CompositionTools returns null composition.");
			return new ArrayList<Composition>();
		}else{
			return getCompositionFromSingle();
		}
	}

	/**
	 * Every helper instance here has masses_a unset, so each of their getComposition calls takes
	 * the single-mass path.
	 */
	private List<Composition> getCompositionFromMultiple() throws Exception{
		al_cp.clear();
		
		// 全体の composition
		CompositionTools ct = new CompositionTools();
		ct.setComposition(known_cp);
		ct.setGlycan(known_gc);
		// The copy keeps this instance's ceramide set apart from the helper's set, which the
		// helper clears after its run.
		ct.setCeramide(new ArrayList<String>(ceramide));
		ct.setMsTolerance(tolerance_ms);
		ct.setAdduct(adduct);
		ct.setMonoavg(monoavg);
		ct.setMax("hex", hex_max);
		ct.setMax("hexnac", hexnac_max);
		ct.setMax("dhex", dhex_max);
		ct.setMax("pen", pen_max);
		ct.setMax("hexme", hexme_max);
		ct.setMax("hexnacme", hexnacme_max);
		ct.setMax("dhexme", dhexme_max);
		ct.setMax("penme", penme_max);
		ct.setMax("kdn", kdn_max);
		ct.setMax("neuac", neuac_max);
		ct.setMax("neugc", neugc_max);
		int m_l = 0;
		// With mass_a set, it is the precursor and all masses_a.length entries are fragments.
		// Otherwise the array is sorted in place, the largest value becomes the precursor, and the
		// smaller length-1 entries are the fragments.
		if(mass_a != 0){
			ct.setMass(mass_a);
			m_l = masses_a.length;
		}else{
			Arrays.sort(masses_a);
			ct.setMass(masses_a[masses_a.length - 1]);
			m_l = masses_a.length - 1;
		}

		
		// 前駆体イオンと断片イオンの分子式を用意
		Map<Integer, List<Composition>> mcp = new HashMap<Integer, List<Composition>>();
		// Each fragment gets the union of three searches at tolerance_psd: ceramide plus residues,
		// residues alone, and residues with a water loss.
		for (int i = 0; i < m_l; ++i) {

			List<Composition> comps = new ArrayList<Composition>();

			// セラミドの種類ごとの composition
			if(ceramide != null && ceramide.size() != 0){
				// No starting composition is given, so this search yields only
				// ceramide-plus-residue combinations built from an empty base.
				CompositionTools ct_lcb = new CompositionTools();
				ct_lcb.setCeramide(new ArrayList<String>(ceramide));
				ct_lcb.setMsTolerance(tolerance_psd);
				ct_lcb.setAdduct(adduct);
				ct_lcb.setMonoavg(monoavg);
				ct_lcb.setMass(masses_a[i]);
				ct_lcb.setMax("hex", hex_max);
				ct_lcb.setMax("hexnac", hexnac_max);
				ct_lcb.setMax("dhex", dhex_max);
				ct_lcb.setMax("pen", pen_max);
				ct_lcb.setMax("hexme", hexme_max);
				ct_lcb.setMax("hexnacme", hexnacme_max);
				ct_lcb.setMax("dhexme", dhexme_max);
				ct_lcb.setMax("penme", penme_max);
				ct_lcb.setMax("kdn", kdn_max);
				ct_lcb.setMax("neuac", neuac_max);
				ct_lcb.setMax("neugc", neugc_max);
				comps.addAll(ct_lcb.getComposition());
			}
			
			// 断片イオン、脂肪酸が残ってる場合も
			CompositionTools ct_frag = new CompositionTools();
			ct_frag.setMsTolerance(tolerance_psd);
			ct_frag.setAdduct(adduct);
			ct_frag.setMonoavg(monoavg);
			ct_frag.setMass(masses_a[i]);
			ct_frag.setMax("hex", hex_max);
			ct_frag.setMax("hexnac", hexnac_max);
			ct_frag.setMax("dhex", dhex_max);
			ct_frag.setMax("pen", pen_max);
			ct_frag.setMax("hexme", hexme_max);
			ct_frag.setMax("hexnacme", hexnacme_max);
			ct_frag.setMax("dhexme", dhexme_max);
			ct_frag.setMax("penme", penme_max);
			ct_frag.setMax("kdn", kdn_max);
			ct_frag.setMax("neuac", neuac_max);
			ct_frag.setMax("neugc", neugc_max);
			comps.addAll(ct_frag.getComposition());
			
			// これで脱水した脂肪酸も考慮. ただし遊離脂肪酸は要考慮かも.
			CompositionTools ct_frag2 = new CompositionTools();
			// The -h2o entry is part of the mass during the search and is stripped from each hit
			// afterwards, so stored fragment candidates hold residues only.
			Composition temp_cmp = new Composition();
			temp_cmp.add("-h2o");
			ct_frag2.setComposition(temp_cmp);
			ct_frag2.setMsTolerance(tolerance_psd);
			ct_frag2.setAdduct(adduct);
			ct_frag2.setMonoavg(monoavg);
			ct_frag2.setMass(masses_a[i]);
			ct_frag2.setMax("hex", hex_max);
			ct_frag2.setMax("hexnac", hexnac_max);
			ct_frag2.setMax("dhex", dhex_max);
			ct_frag2.setMax("pen", pen_max);
			ct_frag2.setMax("hexme", hexme_max);
			ct_frag2.setMax("hexnacme", hexnacme_max);
			ct_frag2.setMax("dhexme", dhexme_max);
			ct_frag2.setMax("penme", penme_max);
			ct_frag2.setMax("kdn", kdn_max);
			ct_frag2.setMax("neuac", neuac_max);
			ct_frag2.setMax("neugc", neugc_max);
			Iterator<Composition> it = ct_frag2.getComposition().iterator();
			while (it.hasNext()) {
				Composition cmp = it.next();
				cmp.remove("-h2o");
				comps.add(cmp);
			}
			
			// hash に格納
			mcp.put(i, comps);

		}
		
		
		// 前駆体イオンの分子式ごとに断片イオンを確認して pattern ができるか
		ArrayList<Composition> al_cp_6 = new ArrayList<Composition>();
		ArrayList<Composition> al_cp_5 = new ArrayList<Composition>();
		// Precursor candidates found at tolerance_ms; each one is tested against the candidate
		// list of every fragment.
		Iterator<Composition> it_ct = ct.getComposition().iterator(); // composition 全て
		while (it_ct.hasNext()) {
			Composition cmp1 = it_ct.next();

			// 断片化イオンと同じ composition をもっているか
			int count = 0;
			// count gains one for each fragment that has at least one candidate contained in the
			// precursor; the inner loop stops at the first hit.
			Iterator<Integer> it = mcp.keySet().iterator();
			while (it.hasNext()) {
				Integer mass = it.next();

				// フラグメントを全部確認
				Iterator<Composition> s = mcp.get(mass).iterator();
				boolean flg = true;
				while (s.hasNext() && flg) {
					// 全てフラグメントイオンが表記できるか.
					Composition cmp2 = new Composition(cmp1);
					cmp2.toHexose(); // PreCursor の場合を考慮.
					if (cmp2.containsAll(s.next())) {
						++count;
						flg = false;
					}

				}

			}

			// Candidates are tiered by fragment support. With m_l = 9, al_cp needs 9/2+1 = 5
			// fragments, al_cp_6 needs 9/4+1 = 3, and al_cp_5 needs 1.
			if(count >= (m_l)/2 + 1){
				al_cp.add(cmp1);
			}else if(count >= (m_l)/4 + 1){
				al_cp_6.add(cmp1);
			}else if(count > 0){
				al_cp_5.add(cmp1);
			}
		}

		// Lower tiers are only fallbacks: al_cp_6 fills an empty result, and al_cp_5 is used only
		// when al_cp_6 was empty as well.
		if(al_cp.size() == 0){
			al_cp.addAll(al_cp_6);
		}
		if(al_cp.size() == 0){
			al_cp.addAll(al_cp_5);
		}
		return al_cp;

	}
	
	/**
	 * Single-mass search: it fixes the base, grows it, then sorts hits so the closest to mass_a
	 * comes first.
	 */
	private List<Composition> getCompositionFromSingle() throws Exception{
		
		al_cp.clear();

		// With neither a known composition nor a glycan, the base is an empty Composition.
		Composition temp_cp = new Composition();
		if(known_cp != null){
			temp_cp.addAll(known_cp);
		}else if(known_gc != null){
			temp_cp.addAll(new Composition(known_gc));
		}

		// The base mass with the adduct decides whether there is room to add anything.
		double mass = temp_cp.getMass(monoavg, adduct);
		//フラグメントイオンなら．
		if (ceramide != null && ceramide.size() != 0) {
			if (mass_a > mass) {
				// まずセラミドをつける
				addCer(temp_cp);
			}
		} else if (Math.abs(mass_a - mass) < tolerance_ms) {
			al_cp.add(temp_cp);
		} else if (mass_a > mass) {
			addHex(temp_cp);
		}
		final double temp_a = mass_a;
		// The difference of the two absolute errors is scaled by 1024 and truncated, so errors
		// within 1/1024 compare equal. For errors 0.01 and 0.3, -0.29*1024 = -296.96 becomes -296,
		// which puts comp1 first. An exception from getMass leaves d at 0.
		Collections.sort(al_cp, new Comparator<Composition>() {

			public int compare(Composition comp1, Composition comp2) {
				double d = 0;
				
				try {
					d = Math.abs(comp1.getMass(monoavg, adduct) - temp_a)
							- Math.abs(comp2.getMass(monoavg, adduct) - temp_a);
				} catch (Exception e) {
				}
				return (int) (d * Math.pow(2, 10));
			}

		});
		
		// After this clearing, a later getComposition on the same instance runs without ceramides
		// unless they are set again.
		ceramide.clear();
		lcb.clear();
		fa.clear();
		
		return al_cp;
		
		
	}

	/**
	 * Joins each ceramide to the base. A match within tolerance_ms is recorded and not extended
	 * further; any other result is handed to addHex for residue growth.
	 */
	protected void addCer(Composition temp_cp) throws Exception {
		Iterator<String> it = ceramide.iterator();
		while (it.hasNext()) {
			String cer = it.next();
			Composition cer_cp = new Composition(cer);
			cer_cp.addAll(temp_cp);

			double mass = cer_cp.getMass(monoavg, adduct);
			if (Math.abs(mass_a - mass) < tolerance_ms) {
				al_cp.add(cer_cp);
			} else {
				addHex(cer_cp);
			}
		}
	}

	/**
	 * First explores all lower residues on the unchanged base through addHexNAc, then adds one
	 * hex. A hit is recorded and not extended; a still-light result recurses here, so the next hex
	 * count is tried with the lower residues again. Each count combination is reached once. For
	 * example, with target 1000, tolerance 0.5, base 400 and a residue of 300: 700 is below the
	 * target so it recurses, and 1000 lies within 0.5 so it is recorded.
	 */
	protected void addHex(Composition temp_cp) throws Exception {
		addHexNAc(temp_cp);
		Composition hex_cp= new Composition(temp_cp);
		// The cap counts hex already in the base as well, so a base already holding hex_max hex
		// gets no more.
		if(Collections.frequency(hex_cp,"hex") < hex_max){
			hex_cp.add("hex");
			double mass = hex_cp.getMass(monoavg, adduct);
			if (Math.abs(mass_a - mass) < tolerance_ms) {
				al_cp.add(hex_cp);
			} else if (mass_a > mass) {
				addHex(hex_cp);
			}
		}
	}

	/**
	 * Same scheme one level down: adddHex explores the lower residues before hexnac is added.
	 */
	protected void addHexNAc(Composition temp_cp) throws Exception {
		adddHex(temp_cp);
		Composition hexnac_cp = new Composition(temp_cp);
		if(Collections.frequency(hexnac_cp,"hexnac") < hexnac_max){
			hexnac_cp.add("hexnac");
			double mass = hexnac_cp.getMass(monoavg, adduct);
			if (Math.abs(mass_a - mass) < tolerance_ms) {
				al_cp.add(hexnac_cp);
			} else if (mass_a > mass) {
				addHexNAc(hexnac_cp);
			}
		}
	}
	
	/**
	 * Counting on temp_cp gives the same result as on dhex_cp, because the copy has not been
	 * extended yet.
	 */
	protected void adddHex(Composition temp_cp) throws Exception {
		addPen(temp_cp);
		Composition dhex_cp = new Composition(temp_cp);
		if(Collections.frequency(temp_cp, "dhex") < dhex_max){
			dhex_cp.add("dhex");
			double mass = dhex_cp.getMass(monoavg, adduct);
			if (Math.abs(mass_a - mass) < tolerance_ms) {
					al_cp.add(dhex_cp);
			} else if (mass_a > mass) {
					adddHex(dhex_cp);
			}
		}
}
	
	
	/**
	 * Same scheme for pen, whose default cap of 0 skips it while still exploring the lower levels.
	 */
	protected void addPen(Composition temp_cp) throws Exception {
		addHexMe(temp_cp);
		Composition pen_cp= new Composition(temp_cp);
		if(Collections.frequency(pen_cp,"pen") < pen_max){
			pen_cp.add("pen");
			double mass = pen_cp.getMass(monoavg, adduct);
			if (Math.abs(mass_a - mass) < tolerance_ms) {
				al_cp.add(pen_cp);
			} else if (mass_a > mass) {
				addPen(pen_cp);
			}
		}
	}
	
	protected void addHexMe(Composition temp_cp) throws Exception {
		addHexNAcMe(temp_cp);
		Composition hexme_cp= new Composition(temp_cp);
		if(Collections.frequency(hexme_cp,"hexme") < hexme_max){
			hexme_cp.add("hexme");
			double mass = hexme_cp.getMass(monoavg, adduct);
			if (Math.abs(mass_a - mass) < tolerance_ms) {
				al_cp.add(hexme_cp);
			} else if (mass_a > mass) {
				addHexMe(hexme_cp);
			}
		}
	}

	/**
	 * The chain position fixes which residue varies in the outer recursion; hexnacme sits above
	 * dhexme, penme, kdn, neuac and neugc.
	 */
	protected void addHexNAcMe(Composition temp_cp) throws Exception {
		adddHexMe(temp_cp);
		Composition hexnacme_cp = new Composition(temp_cp);
		if(Collections.frequency(hexnacme_cp,"hexnacme") < hexnacme_max){
			hexnacme_cp.add("hexnacme");
			double mass = hexnacme_cp.getMass(monoavg, adduct);
			if (Math.abs(mass_a - mass) < tolerance_ms) {
				al_cp.add(hexnacme_cp);
			} else if (mass_a > mass) {
				addHexNAcMe(hexnacme_cp);
			}
		}
	}
	
	protected void adddHexMe(Composition temp_cp) throws Exception {
		addPenMe(temp_cp);
		Composition dhexme_cp = new Composition(temp_cp);
		if(Collections.frequency(temp_cp, "dhexme") < dhexme_max){
			dhexme_cp.add("dhexme");
			double mass = dhexme_cp.getMass(monoavg, adduct);
			if (Math.abs(mass_a - mass) < tolerance_ms) {
					al_cp.add(dhexme_cp);
			} else if (mass_a > mass) {
					adddHexMe(dhexme_cp);
			}
		}
	}
	
	protected void addPenMe(Composition temp_cp) throws Exception {
		addKDN(temp_cp);
		Composition penme_cp = new Composition(temp_cp);
		if(Collections.frequency(penme_cp,"penme") < penme_max){
			penme_cp.add("penme");
			double mass = penme_cp.getMass(monoavg, adduct);
			if (Math.abs(mass_a - mass) < tolerance_ms) {
				al_cp.add(penme_cp);
			} else if (mass_a > mass) {
				addPenMe(penme_cp);
			}
		}
	}
	
	/**
	 * Same scheme for kdn, delegating the sialic-level residues below it to addNeuAc.
	 */
	protected void addKDN(Composition temp_cp) throws Exception {
		addNeuAc(temp_cp);
		Composition kdn_cp = new Composition(temp_cp);
		if(Collections.frequency(kdn_cp,"kdn") < kdn_max){
			kdn_cp.add("kdn");
			double mass = kdn_cp.getMass(monoavg, adduct);
			if (Math.abs(mass_a - mass) < tolerance_ms) {
				al_cp.add(kdn_cp);
			} else if (mass_a > mass) {
				addKDN(kdn_cp);
			}
		}
	}
	
	protected void addNeuAc(Composition temp_cp) throws Exception {
		addNeuGc(temp_cp);
		Composition neuac_cp = new Composition(temp_cp);
		if(Collections.frequency(temp_cp,"neuac") < neuac_max){
			neuac_cp.add("neuac");
			double mass = neuac_cp.getMass(monoavg, adduct);
			if (Math.abs(mass_a - mass) < tolerance_ms) {
				al_cp.add(neuac_cp);
			} else if (mass_a > mass) {
				addNeuAc(neuac_cp);
			}
		}
	}
	
	/**
	 * Last link of the chain: there is no lower level to explore, so it only raises the neugc
	 * count.
	 */
	protected void addNeuGc(Composition temp_cp) throws Exception {
		Composition neugc_cp = new Composition(temp_cp);
		if(Collections.frequency(neugc_cp,"neugc") < neugc_max){
			neugc_cp.add("neugc");
			double mass = neugc_cp.getMass(monoavg, adduct);
			if (Math.abs(mass_a - mass) < tolerance_ms) {
				al_cp.add(neugc_cp);
			} else if (mass_a > mass) {
				addNeuGc(neugc_cp);
			}
		}
	}
	
	public void setMonoavg(boolean mono_flag) throws Exception {
		monoavg = mono_flag;
	}

	public void setAdduct(String adduct) throws Exception {
		this.adduct = adduct;
	}

	/**
	 * Sets an explicit cap. The kind must be one of the eleven lowercase names below, or an
	 * exception is thrown.
	 */
	public void setMax(String glycan_kind, int max) throws Exception {
		if(glycan_kind.equals("hex")){
			hex_max = max;
		}else if(glycan_kind.equals("hexnac")){
			hexnac_max = max;
		}else if(glycan_kind.equals("dhex")){
			dhex_max = max;
		}else if(glycan_kind.equals("pen")){
			pen_max = max;
		}else if(glycan_kind.equals("hexme")){
			hexme_max = max;
		}else if(glycan_kind.equals("hexnacme")){
			hexnacme_max = max;
		}else if(glycan_kind.equals("dhexme")){
			dhexme_max = max;
		}else if(glycan_kind.equals("penme")){
			penme_max = max;
		}else if(glycan_kind.equals("kdn")){
			kdn_max = max;
		}else if(glycan_kind.equals("neuac")){
			neuac_max = max;
		}else if(glycan_kind.equals("neugc")){
			neugc_max = max;
		}else{
			throw new Exception("Unknown glycan cannot setMax(): " + glycan_kind);
		}
	}

	/**
	 * Derives a cap from the reference mass. True gives floor(mass / one residue's mass without
	 * adduct) + 1; false gives 0; true with no mass known falls back to 10. For example, 650 with
	 * a residue of 200 gives (int)3.25 + 1 = 4. Call setMass and setMonoavg first, because both
	 * feed the result.
	 */
	public void setMax(String glycan_kind, boolean flag) throws Exception {
		double mass = 0;
		if(mass_a != 0){
			mass = mass_a;
		}else if(masses_a != null){
			// This sorts the stored array in place, which is the caller's own array, to read its
			// largest entry.
			Arrays.sort(masses_a);
			mass = masses_a[masses_a.length - 1];
		}
		if(flag && mass != 0){
			if(glycan_kind.equals("hex")){
				hex_max = (int) (mass / (new Composition(glycan_kind)).getMass(monoavg, "")) + 1;
			}else if(glycan_kind.equals("hexnac")){
				hexnac_max = (int) (mass / (new Composition(glycan_kind)).getMass(monoavg, "")) + 1;
			}else if(glycan_kind.equals("dhex")){
				dhex_max = (int) (mass / (new Composition(glycan_kind)).getMass(monoavg, "")) + 1;
			}else if(glycan_kind.equals("pen")){
				pen_max = (int) (mass / (new Composition(glycan_kind)).getMass(monoavg, "")) + 1;
			}else if(glycan_kind.equals("hexme")){
				hexme_max = (int) (mass / (new Composition(glycan_kind)).getMass(monoavg, "")) + 1;
			}else if(glycan_kind.equals("hexnacme")){
				hexnacme_max = (int) (mass / (new Composition(glycan_kind)).getMass(monoavg, "")) + 1;
			}else if(glycan_kind.equals("dhexme")){
				dhexme_max = (int) (mass / (new Composition(glycan_kind)).getMass(monoavg, "")) + 1;
			}else if(glycan_kind.equals("penme")){
				penme_max = (int) (mass / (new Composition(glycan_kind)).getMass(monoavg, "")) + 1;
			}else if(glycan_kind.equals("kdn")){
				kdn_max = (int) (mass / (new Composition(glycan_kind)).getMass(monoavg, "")) + 1;
			}else if(glycan_kind.equals("neuac")){
				neuac_max = (int) (mass / (new Composition(glycan_kind)).getMass(monoavg, "")) + 1;
			}else if(glycan_kind.equals("neugc")){
				neugc_max = (int) (mass / (new Composition(glycan_kind)).getMass(monoavg, "")) + 1;
			}else{
				throw new Exception("Unknown glycan cannot setMax(): " + glycan_kind);
			}
			
		}else if(!flag){
			if(glycan_kind.equals("hex")){
				hex_max = 0;
			}else if(glycan_kind.equals("hexnac")){
				hexnac_max = 0;
			}else if(glycan_kind.equals("dhex")){
				dhex_max = 0;
			}else if(glycan_kind.equals("pen")){
				pen_max = 0;
			}else if(glycan_kind.equals("hexme")){
				hexme_max = 0;
			}else if(glycan_kind.equals("hexnacme")){
				hexnacme_max = 0;
			}else if(glycan_kind.equals("dhexme")){
				dhexme_max = 0;
			}else if(glycan_kind.equals("penme")){
				penme_max = 0;
			}else if(glycan_kind.equals("kdn")){
				kdn_max = 0;
			}else if(glycan_kind.equals("neuac")){
				neuac_max = 0;
			}else if(glycan_kind.equals("neugc")){
				neugc_max = 0;
			}else{
				throw new Exception("Unknown glycan cannot setMax(): " + glycan_kind);
			}
		}else{
			if(glycan_kind.equals("hex")){
				hex_max = 10;
			}else if(glycan_kind.equals("hexnac")){
				hexnac_max = 10;
			}else if(glycan_kind.equals("dhex")){
				dhex_max = 10;
			}else if(glycan_kind.equals("pen")){
				pen_max = 10;
			}else if(glycan_kind.equals("hexme")){
				hexme_max = 10;
			}else if(glycan_kind.equals("hexnacme")){
				hexnacme_max = 10;
			}else if(glycan_kind.equals("dhexme")){
				dhexme_max = 10;
			}else if(glycan_kind.equals("penme")){
				penme_max = 10;
			}else if(glycan_kind.equals("kdn")){
				kdn_max = 10;
			}else if(glycan_kind.equals("neuac")){
				neuac_max = 10;
			}else if(glycan_kind.equals("neugc")){
				neugc_max = 10;
			}else{
				throw new Exception("Unknown glycan cannot setMax(): " + glycan_kind);
			}
		}
	}

	public void setGlycan(Glycan gc) {
		known_gc = gc;
	}

	public void setComposition(Composition cp) {
		known_cp = cp;
	}

	public void setMass(double mass) {
		mass_a = mass;
	}
	
	public void setMass(double[] masses) {
		masses_a = masses;
	}

	public void setMsTolerance(double tolerance_ms) {
		this.tolerance_ms = tolerance_ms;
	}
	
	public void setPsdTolerance(double tolerance_psd) throws Exception {
		this.tolerance_psd = tolerance_psd;
	}


	/**
	 * Accepts single entries such as d18:1 and ranges such as d18-19:0-1, which expand to d18:0,
	 * d18:1, d19:0 and d19:1. Unsaturation is one digit, a reversed range adds nothing, and
	 * anything else throws. Entries are added to the existing set.
	 */
	public void setLongChainBase(List<String> longChainBase_name) throws Exception {
		for(String lcb1_str: longChainBase_name){
			if (lcb1_str.matches("^[dt][0-9]+:[0-9]$")){
				lcb.add(lcb1_str);
			}else if(lcb1_str.matches("^[dt][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")){
				Matcher lcbp1 = Pattern.compile("^([dt])([0-9]+)(-([0-9]+))*:([0-9])(-([0-9]))*$").matcher(lcb1_str);
				if (lcbp1.matches()) {
					String dt = lcbp1.group(1);
					int st1 = Integer.parseInt(lcbp1.group(2));
					int en1 = st1;
					if (lcbp1.group(4) != null) {
						en1 = Integer.parseInt(lcbp1.group(4));
					}
					int st2 = Integer.parseInt(lcbp1.group(5));
					int en2 = st2;
					if (lcbp1.group(7) != null) {
						en2 = Integer.parseInt(lcbp1.group(7));
					}
					for (int i = st1; i <= en1; ++i) {
						for (int j = st2; j <= en2; ++j) {
							StringBuilder sb = new StringBuilder(dt);
							sb.append(i);
							sb.append(":");
							sb.append(j);
							lcb.add(sb.toString());
						}
					}
				}
			}else{
				throw new Exception("Unknown lcb: " + lcb1_str);
			}
		}
		
		// Ceramides built from the cross product are added to those already present, not
		// substituted for them.
		if(fa.size() > 0){
			this.setCeramide();
		}
	}


	/**
	 * Same grammar and expansion as setLongChainBase(List), with c or h as the prefix.
	 */
	public void setFattyAcid(List<String> fattyAcid_name) throws Exception {
		for(String fa1_str: fattyAcid_name){
			if (fa1_str.matches("^[ch][0-9]+:[0-9]$")){
				fa.add(fa1_str);
			}else if(fa1_str.matches("^[ch][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")){
				Matcher fap1 = Pattern.compile("^([ch])([0-9]+)(-([0-9]+))*:([0-9])(-([0-9]))*$").matcher(fa1_str);
				if (fap1.matches()) {
					String ch = fap1.group(1);
					int st1 = Integer.parseInt(fap1.group(2));
					int en1 = st1;
					if (fap1.group(4) != null) {
						en1 = Integer.parseInt(fap1.group(4));
					}
					int st2 = Integer.parseInt(fap1.group(5));
					int en2 = st2;
					if (fap1.group(7) != null) {
						en2 = Integer.parseInt(fap1.group(7));
					}
					for (int i = st1; i <= en1; ++i) {
						for (int j = st2; j <= en2; ++j) {
							StringBuilder sb = new StringBuilder(ch);
							sb.append(i);
							sb.append(":");
							sb.append(j);
							fa.add(sb.toString());
						}
					}
				}
			}else {
				throw new Exception("Unknown fa: " + fa1_str);
			}
		}
		if (lcb.size() > 0) {
			this.setCeramide();
		}
	}

	/**
	 * The counter num is decoded so that its low bit picks d with unsaturation 1 or t with
	 * unsaturation 0, and num/2 modulo the range picks the carbon count. The loop ends at num =
	 * 4*range, so each string is produced twice and the set keeps one. For min 18 and max 19 the
	 * result is d18:1, t18:0, d19:1 and t19:0.
	 */
	public void setLongChainBase(int min, int max) throws Exception {
		
		int num = 0;
		boolean flag = true;
		int m = 0;
		while(flag){
			StringBuilder sb = new StringBuilder(8);
			int mod = 0;
			switch(num % 2){
			case 0:
				sb.append("d");
				mod++;
				break;
			case 1:
				sb.append("t");
				break;
			}
			m = num / 2;
			sb.append(min + (m % (max - min + 1)));
			m = m / (max - min + 1);
			sb.append(":");
			sb.append(mod);
			m = m/2;
			if(m == 0){
				lcb.add(sb.toString());
			}else{
				flag = false;
				break;
			}
			num++;
		}
		if(fa.size() > 0){
			this.setCeramide();
		}
	}


	/**
	 * Decodes num as mixed-radix digits: the low bit gives c or h, then the carbon count from min
	 * to max, then unsaturation from 0 to mod. It stops when the digits run out, after
	 * 2*range*(mod+1) strings. For min 16, max 18 and mod 1, num 7 gives h16:1, and num 12 ends
	 * the loop.
	 */
	public void setFattyAcid(int min, int max, int mod) throws Exception {

		int num = 0;
		boolean flag = true;
		int m = 0;
		while(flag){
			StringBuilder sb = new StringBuilder(8);
			switch(num % 2){
			case 0:
				sb.append("c");
				break;
			case 1:
				sb.append("h");
				break;
			}
			m = num / 2;
			sb.append(min + (m % (max - min + 1)));
			m = m / (max - min + 1);
			sb.append(":");
			sb.append(m % (mod + 1));
			m = m / (mod + 1);
			if(m == 0){
				fa.add(sb.toString());
			}else{
				flag = false;
				break;
			}
			num++;
		}
		if(lcb.size() > 0){
			this.setCeramide();
		}
		
	}
	
	/**
	 * Builds the cross product of lcb and fa by joining prefixes and summing both counts, so d18:1
	 * with h16:0 gives dh34:1. A summed unsaturation above 9 has two digits and makes
	 * setCeramide(List) throw.
	 */
	private void setCeramide() throws Exception{
		List<String> ceramide = new ArrayList<String>();
		Iterator<String> l = lcb.iterator();
		while(l.hasNext()){
			String lcb1 = l.next();
			Matcher lcb1_p = Pattern.compile("^([dt])([0-9]+):([0-9])$").matcher(lcb1);
			if(lcb1_p.matches()){
				String lcb1_dt = null;
				int lcb1_c = Integer.parseInt(lcb1_p.group(2));
				int lcb1_h = Integer.parseInt(lcb1_p.group(3));
				String dt = lcb1_p.group(1);
				if(dt.equals("d")){
					lcb1_dt = "d";
				}else if(dt.equals("t")){
					lcb1_dt = "t";
				}
				Iterator<String> f = fa.iterator();
				while(f.hasNext()){
					String fa1 = f.next();
					Matcher fa1_p = Pattern.compile("^([ch])([0-9]+):([0-9])$").matcher(fa1);
					StringBuilder sb = new StringBuilder(8);
					sb.append(lcb1_dt);
					if(fa1_p.matches()){
						String fa1_ch = fa1_p.group(1);
						if(fa1_ch.equals("c")){
							sb.append("c");
						}else if(fa1_ch.equals("h")){
							sb.append("h");
						}
						sb.append(lcb1_c + Integer.parseInt(fa1_p.group(2)));
						sb.append(":");
						sb.append(lcb1_h + Integer.parseInt(fa1_p.group(3)));
						ceramide.add(sb.toString());
					}else{
						throw new Exception("Unknown FattyAcid: " + fa1);
					}
				}
			}else{
				throw new Exception("Unknown LongChainBase: " + lcb1);
			}
		}
		this.setCeramide(ceramide);
	}

	/**
	 * Same grammar and expansion as the lcb and fa setters, with a two-letter prefix; entries are
	 * added, not replaced.
	 */
	public void setCeramide(List<String> ceramide_name) throws Exception {
		for(String ce1_str: ceramide_name){
			if (ce1_str.matches("^[dt][ch][0-9]+:[0-9]$")){
				ceramide.add(ce1_str);
			}else if(ce1_str.matches("^[dt][ch][0-9]+(-[0-9]+)?:[0-9](-[0-9])?$")){
				Matcher cep1 = Pattern.compile("^([dt][ch])([0-9]+)(-([0-9]+))*:([0-9])(-([0-9]))*$").matcher(ce1_str);
				if (cep1.matches()) {
					String ce = cep1.group(1);
					int st1 = Integer.parseInt(cep1.group(2));
					int en1 = st1;
					if (cep1.group(4) != null) {
						en1 = Integer.parseInt(cep1.group(4));
					}
					int st2 = Integer.parseInt(cep1.group(5));
					int en2 = st2;
					if (cep1.group(7) != null) {
						en2 = Integer.parseInt(cep1.group(7));
					}
					for (int i = st1; i <= en1; ++i) {
						for (int j = st2; j <= en2; ++j) {
							StringBuilder sb = new StringBuilder(ce);
							sb.append(i);
							sb.append(":");
							sb.append(j);
							ceramide.add(sb.toString());
						}
					}
				}
			}else{
				throw new Exception("Unknown ceramide: " + ce1_str);
			}
		}
	}


	/**
	 * Mixed-radix decoding like setFattyAcid with one more binary digit: d or t, then c or h, then
	 * the carbon count, then an unsaturation offset from 0 to mod. d entries start at unsaturation
	 * 1 and t entries at 0, giving 4*range*(mod+1) strings. With min 30, num 5 decodes to tc31:0.
	 */
	public void setCeramide(int min, int max, int mod) {
		int num = 0;
		boolean flag = true;
		int m = 0;
		while(flag){
			StringBuilder sb = new StringBuilder(8);
			int mod1 = 0;
			switch(num % 2){
			case 0:
				sb.append("d");
				mod1++;
				break;
			case 1:
				sb.append("t");
				break;
			}
			m = num / 2;
			switch(m % 2){
			case 0:
				sb.append("c");
				break;
			case 1:
				sb.append("h");
				break;
			}
			m = m / 2; 
			sb.append(min + (m % (max - min + 1)));
			m = m / (max - min + 1);
			sb.append(":");
			sb.append(mod1 + (m % (mod + 1)));
			m = m / (mod + 1);
			if(m == 0){
				ceramide.add(sb.toString());
			}else{
				flag = false;
				break;
			}
			num++;
		}
	}
	
	/**
	 * Single-mass run: caps for hex, hexnac, dhex, pen and neuac come from 650.2385, the other
	 * residues are set to 0, and hits print closest first.
	 */
	private static void testPredictComposition() throws Exception{
		CompositionTools ct = new CompositionTools();
		ct.setAdduct("na");
		ct.setMass(650.2385);
		ct.setMax("hex", true);
		ct.setMax("hexnac", true);
		ct.setMax("dhex", true);
		ct.setMax("pen", true);
		ct.setMax("hexme", false);
		ct.setMax("hexnacme", false);
		ct.setMax("dhexme", false);
		ct.setMax("penme", false);
		ct.setMax("kdn", false);
		ct.setMax("neuac", true);
		ct.setMax("neugc", false);
		List<Composition> pt = ct.getComposition();
		Iterator<Composition> i = pt.iterator();
		while (i.hasNext()) {
			Composition c = i.next();
			System.out.println(c);
		}
	}
	
	/**
	 * Setting both mass_a and the array makes 1493.6327 the precursor and all nine array values
	 * fragments (m_l = 9). The search starts from one hex with the 128 ceramides generated by
	 * setCeramide(30, 45, 1).
	 */
	private static void testPredictComposition2() throws Exception{
		CompositionTools ct = new CompositionTools();
		ct.setComposition(new Composition("hex"));
		ct.setCeramide(30, 45, 1);
		ct.setMass(1493.6327);
		ct.setMass(new double[] {1087.9, 975.0, 887.0, 793.6, 722.2, 632.3, 590.0, 432.0, 227.9});
		List<Composition> pt = ct.getComposition();
		Iterator<Composition> i = pt.iterator();
		while (i.hasNext()) {
			Composition c = i.next();
			System.out.println(c);
		}
	}
	

}
