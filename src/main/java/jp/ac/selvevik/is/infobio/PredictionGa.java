/*
 * Structure prediction that keeps only candidate compositions containing NeuAc, turns each
 * candidate glycan into a CandidateGa, and ranks them by score. getPrediction runs the pipeline:
 * getCandidateComposition queries cp_agg, the inherited getCandidateGlycan expands the
 * compositions, and toCandidateMeInstance builds the candidates while notifying observers of
 * progress. The setters push settings either into CandidateGa's class-level state, which every
 * instance shares, or into cp_agg, so they must be called before getPrediction. Clearing the
 * inherited flag stops the conversion, and an empty list comes back.
 */
package jp.ac.selvevik.is.infobio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

// CandidateGaを用いた構造予測
public class PredictionGa extends Prediction{
	double precursor_me = 0.0;
	/**
	 * Composition search tool set up by the setters below; getCandidateComposition also gives it
	 * the known composition, the glycan and the tolerance.
	 */
	CompositionToolsMe cp_agg = new CompositionToolsMe();

	@Override
	public List<? extends Candidate> getPrediction() throws Exception{
		List<CandidateGa> candidate = toCandidateMeInstance(getCandidateGlycan(getCandidateComposition()));
		
		// Frequencies are computed over the whole list and stored class-wide before sorting, which
		// calls getScore on every candidate.
		CandidateGa.setFreq(getFreqency(candidate)); // 新スコア用にMassの出現頻度を算出&登録

		// スコア順に構造を並べ替え
		Collections.sort(candidate, new Comparator<CandidateGa>(){
			public int compare(CandidateGa candidate0, CandidateGa candidate1){
				// Only the sign of the score difference is returned, so any gap orders the pair. A
				// scoring exception leaves the pair equal.
				double compare = 0.0; // Integerを一旦Doubleで演算して最後にIntegerに変換（正負どちらもに対応）
				try{
					double score0 = candidate0.getScore();
					double score1 = candidate1.getScore();
					if(score0 == score1){ // score値が等しい時は葉の少ないグリカンを優先する
						compare = candidate0.countLeaf() - candidate1.countLeaf();
					}else{
						// The reversed difference sorts in descending order: scores 0.8 and 0.5
						// give 0.5 - 0.8 = -0.3, signum -1, so the 0.8 candidate comes first.
						compare = score1 - score0;
					}
				}catch(Exception e){
					System.err.println("Prediction.getPrediction(): score compare error");
				}
				return (int)Math.signum(compare);
			}
		});
		
		return candidate;
	}
	
	@Override
	protected List<Composition> getCandidateComposition() throws Exception{
		cp_agg.setComposition(known_cp);
		cp_agg.setGlycan(known_gc);
		cp_agg.setMsTolerance(tolerance_ms);
		List<Composition> candidate_cp;
		// With no precursor, masses_a is sorted ascending in place and its last entry, the largest
		// fragment, becomes the target; an empty array throws ArrayIndexOutOfBoundsException here.
		if(precursor == 0.0){ // precursorが未指定の時は最大のフラグメント質量を利用
			Arrays.sort(masses_a);
			cp_agg.setMass(masses_a[masses_a.length - 1]);
			candidate_cp = cp_agg.getComposition();
		}else{
			cp_agg.setMass(precursor);
			candidate_cp = cp_agg.getComposition();
		}
		ListIterator<Composition> i = candidate_cp.listIterator();
		while(i.hasNext()){
			Composition cp = new Composition(i.next());
			System.out.println("candidate composition: " + cp);
			// Removal goes through the iterator, so the returned list is cp_agg's own list minus
			// every composition without neuac.
			if(!cp.contains("neuac")){ // NeuAcを含まない組成は除外
				i.remove();
				System.out.println(cp + " is removed.");
			}
		}
		return candidate_cp;
	}
	
	protected List<CandidateGa> toCandidateMeInstance(List<Glycan> candidate_gc) throws Exception{
		List<CandidateGa> candidate_me = new ArrayList<CandidateGa>();
		long start = new Date().getTime();

		// The input list is consumed: each glycan is removed as it is processed, so after a stop
		// it holds only the unconverted ones.
		int num = candidate_gc.size();
		ListIterator<Glycan> i = candidate_gc.listIterator();
		int i2 = 1;
		// flag is checked before each glycan; once it is false the loop ends and the partial
		// results are discarded below.
		while(i.hasNext() && flag){
			Glycan c = i.next();
			i.remove();
			
			// 経路表示ここから
			percent = (int)(i2 * 99.0 / num);
			String s = progress(i2, num, start);
			try{
				s = s + " [" + c.toNormalFormat() + "]";
			}catch (Exception e){
				s = s + " [" + c.toString() + "]";
			}
			setChanged();
			notifyObservers(s);
			clearChanged();
			// 経路表示ここまで

			candidate_me.add(new CandidateGa(c));
			i2++;
		}

		if(!flag){ // 計算中断
			candidate_me.clear();
		}else{ // 計算成功
			percent = 100;
			setChanged();
			notifyObservers(progress(num, num, start));
			clearChanged();
		}
		
		return candidate_me;
	}
	
