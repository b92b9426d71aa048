/*
 * Searches for compositions whose permethylated mass lies within tolerance of the measured mass,
 * growing them one residue at a time from the known composition and, if ceramides are set, from
 * each ceramide. The growth runs through a chain: addHex, addHexNAc, adddHex, addPen, addKDN,
 * addNeuAc, then addNeuGc. Each method first hands the unchanged composition to the next one, then
 * tries one more of its own residue up to its maximum. It records a hit within tolerance, or
 * recurses while still lighter than the target. Hits go into the inherited list al_cp, which
 * getComposition clears first and sorts at the end. Each mass check adds one "me" per hydroxy
 * group to a copy, so stored candidates hold no "me".
 */
package jp.ac.selvevik.is.infobio;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * ヒットする組成の一覧と可能性のあるグライカン構造を提示する。
 */
public class CompositionToolsMe extends CompositionTools {

    /**
     * これまで算出された予想組成のリスト
     */
    @Override
    public List<Composition> getComposition() throws Exception {

        //al_cpを初期化
        al_cp.clear();

        // A known composition takes precedence over a known glycan. With neither set, the search
        // starts from an empty composition.
        Composition cp = new Composition();
        if (known_cp != null) {
            cp.addAll(known_cp);
        } else if (known_gc != null) {
            cp.addAll(new Composition(known_gc));
        }

        Composition temp = new Composition(cp);
        int hydroxyNum = temp.countHydroxy();
        for (int i = 0; i < hydroxyNum; i++) {
            temp.add("me"); // ここで加える"me"はローカルで計算用に追加した後で消えるので問題なし
        }
        // This is the permethylated mass of the start composition, compared with the measured mass
        // below.
        double mass = temp.getMass(monoavg, adduct);

        // セラミドがある場合
        if (ceramide != null && ceramide.size() != 0) {

            // 与えられた質量値のほうが大きい場合はセラミド（配列）のある構造
            if (mass_a > mass) {
                // Ceramides are attached only when the start is lighter than the measured mass. In
                // this branch the start alone is never recorded as a hit.
                this.addCer(cp);
            } else {
                //セラミドがない場合はある最小構造の時点で文字列あえておわり
            }
        } else {

            // Without ceramides, the start itself can be a hit. A hit is not grown further, and a
            // start heavier than the target yields nothing.
            if (Math.abs(mass_a - mass) < tolerance_ms) {
                al_cp.add(cp);
            } else if (mass_a > mass) {
                this.addHex(cp);
            } else {
                //何もしない
            }
        }

        // 予測ヒット組成のリストを入力された質量値を基準に並び替える
        // この値と、組成による質量値の差が小さいものほど前に来る
        double temp_a = mass_a;
        // Orders hits by |calculated - measured|, recomputing each mass with its "me" groups on
        // every comparison.
        Collections.sort(al_cp, new Comparator<Composition>() {

            public int compare(Composition first, Composition second) {
                double ret = 0.0;
                try {
                    Composition temp = new Composition(first);
                    int hydroxyNum = temp.countHydroxy();
                    for (int i = 0; i < hydroxyNum; i++) {
                        temp.add("me"); // ここで加える"me"はローカルで計算用に追加した後で消えるので問題なし
                    }
                    double firstDiff = Math.abs(
                            temp.getMass(monoavg, adduct) - temp_a);

                    temp = new Composition(second);
                    hydroxyNum = temp.countHydroxy();
                    for (int i = 0; i < hydroxyNum; i++) {
                        temp.add("me"); // ここで加える"me"はローカルで計算用に追加した後で消えるので問題なし
                    }
                    double secondDiff = Math.abs(
                            temp.getMass(monoavg, adduct) - temp_a);
                    ret = firstDiff - secondDiff;
                } catch (Exception e) {
                }
                // The difference is scaled by 1024 and truncated to int, so gaps under about 0.001
                // Da compare as equal: 0.0005 × 1024 = 0.512 becomes 0. An exception leaves ret at
                // 0, so that pair also counts as equal.
                return (int) (ret * 1024);
            }
        });

        // The ceramide, long-chain base and fatty-acid lists are emptied after each search, so
        // they must be set again before the next call on the same instance.
        ceramide.clear();
        lcb.clear();
        fa.clear();

        return al_cp;
    }

