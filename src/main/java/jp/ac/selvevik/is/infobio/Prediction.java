/*
 * Predicts glycan structures from fragment masses. Setters pass masses, tolerances and sugar
 * limits to the CompositionTools in cp_agg and to Candidate's static methods, and getPrediction
 * then runs the pipeline. getCandidateComposition builds compositions, getCandidateGlycan2 turns
 * them into structures in batches of up to eight on a thread pool, and toCandidateInstance2 wraps
 * each structure as a Candidate the same way. The window histogram from getFreqency is handed to
 * Candidate before the list is sorted by score. Progress goes to observers as strings, and when
 * flag is false the loops stop and return empty lists.
 */
package jp.ac.selvevik.is.infobio;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 *  糖鎖構造予測。<br>
 *  
 *  setXXXでCompositionToolsやCandidateに各種値とリストを渡す。<br>
 *  getPredictionでCompositionToolsやCandidateToolsを呼び出して推定糖鎖をスコア順にListに格納して返す。<br>
 *  進捗はObserverに文字列で通知する。<br>
 *
 *  @see Candidate
 *  @see Composition
 *  @see CompositionTools
 *  @see CandidateTools
 */
public class Prediction extends Observable {
  /**
   * 親糖鎖に対する糖組成を計算して返すオブジェクト
   */
  CompositionTools cp_agg = new CompositionTools();

  /**
   * PSDにおける親糖鎖の質量値
   */
  double precursor = 0;
  /**
   * フラグメントの質量値
   */
  double[] masses_a;
  /**
   * PSDにおける親糖鎖の質量値に対する許容誤差
   */
  double tolerance_psd;
  /**
   * フラグメントの質量値の許容誤差
   */
  double tolerance_ms = 1.0;
  /**
   * 既知の構造からの糖鎖候補作成
   */
  Glycan known_gc;
  /**
   * 既知の糖組成
   */
  Composition known_cp;
  /**
   * While true the loops keep going; once false they stop at the next check and clear what they
   * gathered, so no partial result is returned.
   */
  boolean flag = true;
  /**
   * Progress share computed as i * 99 / size, so it stays at most 99 while a loop runs; only the
   * toCandidateInstance methods set it to 100, on completion.
   */
  int percent;

  /**
   * 単一同位体質量(monoisotope)に従うか、平均質量に従うか(average)の設定。
   * @param monoavg 質量の種類
   * @throws Exception 設定に失敗した場合
   */
  public void setMonoavg(boolean monoavg) throws Exception {
    // Both receive the setting, so the composition search and the Candidate step use the same mass
    // type.
    Candidate.setMonoavg(monoavg);
    cp_agg.setMonoavg(monoavg);
  }

  /**
   * 糖鎖の質量値の修飾（付加イオン）の設定
   * @param adduct 付加イオン
   * @throws Exception 設定に失敗した場合
   */
  public void setAdduct(String adduct) throws Exception {
    Candidate.setAdduct(adduct);
    cp_agg.setAdduct(adduct);
  }

  /**
   * PSDにおける親糖鎖の質量値に対する許容誤差の設定。<br>
   * precursor - tolerance_psd 未満のフラグメント値のみを採用する。
   * @param tolerance 許容誤差
   */
  public void setPsdTolerance(double tolerance) throws Exception {
    // Kept here as well as passed on because getCandidateComposition uses it to drop fragments
    // near the precursor.
    tolerance_psd = tolerance;
    Candidate.setPsdTolerance(tolerance);
  }

  /**
   * フラグメントの設定。
   * @param fragments フラグメントの質量
   */
  public void setFragments(double[] fragments) {
    // The array reference itself is stored, and getFreqency sorts masses_a in place when precursor
    // is 0, so the caller's array can be reordered.
    masses_a = fragments;
    Candidate.setMasses_a(fragments);
  }

  /**
   * 断片化された糖鎖の推定スコア値の計算方法の選択。
   * @param formula スコア計算方法
   */
  public void setScoringFormula(int formula) {
    Candidate.setScoringFormula(formula);
  }

  /**
   * 断片化された糖鎖の評価における窓幅の設定
   * @param windowSize 窓幅
   */
  public void setWindowSize(int windowSize) {
    Candidate.setWindowSize(windowSize);
  }

  /**
   * 窓幅
   */
  public int getWindowSize() {
    return Candidate.getWindowSize();
  }

