/*
 * Scores one candidate glycan structure against a measured fragment spectrum. Construction
 * fragments the glycan through Fragmentation and stores one mass per fragment composition. The
 * peak list, peak frequencies, tolerance, bin width, mass mode, adduct and scoring formula live in
 * static fields that every candidate shares. These fields must be set before they are used:
 * monoavg and adduct are read when a candidate is built, and the rest when getScore, countMatch or
 * getOccupancy runs.
 */
package jp.ac.selvevik.is.infobio;

import java.util.List;

//============================================================
//
// Candidate
//
// superclass: Glycan 
//
// Glycanでもある 
//
//============================================================
class Candidate extends Glycan
{
  
  //-----------------------------------------
  // variable
  //-----------------------------------------
  
  //Fragmentationするためのインスタンス 
  Fragmentation fg = new Fragmentation();
  //各フラグメントのcomposition
  List<Composition> frags_t;
  //各フラグメント断片のmass 
  double[] masses_t;

  //peaklistから生成したdataset 
  static double[] masses_a;
  //peak頻度data
  static double[] freq;
  //mono or avg
  static boolean monoavg = true;
  //array number per 1dalton
  static int window = 1;
    //mass addition default:na
  static String adduct = "na";
  //PSDの許容fragment tolerance
  static double tolerance_psd = 1.0; 
  //scoring formula選択
  static int formula = 1;
  /**
   * These are the values setScoringFormula accepts; getScore throws for any other value.
   */
  static final int POSITIVE_SCORING = 0;
  static final int TFIDF_SCORING = 1;
  static final int PENALTY01_SCORING = 2;
  static final int PENALTY001_SCORING =3;
  static final int PMF_SCORING = 4;
  static final int GEOMETRICAVG_SCORING = 5;


  //-----------------------------------------
  // constructor
  //-----------------------------------------

  public Candidate(){}

  //Glycanから
  public Candidate( Glycan gc ) throws Exception 
  {
    this.setNode( gc.getNode() );
    this.setEdge( gc.getEdge() );
    this.setChildren( gc.getChildren() );

    // Fragmentation runs on a copy, so toHexose can rename residues such as glc, man and gal to
    // hex without touching the structure this candidate keeps.
    Glycan _gc = new Glycan( gc );

      //PSDモード用にhexose残基だけのcomposition数にする 
    _gc.toHexose();

    fg.setGlycan( _gc );
    frags_t = fg.getComposition();
    // Entry i of masses_t is the mass of fragment i under the monoavg and adduct settings at
    // construction time, so later changes to those settings leave existing candidates unchanged.
    masses_t = new double[frags_t.size()];
    int i = 0;
    for( Composition frag : frags_t )
      masses_t[i++] = frag.getMass( monoavg , adduct );
  } 

  //-----------------------------------------
  // method - Synchronized 
  //-----------------------------------------
  
  //static setter & getter -------------------

  //peak頻度data
  public static synchronized void setFreq( double[] freq_ )
  {
    freq = freq_ ;
  }
    
  public static synchronized double[] getFreq()
  {
    return freq;
  }
    
  //dataset 
  public static synchronized void setMasses_a( double[] arr )
  {
    masses_a = arr;
  }

  //mono or avg
  public static synchronized void setMonoavg( boolean monoavg_ )
      throws Exception
  {
    monoavg = monoavg_;
  }

    //mass addition
  public static synchronized void setAdduct( String s )
  {
    adduct = s;
  }


  //PSDの許容fragment tolerance(dalton)
  public static synchronized void setPsdTolerance( double tolerance )
  {
    tolerance_psd = tolerance;
  }

  //scoringformula
  public static synchronized void setScoringFormula( int f )
  {
    formula = f;
  }
  
  public static synchronized int getScoringFormula()
  {
    return formula;
  }

  public static synchronized void setWindowSize( int w )
  {
    window = w;
  }

  public static synchronized int getWindowSize()
  {
    return window;
  }

  //======================================================
  //methodc - score getter
  //======================================================

  //Glycanをmass断片化し、選択されたscoring formulaで点数計算 
  public synchronized double getScore()
      throws Exception
  {     
    double score = 0.0;
    double score_ng = 0.0;

    //Array of dataset, mark=true,falseで管理 

    boolean[] mark = new boolean[freq.length];
    // mark has one flag per frequency bin, indexed by (int)(frag/window), so each fragment mass
    // must map below freq.length; with window 1, a fragment of 366.1 uses bin 366.
    int match = 0;
    int ng = 0;
    // For each pair of fragment and peak, the first peak within tolerance_psd adds -ln(freq) for
    // the fragment's bin and closes that bin, so a frequency of 0.1 adds about 2.30 and rarer
    // peaks weigh more. Every other pair, including pairs whose bin is already closed, adds
    // -ln(1.1 - freq) to score_ng: 0 at freq 0.1 and about 0.69 at freq 0.6. score_ng therefore
    // grows with the number of peaks.
    for( double frag : masses_t )
    {
      for( double m : masses_a )
      {
      	if( mark[(int)(frag/window)] == false && Math.abs(m - frag) < tolerance_psd )
        {
          //peak領域を一度評価したらtrueにして、以後見ない 
          score += -Math.log(freq[(int)(frag/window)]);
            mark[(int)(frag/window)] = true;
          match++;
        }
		else  
		{
			score_ng +=-Math.log(1.1 -freq[(int)(frag/window)]);  
			ng++; 
		}
      }
    }
    if( formula == TFIDF_SCORING )
    { 
      // Scales by the matched fraction: score 4.6 with 2 matches among 4 fragments gives (1 + 4.6)
      // * 2 / 4 = 2.8.
      return ( 1 + score ) * match / masses_t.length;    
    }
    else if( formula == PENALTY01_SCORING )
    {
	return( score - 0.1*score_ng); 
    }
    else if( formula == PENALTY001_SCORING ) 
    {
	return ( score - 0.01*score_ng);
    }
    else if( formula == PMF_SCORING )
    {
      // PMF adds the non-match sum, and GEOMETRICAVG divides that same sum by the fragment count.
      return score + score_ng;
    }
	else if( formula == GEOMETRICAVG_SCORING)
	{ 
		return (score + score_ng)/(masses_t.length); 
	}
    else if( formula == POSITIVE_SCORING )
    {
      return score;
    }
    else throw new Exception( "unknown scoring formula number: " + formula );
  }

  /**
   * Counts fragments that have at least one peak strictly within 1.0 Da either side, using this
   * fixed width rather than tolerance_psd; break counts each fragment once however many peaks lie
   * near it.
   */
  public int countMatch()
  {
    int count = 0;
    for( double mass : masses_t )
      for( int i = 0 ; i < masses_a.length ; i++ )
        if( mass - 1.0 < masses_a[i] && masses_a[i] < mass + 1.0 )
        {
          count++;
          break;
        }
    return count;
  }

  public double getOccupancy()
  {
    // Gives the percentage of fragments that countMatch finds: 3 of 4 gives 75.0.
    return 100.0 * countMatch() / masses_t.length;
  }

  public double[] getFragMasses()
  {
    // Returns the internal array itself, so changes made by the caller alter this candidate's
    // scores.
    return masses_t;
  }
}