    /* セラミドの候補が複数ある場合は組成がひとつ増えるごとにセラミドの種類分
     * にコピー
     */
    @Override
    protected void addCer(Composition cp) throws Exception {

        // Every ceramide candidate is combined with cp and searched separately, so each ceramide
        // yields its own set of hits.
        for (String cer : ceramide) {

            Composition temp = new Composition(cer);
            temp.addAll(cp);

            Composition temp2 = new Composition(temp);
            int hydroxyNum = temp2.countHydroxy();
            for (int i = 0; i < hydroxyNum; i++) {
                temp2.add("me"); // ここで加える"me"はローカルで計算用に追加した後で消えるので問題なし
            }
            double mass = temp2.getMass(monoavg, adduct);

            if (Math.abs(mass_a - mass) < tolerance_ms) {
                al_cp.add(temp);
            } else {
                // A combination that misses is passed on even if it is already heavier than the
                // target. The later steps add a residue before every check and record only hits
                // within tolerance.
                this.addHex(temp);
            }
        }
    }

    /**
     * Hex以外のニュートラル糖を持っている構造の組成をthrowするメソッド
     * @param cp
     * @throws java.lang.Exception
     */
    @Override
    protected void addHex(Composition cp) throws Exception {

        // Delegating first lets compositions with no added hex still gain the other residues. A
        // branch that adds hex recurses into addHex, so it can still gain residues later in the
        // chain, while branches begun later never gain hex. This behaves like nested loops, one
        // per residue.
        this.addHexNAc(cp);

        Composition temp = new Composition(cp);

        // hex_max caps the number of hex residues, counting those already in the composition.
        if (Collections.frequency(temp, "hex") < hex_max) {
            temp.add("hex");
            Composition temp2 = new Composition(temp);
            int hydroxyNum = temp2.countHydroxy();
            for (int i = 0; i < hydroxyNum; i++) {
                temp2.add("me");
            }
            double mass = temp2.getMass(monoavg, adduct);

            // Within tolerance the candidate is stored and not extended. If it is still lighter,
            // another hex is tried. If it is heavier, this branch ends.
            if (Math.abs(mass_a - mass) < tolerance_ms) {
                al_cp.add(temp);
            } else if (mass_a > mass) {
                this.addHex(temp);
            }
        }
    }

    /**
     * HexNAc以外のニュートラル糖を持っている構造の組成をthrowするメソッド
     * @param cp
     * @throws java.lang.Exception
     */
    @Override
    protected void addHexNAc(Composition cp) throws Exception {

        this.adddHex(cp);

        Composition temp = new Composition(cp);

        // The same pattern applies with hexnac_max as the cap. The HexNAc branch continues through
        // the dHex, Pen and acidic steps but never adds hex.
        if (Collections.frequency(temp, "hexnac") < hexnac_max) {
            temp.add("hexnac");
            Composition temp2 = new Composition(temp);
            int hydroxyNum = temp2.countHydroxy();
            for (int i = 0; i < hydroxyNum; i++) {
                temp2.add("me");
            }
            double mass = temp2.getMass(monoavg, adduct);

            if (Math.abs(mass_a - mass) < tolerance_ms) {
                al_cp.add(temp);
            } else if (mass_a > mass) {
                this.addHexNAc(temp);
            }
        }
    }


    /**
     * dHex以外のニュートラル糖を持っている構造の組成をthrowするメソッド
     * @param cp
     * @throws java.lang.Exception
     */
    @Override
    protected void adddHex(Composition cp) throws Exception {
        this.addPen(cp);

        Composition temp = new Composition(cp);

        // The count is read from cp, which at this point holds the same residues as temp.
        if (Collections.frequency(cp, "dhex") < dhex_max) {
            temp.add("dhex");
            Composition temp2 = new Composition(temp);
            int hydroxyNum = temp2.countHydroxy();
            for (int i = 0; i < hydroxyNum; i++) {
                temp2.add("me");
            }
            double mass = temp2.getMass(monoavg, adduct);

            if (Math.abs(mass_a - mass) < tolerance_ms) {
                al_cp.add(temp);
            } else if (mass_a > mass) {
                this.adddHex(temp);
            }
        }
    }

    /**
     * ペントース以外のニュートラル糖を持っている構造の組成をthrowするメソッド
     * @param cp
     * @throws java.lang.Exception
     */
    @Override
    protected void addPen(Composition cp) throws Exception {
        // Pentose is the last neutral residue. The chain continues into the acidic residues
        // through addKDN.
        this.addKDN(cp);

        Composition temp = new Composition(cp);

        if (Collections.frequency(cp, "pen") < pen_max) {
            temp.add("pen");
            Composition temp2 = new Composition(temp);
            int hydroxyNum = temp2.countHydroxy();
            for (int i = 0; i < hydroxyNum; i++) {
                temp2.add("me"); // ここで加える"me"はローカルで計算用に追加した後で消えるので問題なし
            }
            double mass = temp2.getMass(monoavg, adduct);

            if (Math.abs(mass_a - mass) < tolerance_ms) {
                al_cp.add(temp);
            } else if (mass_a > mass) {
                this.addPen(temp);
            } else {
                //何もしない
            }
        }
    }

