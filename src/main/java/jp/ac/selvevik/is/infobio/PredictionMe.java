/*
 * Predicts candidate structures when a pre-methylated precursor mass is known, extending the base
 * prediction. Each configuration setter forwards to both composition aggregators, so either search
 * path sees the same limits. getPrediction picks the composition search from whether the intact
 * precursor mass is zero, then expands compositions into glycans. It wraps each glycan as a
 * CandidateMe, stores a fragment-frequency profile in CandidateMe's shared static state, and sorts
 * the candidates by score. setPrecursorMeMass must be called before getPrediction, because both
 * the filter and the frequency range read precursor_me.
 */
package jp.ac.selvevik.is.infobio;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

/**
 * PredictionMe : predicting the structure from a pre-methylated precursor mass
 */
public class PredictionMe extends Prediction{

  /**
   * Zero means unset, and getFreqency then sizes its bins from the largest peak mass instead.
   */
  double precursor_me = 0.0;
  /**
   * Aggregator for searching compositions from the methylated mass alone; cp_agg comes from the
   * superclass.
   */
  CompositionToolsMe cm_agg = new CompositionToolsMe();

  //member functions
  public void setMonoavg(boolean monoavg_a)throws Exception{
    Candidate.setMonoavg(monoavg_a);
    cp_agg.setMonoavg(monoavg_a);
    cm_agg.setMonoavg(monoavg_a);
  }
  public void setAdduct(String adduct)throws Exception{
    Candidate.setAdduct(adduct);
    cp_agg.setAdduct(adduct);
    cm_agg.setAdduct(adduct);
  }
  public void setLongChainBase(List<String> LongChainBase)throws Exception{
    cp_agg.setLongChainBase(LongChainBase);
    cm_agg.setLongChainBase(LongChainBase);
  }
  public void setFattyAcid(List<String> FattyAcid)throws Exception{
    cp_agg.setFattyAcid(FattyAcid);
    cm_agg.setFattyAcid(FattyAcid);
  }
  public void setLongChainBase(int min, int max)throws Exception{
    cp_agg.setLongChainBase(min,max);
    cm_agg.setLongChainBase(min,max);
  }
  public void setFattyAcid(int min, int max, int step)throws Exception{
    cp_agg.setFattyAcid(min,max,step);
    cm_agg.setFattyAcid(min,max,step);
  }
  public void setCeramide(List<String> Ceramide)throws Exception{
    cp_agg.setCeramide(Ceramide);
    cm_agg.setCeramide(Ceramide);
  }  
  public void setCeramide(int min, int max, int step){
    cp_agg.setCeramide(min,max,step);
    cm_agg.setCeramide(min,max,step);
  } 
  public void setMax(String tag, int max)throws Exception{
    cp_agg.setMax(tag,max);
    cm_agg.setMax(tag,max);
  }
  public void setMax(String tag, boolean max)throws Exception{
    cp_agg.setMax(tag,max);
    cm_agg.setMax(tag,max);
  }
  public void setPrecursorMeMass(double precursor_me){
    this.precursor_me = precursor_me;
    // Also stored statically in CandidateMe, so every CandidateMe instance shares this one value.
    CandidateMe.setPrecursorMeMass(precursor_me);
  }
  /**
   * Runs only when the intact precursor mass is zero, and feeds the same known compositions,
   * glycans and tolerance as the intact-mass path.
   */
  protected List<Composition> getCandidateCompositionMe() throws Exception{
	  System.out.print("canndidate compositions are predicting from only premethylaed precursor mass, ");
	  System.out.println("because intact precusor mass is null.");
	  cm_agg.setComposition(this.known_cp);
	  cm_agg.setGlycan(this.known_gc);
	  cm_agg.setMsTolerance(this.tolerance_ms);
	  cm_agg.setMass(precursor_me);
	  return cm_agg.getComposition();
  }
  