  /**
   * PSDにおける親糖鎖の質量値のセット。<br>
   * 0のときはフラグメントの質量値から組成を求める。
   * @param precursor 親糖鎖の質量値
   */
  public void setPrecursorMass(double precursor) {
    // 0 is the sentinel that getCandidateComposition and getFreqency test; the field starts at 0,
    // so the fragment-only path is taken unless this is called.
    this.precursor = precursor;
  }

  /**
   * MSの許容誤差を変更する
   * @param tolerance mass-tolerance
   */
  public void setMsTolerance(double tolerance) {
    // Default 1.0; it reaches cp_agg only inside getCandidateComposition, so it may be set in any
    // order before getPrediction.
    tolerance_ms = tolerance;
  }

  /**
   * 既知の糖鎖構造を指定する。
   * @param gc 既知の糖鎖
   */
  public void setGlycan(Glycan gc) {
    // Stored as given; getCandidateGlycan2 hands each task new Glycan(known_gc) rather than this
    // instance.
    known_gc = gc;
  }

  /**
   * 長鎖塩基のセット
   * @param lc 長鎖塩基
   */
  public void setLongChainBase(List<String> lc) throws Exception {
    cp_agg.setLongChainBase(lc);
  }

  /**
   * 脂肪酸のセット
   * @param fa 脂肪酸
   */
  public void setFattyAcid(List<String> fa) throws Exception {
    cp_agg.setFattyAcid(fa);
  }

  /**
   * 長鎖塩基の範囲指定
   * @param min 長鎖塩基の範囲指定値1
   * @param max 長鎖塩基の範囲指定値2
   */
  public void setLongChainBase(int min, int max) throws Exception {
    cp_agg.setLongChainBase(min, max);
  }

  /**
   * 脂肪酸の範囲指定
   * @param min 脂肪酸の範囲指定値1
   * @param max 脂肪酸の範囲指定値2
   * @param mod 脂肪酸の範囲指定値3
   */
  public void setFattyAcid(int min, int max, int mod) throws Exception {
    cp_agg.setFattyAcid(min, max, mod);
  }

  /**
   * セラミド構成の指定
   * @param ceramide セラミド構成
   */
  public void setCeramide(List<String> ceramide) throws Exception {
    cp_agg.setCeramide(ceramide);
  }

  /**
   * セラミド構成の範囲指定
   * @param min 範囲指定値1
   * @param max 範囲指定値2
   * @param mod 範囲指定値3
   */
  public void setCeramide(int min, int max, int mod) {
    cp_agg.setCeramide(min, max, mod);
  }

  /**
   * 糖鎖の組成の範囲指定。
   * @param key 糖の略称 (例: "pen","dhex","dhexme","hex","hexnac")
   * @param value 最大値
   */
  public void setMax(String key, int value) throws Exception {
    cp_agg.setMax(key, value);
  }

  /**
   * 糖鎖の組成の範囲指定。
   * @param key 糖の略称 (例: "pen","dhex","dhexme","hex","hexnac")
   * @param value 使用するかどうか
   */
  public void setMax(String key, boolean value) throws Exception {
    cp_agg.setMax(key, value);
  }

  /**
   * 予測された構造を順位付けした配列を返す
   * @return 予測された構造の配列
   */
  public List<? extends Candidate> getPrediction() throws Exception {
    // Candidate.setFreq runs after every Candidate exists and before sorting, so the table built
    // from all of them is in place when getScore is read by the comparator.
    List<Candidate> total = toCandidateInstance2(getCandidateGlycan2(getCandidateComposition()));
    Candidate.setFreq(getFreqency(total));
    // Descending score, with ties broken by fewer leaves first; e.g. scores 0.8 and 0.5 give sc2 -
    // sc1 = -0.3, sign -1, so the 0.8 candidate comes first.
    class ScoreComparator implements Comparator<Candidate> {
      @Override
      public int compare(Candidate o1, Candidate o2) {
        double diff = 0;
        try {
          double sc1=o1.getScore();
          double sc2=o2.getScore();
          // 同スコアなら葉の少ない方を先にする
          if(sc1==sc2){
            diff = o1.countLeaf() - o2.countLeaf();
          } else {
            diff = sc2 - sc1;
          }
        } catch (Exception ex) {
          System.err.println("Prediction.getPrediction(): score compare error");
        }
        // Only the sign of diff is returned, so any score gap, however small, orders the pair. A
        // score error leaves diff at 0, so that pair sorts as equal.
        return (int)Math.signum(diff);
      }
    }
    Collections.sort(total, new ScoreComparator());
    return total;
  }