    /**
     * KDN以外の酸性糖を持っている構造の組成をthrowするメソッド
     * @param cp
     * @throws java.lang.Exception
     */
    @Override
    protected void addKDN(Composition cp) throws Exception {
        this.addNeuAc(cp);

        Composition temp = new Composition(cp);

        // KDN residues are added only below kdn_max. After a KDN is added, the branch can still
        // gain NeuAc and NeuGc.
        if (Collections.frequency(temp, "kdn") < kdn_max) {
            temp.add("kdn");
            Composition temp2 = new Composition(temp);
            int hydroxyNum = temp2.countHydroxy();
            for (int i = 0; i < hydroxyNum; i++) {
                temp2.add("me");
            }
            double mass = temp2.getMass(monoavg, adduct);

            if (Math.abs(mass_a - mass) < tolerance_ms) {
                al_cp.add(temp);
            } else if (mass_a > mass) {
                this.addKDN(temp);
            }

        }
    }

    /**
     * NeuAc以外の酸性糖を持っている構造の組成をthrowするメソッド
     * @param cp
     * @throws java.lang.Exception
     */
    @Override
    protected void addNeuAc(Composition cp) throws Exception {
        // NeuGc is tried before any NeuAc is added here.
        this.addNeuGc(cp);

        Composition temp = new Composition(cp);

        if (Collections.frequency(cp, "neuac") < neuac_max) {
            temp.add("neuac");
            Composition temp2 = new Composition(temp);
            int hydroxyNum = temp2.countHydroxy();
            for (int i = 0; i < hydroxyNum; i++) {
                temp2.add("me");
            }
            double mass = temp2.getMass(monoavg, adduct);

            if (Math.abs(mass_a - mass) < tolerance_ms) {
                al_cp.add(temp);
            } else if (mass_a > mass) {
                this.addNeuAc(temp);
            }
        }
    }

    /**
     * NeuGc以外の酸性糖を持っている構造の組成をthrowするメソッド
     * @param cp
     * @throws java.lang.Exception
     */
    @Override
    protected void addNeuGc(Composition cp) throws Exception {

        // addNeuGc ends the chain. It does not delegate, so it only adds NeuGc, up to neugc_max.
        Composition temp = new Composition(cp);

        if (Collections.frequency(cp, "neugc") < neugc_max) {
            temp.add("neugc");
            Composition temp2 = new Composition(temp);
            int hydroxyNum = temp2.countHydroxy();
            for (int i = 0; i < hydroxyNum; i++) {
                temp2.add("me");
            }
            double mass = temp2.getMass(monoavg, adduct);

            if (Math.abs(mass_a - mass) < tolerance_ms) {
                al_cp.add(temp);
            } else if (mass_a > mass) {
                this.addNeuGc(temp);
            }
        }
    }

    //テスト用。
    private static void testPermetylatedGlycan() throws Exception {
        // Runs a search for a fixed mass with setCeramide(30, 44, 0) and default settings
        // otherwise, then prints each hit.
        CompositionToolsMe ctm = new CompositionToolsMe();
        ctm.setCeramide(30, 44, 0);
        ctm.setMass(1746.0537);
        List<Composition> list = ctm.getComposition();
        for (Composition cp : list) {
            System.out.println(cp);
        }
    }

    /**
     * きわめてリーズナブルにneuAc付きガングリオシドを推定する
     */
    private static void testPermethylatedGanglioside(double mass)
            throws Exception {
        // Elapsed time is measured in milliseconds. Because t1 is a double, dividing by 1000 gives
        // fractional seconds.
        double t1 = new Date().getTime();
        CompositionToolsMe ctm = new CompositionToolsMe();
        ctm.setMsTolerance(0.5);
        // The search starts from one NeuAc. KDN and NeuGc are switched off below, so the only
        // acidic residue added is NeuAc.
        ctm.setComposition(new Composition("neuac"));
        ctm.setCeramide(30, 44, 0);
        ctm.setMass(mass);
        ctm.setMax("hex", true);
        ctm.setMax("hexnac", true);
        ctm.setMax("dhex", true);
        ctm.setMax("pen", true);
        ctm.setMax("kdn", false);
        ctm.setMax("neuac", true);
        ctm.setMax("neugc", false);
        List<Composition> list = ctm.getComposition();
        for (Composition cp : list) {
            System.out.println(cp);
        }
        System.out.println("予測組成数: " + list.size());
        System.out.println("計算時間: " + (new Date().getTime() - t1) / 1000 +"sec");
    }
}
