/*
 * Builds a candidate for a methylated glycan and shifts each fragment that carries a ceramide so
 * the molecule lines up with a measured methylated precursor mass. setPrecursorMeMass must be
 * called with a non-zero value before any instance is built, or the constructor throws.
 */
package jp.ac.selvevik.is.infobio;

//============================================================
//
// CandidateMe
//
// methylationを考慮して、glycanとはメチル化数の個数分のmassが違う 
//
//============================================================
class CandidateMe extends Candidate
{

  Glycan before_gc;
  static double precursor_me;

  public CandidateMe( Glycan gc ) throws Exception
 
  {
    before_gc = new Glycan( gc.toString() );

    gc.methylation();

    this.setNode( gc.getNode() );
    this.setEdge( gc.getEdge() );
    this.setChildren( gc.getChildren() );


       if(precursor_me!=0)
      {
		// diff is the calculated mass minus the measured mass: 1200.5 against 1186.5 gives 14.0,
		// so a ceramide fragment of 800.0 is stored as 786.0, while fragments without a ceramide
		// keep their calculated mass.
		double diff = this.getMass(monoavg,adduct) - precursor_me;  

			fg.setGlycan( this );
			frags_t = fg.getComposition();
			masses_t = new double[frags_t.size()];
	        int i = 0;
		    for( Composition frag : frags_t )
        {
			if(frag.hasCeramide())
			{
			   masses_t[i++] = frag.getMass(monoavg,adduct) - diff;
			}
			else masses_t[i++] = frag.getMass( monoavg , adduct );
        }
      }
	  else throw new Exception( "Error: Set mathylated precursor mass, use setPrecursorMeMass()" );
  } 
	

  public static void setPrecursorMeMass( double me )
  {
    precursor_me = me;
  }

  public Glycan getIntactGlycan()
  {
    return before_gc;
  }
}