  public List<? extends Candidate> getPrediction() throws Exception{
	
	List<Composition> candidate_cp;

	// The intact mass takes priority: the methylated-only search runs only when precursor is
	// exactly zero.
	if(precursor == 0)
		candidate_cp = getCandidateCompositionMe();
	else	
		candidate_cp = getCandidateComposition();

    List<CandidateMe> candidate_me = toCandidateMeInstance(getCandidateGlycan(candidate_cp));
    // frequency
    CandidateMe.setFreq(getFreqency(candidate_me));
    // Sorts by descending score, and on equal scores by fewer leaves first; signum turns the
    // double difference into the -1, 0 or 1 that compare returns.
    Collections.sort(candidate_me,new Comparator<CandidateMe>(){
      public int compare(CandidateMe c1,CandidateMe c2){
		double s = 0;
		try{
		  double score1 = c1.getScore();
		  double score2 = c2.getScore();
		  if(score1==score2){
			s = c1.countLeaf()-c2.countLeaf();
		  }else{
			s = score2-score1;
		  }
		}catch(Exception e){
		  System.err.println("Prediction.getPrediction(): score compare error");
		}
		return (int)Math.signum(s);
      }
    }
);
    return candidate_me;
  }
  protected List<Composition> getCandidateComposition() throws Exception{
    cp_agg.setComposition(known_cp);
    cp_agg.setGlycan(known_gc);
    cp_agg.setMsTolerance(tolerance_ms);
    List<Composition> candidate_cp;
  	
    // With no intact precursor, the largest observed peak is used as the search mass after sorting
    // masses_a.
    if(precursor!=0){
      cp_agg.setMass(precursor);
      candidate_cp = cp_agg.getComposition();
    }else{
      Arrays.sort(masses_a);
      cp_agg.setMass(masses_a[masses_a.length-1]);
      candidate_cp = cp_agg.getComposition();
    }
    
    //remove compositions whose methylated mass is far from precursor_me
    for(ListIterator<Composition> iter = candidate_cp.listIterator();iter.hasNext();){
    	// The composition is copied, so adding "me" units changes only the mass estimate, not the
    	// candidate kept in the list.
    	Composition cp = new Composition(iter.next());
    	
    	// One "me" is added per hydroxy group to model full methylation before comparing with
    	// precursor_me.
    	int add_num = cp.countHydroxy();
    	for(int i=0;i<add_num;i++)
    		cp.add("me");
    	
    	double cp_mass = cp.getMass(true, "na");
    	// Compositions whose methylated mass differs from precursor_me by more than 20 are dropped
    	// from the list in place.
    	if(Math.abs(cp_mass - precursor_me) > 20){
    		System.out.println(cp +"is removed." + cp_mass + "-" + precursor_me + "=" + (cp_mass - precursor_me));
    		iter.remove();
    	}//end if
    }//end for.

    return candidate_cp;
  }  

  //make sublist of CandidateMe
  protected List<CandidateMe> toCandidateMeInstance(List<Glycan> candidate_gc) throws Exception{
    List<CandidateMe> candidate_me = new ArrayList<CandidateMe>();
    //progress
    long starttime=new Date().getTime();
    int size = candidate_gc.size();
    int counter = 1;

    // The input list is emptied as it is consumed, and the loop stops early once flag turns false.
    for(ListIterator<Glycan> iter = candidate_gc.listIterator();iter.hasNext()&&flag;){
      Glycan glycan = iter.next();
      iter.remove();
	  // Progress is capped at 99 until the loop ends; for example, counter 100 of size 200 gives
	  // 49.
	  percent=(int)(counter*99.0/size);
      String message = progress(counter,size,starttime); 
      try{
		message += " ["+glycan.toNormalFormat()+"]";
      }catch(Exception e){
		message += " ["+glycan.toString()+"]";
      }
      setChanged();
      notifyObservers(message);
      clearChanged();
      candidate_me.add(new CandidateMe(glycan));
	  counter++;
    }
    // An interrupted run returns an empty list rather than a partial one.
    if(!flag)
      candidate_me.clear();
    else{
      percent=100;
      setChanged();
      notifyObservers(progress(size,size,starttime));
      clearChanged();
    }
    return candidate_me;
  }
  /**
   * Counts, for each bin of width getWindowSize, how many candidates have a fragment within one
   * bin of it. The counts are then scaled so the fullest bin is 1.
   */
  public double[] getFreqency(List<? extends Candidate> candidate)throws Exception{
    double[] freq;
    if(precursor_me==0){
      Arrays.sort(masses_a);
      // The 100 extra bins leave room past the top mass; for example, mass 1500 with window 10
      // gives 250 bins.
      freq = new double[(int)(masses_a[masses_a.length-1]/super.getWindowSize())+100];
    }else{
      freq = new double[(int)(precursor_me/super.getWindowSize())+100];
    }
    for(Candidate can : candidate){
      // A fresh flag array per candidate means each candidate adds at most 1 to any bin, however
      // many fragments fall there.
      boolean[] flags = new boolean[freq.length];
      double[] f = can.getFragMasses();
      for(int i=0;i<f.length;i++){
		if((int)(f[i]/super.getWindowSize())>0)
		  flags[(int)(f[i]/super.getWindowSize())-1] = true;
		// For a window of 1.0, a fragment at 250.3 marks bins 249, 250 and 251.
		flags[(int)(f[i]/super.getWindowSize())] = true;
		if(i+1<freq.length)
		  flags[(int)(f[i]/super.getWindowSize())+1] = true;
      }
      for(int i=0;i<freq.length;i++){
		if(flags[i])
		  freq[i] += 1;
      } 
    }
    // Starting at 1 leaves counts unchanged when every bin is empty, instead of dividing by zero.
    double max = 1;
    for(double f : freq)
      max = Math.max(f,max);
    for(int i=0;i<freq.length;i++)
      freq[i] /= max;
    return freq;
  }
}