  /**
   * 候補組成の作成。
   * @return 候補組成
   */
  protected List<Composition> getCandidateComposition() throws Exception {
    List<Composition> current_result;
    // cp_agg is shared across calls, so every setting is pushed again from the fields here;
    // known_cp has no setter in this class.
    cp_agg.setComposition(known_cp);
    cp_agg.setGlycan(known_gc);
    cp_agg.setMsTolerance(tolerance_ms);
    if (precursor == 0) {
      cp_agg.setMass(masses_a);
      current_result = cp_agg.getComposition();
    } else {
      cp_agg.setMass(precursor);
      // Example: precursor 1056.4008 with tolerance_psd 1.0 keeps only fragments below 1055.4008,
      // so 1054.2 stays, while a fragment at the precursor mass is dropped.
      List<Double> psd_frag = new ArrayList<Double>();
      for (double frag : masses_a) {
        if (frag < precursor - tolerance_psd) {
          psd_frag.add(frag);
        }
      }
      // Copies the boxed list back into a primitive array for the double[] overload of setMass.
      double[] psd_candidate = new double[psd_frag.size()];
      int i = 0;
      for (double frag : psd_frag) {
        psd_candidate[i] = frag;
        i++;
      }
      // On this path both setMass overloads are called before getComposition, the precursor first
      // and the filtered fragments second.
      cp_agg.setMass(psd_candidate);
      current_result = cp_agg.getComposition();
    }
    return current_result;
  }

  /**
   * 糖鎖組成候補からの構造候補作成。
   * @return 構造候補
   */
  protected List<Glycan> getCandidateGlycan(List<Composition> composition) throws Exception {
    List<Glycan> total = new ArrayList<Glycan>();
    int i = 1;
    for (Composition cp : composition) {
      if (!flag) {
        break;
      }
      // i runs from 1 to the size, e.g. 3 compositions give percent 33, 66, 99 while the message
      // shows 33%, 66%, 100%.
      percent = (int) (i * 99.0 / composition.size());
      String str = (int) (i * 100.0 / composition.size()) + "% Creating candidate structure... " + "[" + cp + "]";
      // Observable sends nothing unless setChanged is called before notifyObservers.
      setChanged();
      notifyObservers(str);
      clearChanged();
      // A fresh CandidateTools per composition, so no tool state carries from one composition to
      // the next.
      CandidateTools ct = new CandidateTools();
      ct.setComposition(cp);
      ct.setGlycan(known_gc);
      total.addAll(ct.getGlycan());
      i++;
    }
    // Stopping partway returns an empty list, not the structures made so far.
    if(!flag) total.clear();
    return total;
  }

  /**
   * Does what getCandidateGlycan does, but takes up to eight compositions per batch, sends one
   * progress message per batch and builds their structures in parallel.
   */
  protected List<Glycan> getCandidateGlycan2(List<Composition> composition) throws Exception {
    List<Glycan> total = new ArrayList<Glycan>();
    int i = 1;
    ListIterator<Composition> list = composition.listIterator();
    while (list.hasNext() && flag) {
      StringBuffer str2 = new StringBuffer();
      ArrayList<Composition> candidates = new ArrayList<Composition>();
      // i advances with each taken composition, so after a batch it is one past the last 1-based
      // index; the decrement below fixes that and the increment after the pool restores it.
      // Example: 20 compositions give i = 8, 16, 20 at the three messages, the last showing 100%.
      for (int j = 0; j < 8 && list.hasNext(); j++, i++) {
        Composition cp = list.next();
        str2.append("[" + cp + "], ");
        candidates.add(cp);
      }
      i--;
      percent = (int) (i * 99.0 / composition.size());
      String str = (int) (i * 100.0 / composition.size()) + "% Creating candidate structures. " + str2.toString();
      setChanged();
      notifyObservers(str);
      clearChanged();
      List<Callable<List<Glycan>>> task = new ArrayList<Callable<List<Glycan>>>();
      for (Composition cp : candidates) {
        // Each task gets new Composition and Glycan objects built from the inputs rather than the
        // shared instances.
        task.add(new MultiThreadTool2(new Composition(cp), new Glycan(known_gc)));
      }
      //部分スレッドプール
      ExecutorService es = Executors.newFixedThreadPool(8);
      // invokeAll waits for the whole batch, and the futures follow task order, so results keep
      // the composition order. get rethrows any task failure as an ExecutionException, and the
      // pool is shut down either way.
      try {
        List<Future<List<Glycan>>> futures = es.invokeAll(task);
        for (Future<List<Glycan>> future : futures) {
          total.addAll(future.get());
        }
      } finally {
        //インスタンス破棄
        es.shutdown();
      }
      i++;
    }
    if(!flag) total.clear();
    return total;
  }

