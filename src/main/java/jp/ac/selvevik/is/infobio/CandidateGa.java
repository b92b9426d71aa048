/*
 * Builds a candidate from the methylated form of a glycan. It keeps the glycan's string form from
 * before methylation() is called on the given object, takes that object's node, edges and children
 * afterwards, and fragments the result.
 */
package jp.ac.selvevik.is.infobio;

//============================================================
//
// CandidateGa
//
//============================================================
class CandidateGa extends Candidate
{
	//variable
	Glycan before_gc;


	//constructor----------------------

	public CandidateGa( Glycan gc ) throws Exception
	{
		//methylation操作前Glycan 
		before_gc = new Glycan( gc.toString() );

		//潜在結合位置をmethylationする 
		gc.methylation();

		this.setNode( gc.getNode() );
		this.setEdge( gc.getEdge() );
		this.setChildren( gc.getChildren() );

		{
			// Fragments are taken from this candidate itself, not from a hexose-renamed copy as in
			// Candidate's constructor.
			fg.setGlycan( this );
			frags_t = fg.getComposition();
			masses_t = new double[frags_t.size()];
			int i = 0;
			for( Composition frag : frags_t )
			{
				masses_t[i++] = frag.getMass( monoavg , adduct );
			}
		} 
	} 


	public synchronized Glycan getIntactGlycan() throws Exception
	{
		return before_gc;
	}
}