	// 8件ずつ複数スレッドでCandidateGaインスタンスを作成する
	protected List<CandidateGa> toCandidateMeInstance2(List<Glycan> candidate_gc) throws Exception{
		List<CandidateGa> candidate_me = new ArrayList<CandidateGa>();
		long start = new Date().getTime();

		int i2 = 1;
		int num = candidate_gc.size();
		ListIterator<Glycan> i = candidate_gc.listIterator();
		while(i.hasNext() && flag){
			StringBuffer after_s = new StringBuffer();
			List<Glycan> tmp_candidate_gc = new ArrayList<Glycan>();
			for(int i3=0; i3<8 && i.hasNext(); i3++){
				Glycan c = i.next();
				try{
					after_s.append(c.toNormalFormat()+ ", ");
				}catch (Exception e){
					after_s.append(c.toString() + ", ");
				}
				
				tmp_candidate_gc.add(c);
				
				i.remove();
				i2++;
			}
			// 経路表示ここから
			i2--;
			System.out.println("!" + i2 + "/" + num);
			percent = (int)(i2 * 99 / (double)num);
			String s = progress(i2, num, start) + " [" + after_s.toString() + "]";
			setChanged();
			notifyObservers(s);
			clearChanged();
			// 経路表示ここまで

			List<Callable<CandidateGa>> tasks = new ArrayList<Callable<CandidateGa>>();
			for(Glycan gc: tmp_candidate_gc){
				tasks.add(new MultiThreadTool3(new Glycan(gc)));
			}
			// A new eight-thread pool is made for each batch. invokeAll waits for every task and
			// returns the futures in task order, so the results keep input order. A task's
			// exception is rethrown by get and propagates after finally shuts the pool down.
			ExecutorService pool = Executors.newFixedThreadPool(8);
			try{
				List<Future<CandidateGa>> futures = pool.invokeAll(tasks);
				for(Future<CandidateGa> future : futures){
					candidate_me.add(future.get());
				}
			}finally{
				pool.shutdown();
			}

			i2++;
		}

		if(!flag){ // 計算中断
			candidate_me.clear();
		}else{ // 計算成功
			percent = 100;
			setChanged();
			notifyObservers(progress(num, num, start));
			clearChanged();
		}
		
		return candidate_me;
	}

	/**
	 * Mass mode and adduct go to both CandidateGa and cp_agg so that composition search and
	 * scoring use the same settings.
	 */
	public void setMonoavg(boolean monoavg) throws Exception{
		CandidateGa.setMonoavg(monoavg);
		cp_agg.setMonoavg(monoavg);
	}
	
	
	
	public void setAdduct(String adduct) throws Exception{
		CandidateGa.setAdduct(adduct);
		cp_agg.setAdduct(adduct);
	}
	
	public void setPsdTolerance(double tolerance_psd) throws Exception{
		this.tolerance_psd = tolerance_psd;
		CandidateGa.setPsdTolerance(tolerance_psd);
	}
	
	/**
	 * The same array reference is kept here and handed to CandidateGa, and getCandidateComposition
	 * may sort it in place.
	 */
	public void setFragments(double[] fragments){
		masses_a = fragments;
		CandidateGa.setMasses_a(fragments);
	}
	
	public void setScoringFormula(int formula){
		CandidateGa.setScoringFormula(formula);
	}
	
	/**
	 * Stored on the CandidateGa class, so the setting applies to every CandidateGa instance.
	 */
	public void setWindowSize(int size){
		CandidateGa.setWindowSize(size);
	}
	
	public int getWindowSize(){
		return CandidateGa.getWindowSize();
	}
	
	// cp_aggに対して設定
	public void setLongChainBase(List<String> lcb) throws Exception{
		cp_agg.setLongChainBase(lcb);
	}
	public void setFattyAcid(List<String> fa) throws Exception{
		cp_agg.setFattyAcid(fa);
	}
	public void setLongChainBase(int min, int max) throws Exception{
		cp_agg.setLongChainBase(min, max);
	}
	public void setFattyAcid(int min, int max, int d) throws Exception{
		cp_agg.setFattyAcid(min, max, d);
	}
	public void setCeramide(List<String> ceramide) throws Exception{
		cp_agg.setCeramide(ceramide);
	}
	public void setCeramide(int lcb, int fa, int d){
		cp_agg.setCeramide(lcb, fa, d);
	}
	
	public void setMax(String monosaccharide, int max) throws Exception{
		cp_agg.setMax(monosaccharide, max);
	}
	public void setMax(String monosaccharide, boolean max) throws Exception{
		cp_agg.setMax(monosaccharide, max);
	}
}