  /**
   * Sequential form of toCandidateInstance2: each structure becomes a Candidate in turn, with a
   * timed progress message per structure.
   */
  protected List<Candidate> toCandidateInstance(List<Glycan> glycan_list) throws Exception {
    List<Candidate> total = new ArrayList<Candidate>();
    long startTime = new Date().getTime();
    int i = 1;
    int num_comp = glycan_list.size();
    for (ListIterator<Glycan> it = glycan_list.listIterator(); it.hasNext() && flag; i++) {
      // Each structure is removed from the caller's list as soon as it is taken, so a full run
      // leaves the input list empty.
      Glycan g = it.next();
      //リスト縮小
      it.remove();
      percent = (int) (i * 99.0 / num_comp);
      String str = progress(i, num_comp, startTime);
      try {
        // If toNormalFormat throws, toString is used instead so the message is still sent.
        str += " [" + g.toNormalFormat() + "]";
      } catch (Exception ex) {
        str += " [" + g.toString() + "]";
      }
      setChanged();
      notifyObservers(str);
      clearChanged();
      Candidate c = new Candidate(g);
      total.add(c);
    }
    if(!flag) total.clear();
    else {
      // On completion a final 100% message carries the total elapsed time.
      percent = 100;
      setChanged();
      notifyObservers(progress(num_comp, num_comp, startTime));
      clearChanged();
    }
    return total;
  }

  /**
   * Batched form used by getPrediction: up to eight structures are taken and removed from the
   * input, named in one progress message, then turned into Candidates on an eight-thread pool;
   * invokeAll returns futures in task order, so results keep the input order.
   */
  protected List<Candidate> toCandidateInstance2(List<Glycan> glycan_list) throws Exception {
    List<Candidate> total = new ArrayList<Candidate>();
    long startTime = new Date().getTime();
    int i = 1;
    int num_comp = glycan_list.size();
    ListIterator<Glycan> list = glycan_list.listIterator();
    while (list.hasNext() && flag) {
      StringBuffer str2 = new StringBuffer();
      ArrayList<Glycan> candidates = new ArrayList<Glycan>();
      // Same counting as in getCandidateGlycan2: after the decrement i is the 1-based index of the
      // batch's last structure.
      for (int j = 0; j < 8 && list.hasNext(); j++, i++) {
        Glycan g = list.next();
        try{
          str2.append(g.toNormalFormat() + ", ");
        } catch(Exception ex){
          str2.append(g.toString() + ", ");
        }
        candidates.add(g);
        //リスト縮小
        list.remove();
      }
      i--;
      percent = (int) (i * 99.0 / num_comp);
      // progress receives the corrected i, so the batch counts as done in both the percentage and
      // the time estimates.
      String str = progress(i, num_comp, startTime);
      str += " " + str2.toString();
      setChanged();
      notifyObservers(str);
      clearChanged();
      List<Callable<Candidate>> task = new ArrayList<Callable<Candidate>>();
      for (Glycan g : candidates) {
        task.add(new MultiThreadTool1(new Glycan(g)));
      }
      //部分スレッドプール
      ExecutorService es = Executors.newFixedThreadPool(8);
      try {
        List<Future<Candidate>> futures = es.invokeAll(task);
        for (Future<Candidate> future : futures) {
          // get rethrows a failed task as an ExecutionException, which leaves the method after the
          // finally block shuts the pool down.
          total.add(future.get());
        }
      } finally {
        //インスタンス破棄
        es.shutdown();
      }
      i++;
    }
    // Stopping midway returns an empty list, while the structures already taken remain removed
    // from the input.
    if(!flag) total.clear();
    else {
      percent = 100;
      setChanged();
      notifyObservers(progress(num_comp, num_comp, startTime));
      clearChanged();
    }
    return total;
  }
  /**
   * 各候補のフラグメント質量を窓幅単位で数え、最大値が1になるよう正規化した頻度分布を返す。
   *
   * @return 正規化した頻度分布
   */
  public double[] getFreqency(List<? extends Candidate> candidates) throws Exception {
    double[] fragment_backbone;
    if (precursor == 0) {
      Arrays.sort(masses_a);
      // One bin per window-wide mass step up to the largest fragment, plus 100 spare; e.g. largest
      // fragment 1054.2 with window 8 gives 131 + 100 = 231 bins. An empty fragment array makes
      // the index -1 and throws.
      fragment_backbone = new double[(int) (masses_a[masses_a.length - 1] / getWindowSize()) + 100];
    } else {
      // With a precursor the bins run up to it instead; e.g. 1056.4008 with window 8 gives 132 +
      // 100 = 232 bins.
      fragment_backbone = new double[(int) (precursor / getWindowSize()) + 100];
    }
    for (Candidate candidate : candidates) {
      // Local marks, separate from the flag field, so each candidate adds at most 1 to a bin
      // however many of its fragments fall there.
      boolean[] flag = new boolean[fragment_backbone.length];
      double[] fragment = candidate.getFragMasses();
      for (int i = 0; i < fragment.length; i++) {
        //隣接する窓にも印を付ける
        if ((int) (fragment[i] / getWindowSize()) > 0) {
          flag[(int) (fragment[i] / getWindowSize()) - 1] = true;
        }
        // Example: fragment 163.0 with window 8 lies in bin 20, so bins 19, 20 and 21 are marked.
        flag[(int) (fragment[i] / getWindowSize())] = true;
        if (i + 1 < fragment_backbone.length) {
          flag[(int) (fragment[i] / getWindowSize()) + 1] = true;
        }
      }
      for (int i = 0; i < fragment_backbone.length; i++) {
        if (flag[i]) {
          fragment_backbone[i]++;
        }
      }
    }
    // 極値を1にするためのパラメータを渡して配列除算
    double max = 1;
    // max starts at 1, so with no candidates the all-zero table is divided by 1 and stays zero;
    // e.g. counts 3, 6, 2 become 0.5, 1.0, 0.333.
    for (double data : fragment_backbone) {
      max = Math.max(data, max);
    }
    for (int i = 0; i < fragment_backbone.length; i++) {
      fragment_backbone[i] /= max;
    }
    return fragment_backbone;
  }

  /**
   * 経過時間などを出力
   * @param current
   * @param total
   * @param startTime
   * @return 進捗を表す文字列
   */
  protected String progress(int current, int total, long startTime) {
    StringBuilder str = new StringBuilder(64);
    // Integer division, e.g. 5 of 12 gives 41; a total of 0 is reported as 100.
    if (total != 0) {
      str.append(current * 100 / total);
    } else {
      str.append("100");
    }
    str.append("%");
    // Each duration is shown by setting a Calendar to midnight of day 1 and then the milliseconds;
    // lenient Calendar rolls the excess into seconds, hours and days, and the day of year minus
    // one is printed before HH:mm:ss.
    Calendar remain = Calendar.getInstance();
    remain.set(Calendar.DAY_OF_YEAR, 1);
    remain.set(Calendar.HOUR_OF_DAY, 0);
    remain.set(Calendar.MINUTE, 0);
    remain.set(Calendar.SECOND, 0);
    if (current != 0) {
      // Remaining time is elapsed × (total − current) / current, e.g. 30,000 ms after 3 of 12
      // gives 90,000 ms, printed as 0:00:01:30.
      remain.set(Calendar.MILLISECOND, (int) ((new Date().getTime() - startTime) * (total - current) / current));
    } else {
      remain.set(Calendar.MILLISECOND, 0);
    }
    str.append(" Remain: ");
    str.append(remain.get(Calendar.DAY_OF_YEAR) - 1);
    str.append(":");
    SimpleDateFormat simple = new SimpleDateFormat("HH:mm:ss");
    str.append(simple.format(remain.getTime()));
    Calendar current2 = Calendar.getInstance();
    current2.set(Calendar.DAY_OF_YEAR, 1);
    current2.set(Calendar.HOUR_OF_DAY, 0);
    current2.set(Calendar.MINUTE, 0);
    current2.set(Calendar.SECOND, 0);
    current2.set(Calendar.MILLISECOND, (int) (new Date().getTime() - startTime));
    str.append(" Current: ");
    str.append(current2.get(Calendar.DAY_OF_YEAR) - 1);
    str.append(":");
    str.append(simple.format(current2.getTime()));
    Calendar total2 = Calendar.getInstance();
    total2.set(Calendar.DAY_OF_YEAR, 1);
    total2.set(Calendar.HOUR_OF_DAY, 0);
    total2.set(Calendar.MINUTE, 0);
    total2.set(Calendar.SECOND, 0);
    if (current != 0) {
      // Projected total is elapsed × total / current, e.g. 30,000 ms at 3 of 12 gives 120,000 ms,
      // printed as 0:00:02:00.
      total2.set(Calendar.MILLISECOND, (int) ((new Date().getTime() - startTime) * total / current));
    } else {
      total2.set(Calendar.MILLISECOND, 0);
    }
    str.append(" Total: ");
    str.append(total2.get(Calendar.DAY_OF_YEAR) - 1);
    str.append(":");
    str.append(simple.format(total2.getTime()));
    return str.toString();
  }

  /**
   * Prints a header, then for each mass upward from the given one in 1 Da steps builds every
   * composition and structure under fixed limits, feeds all fragment masses of each structure to
   * runPrediction and prints one row per structure; the loop has no exit.
   */
  private static void runSimulation(double mass) throws Exception {
    System.out.println("Da,\t選択flag数,\t理論flag数,\t予測可否,\t予測順位,\t出力順位,\t同スコア構造数,\t候補構造数,\tスコア,\t糖数（ノード数-1）,\t予測時間(msec),\t予測時間,\tメモリ使用量,\t分子量,\t構造");
    CompositionTools c = new CompositionTools();
    while (true) {
      c.setMass(mass);
      c.setGlycan(new Glycan("[][hex]{}"));
      List<String> ceramide = new ArrayList<String>();
      ceramide.add("dc34:1");
      c.setCeramide(ceramide);
      c.setMax("pen", 0);
      c.setMax("dhex", 10);
      c.setMax("dhexme", 0);
      c.setMax("hex", 10);
      c.setMax("hexnac", 10);
      c.setMsTolerance(0.5);
      for (Composition comp : c.getComposition()) {
        CandidateTools ct = new CandidateTools();
        ct.setGlycan(new Glycan("[][hex]{}"));
        ct.setComposition(comp);
        for (Glycan g : ct.getGlycan()) {
          List<Composition> list = g.getCompositionFragment();
          double[] fragments = new double[list.size()];
          int i = 0;
          for (Composition comp2 : list) {
            fragments[i] = comp2.getMass(true, "na");
            i++;
          }
          System.out.print(mass + "\t");
          // Both counts equal the full fragment list size, since every fragment is used here.
          System.out.print(fragments.length + "\t" + list.size() + "\t");
          runPrediction(fragments, g);
        }
      }
      mass = mass + 1.0;
    }
  }

  /**
   * Like the one-argument form, but keeps the last fragment plus only read percent of the others,
   * picked at random.
   */
  private static void runSimulation(double mass, double read) throws Exception {
    System.out.println("Da,\t選択flag数,\t理論flag数,\t予測可否,\t予測順位,\t出力順位,\t同スコア構造数,\t候補構造数,\tスコア,\t糖数（ノード数-1）,\t予測時間(msec),\t予測時間,\tメモリ使用量,\t分子量,\t構造");
    CompositionTools c = new CompositionTools();
    while (true) {
      c.setMass(mass);
      c.setGlycan(new Glycan("[][hex]{}"));
      List<String> ceramide = new ArrayList<String>();
      ceramide.add("dc34:1");
      c.setCeramide(ceramide);
      c.setMax("pen", 0);
      c.setMax("dhex", 10);
      c.setMax("dhexme", 0);
      c.setMax("hex", 10);
      c.setMax("hexnac", 10);
      c.setMsTolerance(0.5);
      for (Composition comp : c.getComposition()) {
        CandidateTools ct = new CandidateTools();
        ct.setGlycan(new Glycan("[][hex]{}"));
        ct.setComposition(comp);
        for (Glycan g : ct.getGlycan()) {
          List<Composition> list = g.getCompositionFragment();
          // Example: 11 fragments with read 50 give (10 × 0.5) + 1 = 6 slots, the last fragment
          // plus five random ones.
          double[] fragments = new double[(int) ((list.size() - 1) * read / 100.0) + 1];
          // 最後のフラグメントを親質量とし、残りは無作為に選ぶ
          fragments[0] = list.remove(list.size() - 1).getMass(true, "na");
          for (int i = 1; i < fragments.length; i++) {
            // The index ranges from 0 to size − 3, so the last two entries left in the list are
            // never picked; each pick is removed, so no fragment repeats.
            fragments[i] = list.remove((int) (Math.random() * (list.size() - 2))).getMass(true, "na");
          }
          // Aborts the run if any picked fragment is heavier than the one placed first.
          for (int i = 1; i < fragments.length; i++) {
            if (fragments[i] > fragments[0]) {
              throw new Exception("Fragment selection error: " + fragments[0] + " is not precursor mass.");
            }
          }
          System.out.print(mass + "\t");
          // Leftovers plus picked fragments equals the original list size.
          System.out.print(fragments.length + "\t" + (list.size() + fragments.length) + "\t");
          runPrediction(fragments, g);
        }
      }
      mass = mass + 1.0;
    }
  }

  /**
   * For each mass, each fragment percentage and each window size, repeats the random pick and
   * appends random noise masses before predicting, with a fresh CompositionTools per condition;
   * window_size only sets the noise count and is not passed to setWindowSize.
   */
  private static void runNoiseSimulation(double mass) throws Exception {
    int[] frag_percentage = new int[]{
      100, 90, 80, 70, 60, 50, 40, 30, 20, 10,};
    int[] window_size = new int[]{
      2048, 1024, 512, 256, 128, 64, 32, 16, 8,};
    System.out.println("条件1,\t条件2,\tDa,\t選択flag数,\t理論flag数,\tノイズflag数,\t予測可否,\t予測順位,\t出力順位,\t同スコア構造数,\t候補構造数,\tスコア,\t糖数（ノード数-1）,\t予測時間(msec),\t予測時間,\tメモリ使用量,\t分子量,\t構造");
    while (true) {
      for (int i = 0; i < frag_percentage.length; i++) {
        for (int j = 0; j < window_size.length; j++) {
          CompositionTools c = new CompositionTools();
          c.setMass(mass);
          c.setGlycan(new Glycan("[][hex]{}"));
          List<String> ceramide = new ArrayList<String>();
          ceramide.add("dc34:1");
          c.setCeramide(ceramide);
          c.setMax("pen", 0);
          c.setMax("dhex", 10);
          c.setMax("dhexme", 0);
          c.setMax("hex", 10);
          c.setMax("hexnac", 10);
          c.setMsTolerance(0.5);
          for (Composition comp : c.getComposition()) {
            CandidateTools ct = new CandidateTools();
            ct.setGlycan(new Glycan("[][hex]{}"));
            ct.setComposition(comp);
            for (Glycan g : ct.getGlycan()) {
              List<Composition> list = g.getCompositionFragment();
              double[] fragments = new double[(int) ((list.size() - 1) * frag_percentage[i] / 100.0) + 1];
              // 最後のフラグメントを親質量とし、残りは無作為に選ぶ
              fragments[0] = list.remove(list.size() - 1).getMass(true, "na");
              for (int k = 1; k < fragments.length; k++) {
                fragments[k] = list.remove((int) (Math.random() * (list.size() - 2))).getMass(true, "na");
              }
              double mass_g = g.getMass(true, "na");
              // ノイズとして加える質量値の個数
              int percentage = (int) (mass_g / window_size[j]);
              // Example: a structure of mass 1500 with window 128 gets 11 noise masses, each
              // uniform in [0, 1500).
              double[] noise_frag = new double[fragments.length + percentage];
              for (int k = 0; k < fragments.length; k++) {
                noise_frag[k] = fragments[k];
              }
              for (int k = fragments.length; k < noise_frag.length; k++) {
                noise_frag[k] = Math.random() * mass_g;
              }
              for (int k = 1; k < fragments.length; k++) {
                if (fragments[k] > fragments[0]) {
                  throw new Exception("Fragment selection error: " + fragments[0] + " is not precursor mass.");
                }
              }
              System.out.print(frag_percentage[i] + "\t" + window_size[j] + "\t");
              System.out.print(mass + "\t");
              System.out.print(fragments.length + "\t" + (list.size() + fragments.length) + "\t");
              System.out.print(percentage + "\t");
              runPrediction(noise_frag, g);
            }
          }
        }
      }
      mass = mass + 1.0;
    }
  }

  /**
   * Predicts from the given fragments with fixed settings and no precursor, then locates the known
   * structure g_ in the ranked output and prints one tab-separated row.
   */
  private static void runPrediction(double[] mi, Glycan g_) throws Exception {
    long start = new Date().getTime();
    Prediction p_ = new Prediction();
    p_.setFragments(mi);
    p_.setMsTolerance(0.5);
    p_.setGlycan(new Glycan("[][hex]{}"));
    p_.setCeramide(30, 44, 0);
    p_.setMax("pen", 0);
    p_.setMax("dhex", 10);
    p_.setMax("dhexme", 0);
    p_.setMax("hex", 10);
    p_.setMax("hexnac", 10);
    p_.setScoringFormula(Candidate.TFIDF_SCORING);
    Iterator<? extends Candidate> list = p_.getPrediction().iterator();
    boolean hit = false;
    int hit_counter = 1;
    int hit_counter_continuous = 0;
    int total_hit = 1;
    int total_predict = 0;
    int highest_score_group = 0;
    double before = 0.0;
    double hit_score = 0.0;
    while (list.hasNext()) {
      Candidate c = list.next();
      // hit_counter stays 1 until the hit, so hit_counter_continuous counts rows up to and
      // including the hit, its 1-based output position.
      if (hit_counter != 0) {
        hit_counter_continuous++;
      }
      // highest_score_group counts score changes up to the hit, the hit's rank among score groups,
      // and total_hit restarts at 1 for each new group.
      if (before != c.getScore() && hit_counter != 0) {
        highest_score_group++;
        total_hit = 1;
      }
      // After the hit, total_hit grows while scores equal the hit score, ending as the size of its
      // tied group; e.g. scores 0.9, 0.7, 0.7 (hit), 0.7, 0.5 give group 2, position 3 and tie
      // count 3.
      if (before == c.getScore() && (hit_counter != 0 || hit_score == c.getScore())) {
        total_hit++;
      }
      // Each result is rebuilt from its string form so it can be compared with g_ through
      // Glycan.equals.
      Glycan g = new Glycan(c.toString());
      if (g.equals(g_)) {
        hit = true;
        hit_score = c.getScore();
        hit_counter = 0;
      }
      before = c.getScore();
      total_predict++;
    }
    long end = new Date().getTime();
    Calendar totalTime = Calendar.getInstance();
    totalTime.set(Calendar.DAY_OF_YEAR, 1);
    totalTime.set(Calendar.HOUR_OF_DAY, 0);
    totalTime.set(Calendar.MINUTE, 0);
    totalTime.set(Calendar.SECOND, 0);
    totalTime.set(Calendar.MILLISECOND, (int) (new Date().getTime() - start));
    // Heap use is read after the run and printed as used/max in MiB.
    MemoryUsage mem = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
    System.out.println(hit + "\t" + highest_score_group + "\t" + hit_counter_continuous + "\t" + total_hit + "\t" + total_predict + "\t" + String.format("%.4f", hit_score) + "\t" + (g_.size() - 1) + "\t" + (end - start) + "\t" + new SimpleDateFormat("HH:mm:ss").format(totalTime.getTime()) + "\t" + String.format("%.1f/", mem.getUsed() / 1024.0 / 1024.0) + String.format("%.1fMB", mem.getMax() / 1024.0 / 1024.0) + "\t" + String.format("%.4f", g_.getMass(true, "na")) + "\t" + g_.toNormalFormat());
    System.gc();
  }

  /**
   * Runs one prediction with a fixed fragment list, a precursor of 1056.4008 and only hexnac
   * enabled, printing each ranked candidate.
   */
  private static void runFreeGlycanTest() throws Exception {
    double[] temp = new double[]{227.1, 346.3, 429.3, 447.1, 548.5, 631.4, 649.3, 833.8, 851.7, 1054.2};
    Prediction Test = new Prediction();
    Test.setPrecursorMass(1056.4008);
    Test.setMsTolerance(0.5);
    Test.setFragments(temp);
    // With PSD tolerance 1.0 only fragments below 1055.4008 are kept, which here is all ten.
    Test.setPsdTolerance(1.0);
    Test.setGlycan(new Glycan("[][hexnac]{}"));
    Test.setMax("pen", false);
    Test.setMax("dhex", false);
    Test.setMax("dhexme", false);
    Test.setMax("hex", false);
    Test.setMax("hexnac", true);
    Test.setScoringFormula(Candidate.TFIDF_SCORING);
    for (Candidate c : Test.getPrediction()) {
      System.out.println(c);
    }
  }
}
