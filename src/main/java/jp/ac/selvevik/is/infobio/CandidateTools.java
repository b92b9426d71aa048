/*
 * Generates candidate glycan structures that extend a known partial glycan up to a full
 * composition. getGlycan first screens the composition, sets any ceramide token aside, and
 * subtracts the known glycan's residues to find the leftover residues. search grows tree templates
 * from the known glycan by attaching [g] placeholders until they reach the composition size. perm
 * then tries every order of the leftover residues in those placeholders, and store keeps the
 * filled structures that pass assumptionCandidate. A ceramide that was set aside finally becomes
 * the root of each result, and setGlycan and setComposition must both be called before getGlycan.
 */
package jp.ac.selvevik.is.infobio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

//============================================================
//
// CandidateTools
//
// 役割分担：
//
// Composition: Glycanからあるいは一文字残基から文字列のcompilationに
//              変換可能化
// CandidateTools: compositionをもとにstructureの候補数を増やす 
// CandidateMe: Methylationした時にmassがメチル化の数分ずれて 
//              計算値と測定値が合わなくなる。Me用のscore算出 
//
//================================================
public class CandidateTools
{
  Glycan known_gc;
  Composition known_cp;

  public List<Glycan> getGlycan() throws Exception
  {
    //record temporarily assumption of this compositions
    boolean assume = assumptionComposition( known_cp );

    // Works on a copy so that stripping the ceramide leaves the caller's composition intact.
    Composition _known_cp = new Composition( known_cp );

    String cer = null;

   {
      //ceramideはcompositionから外して最後に根として付け直す
      ListIterator<String> it = _known_cp.listIterator();
      while( it.hasNext() )
      {
        String s = it.next();
        // Every token in ceramide form is removed; if several occur, only the last one is kept for
        // reattaching.
        if( s.matches( "^([dt])([ch][0-9]+:[0-9])$" ) )
        {
          it.remove();
          cer = s;
        }
      }
   }

    //既知glycanの残基がすべてcompositionに含まれているか確認し、残りを求める
    boolean all_known = true;
    Composition rest = new Composition( _known_cp );

   // rest ends up holding the residues that fill the [g] slots.
   for(String r : new Composition( known_gc ))
      if(rest.remove(r)==false)all_known=false;


   // The result is an empty list when the composition fails the screen or lacks any residue of the
   // known glycan.
   if( assume && all_known)
{
    String residues[] = rest.toArray( new String[
												  rest.size()] );


    HashSet<Glycan> set_search = new HashSet<Glycan>();
    // The target size is the composition's count without the ceramide, for example 5 for "hex*4,
    // dc18:1".
    search( set_search , known_gc , known_gc , _known_cp.size());

    HashSet<Glycan> set_perm = new HashSet<Glycan>();
    // Filled structures go into a HashSet, so repeats that Glycan's equality treats as equal, as
    // when two leftover residues are identical, are kept once.
    for( Glycan glycan : set_search )
      perm( set_perm , glycan.toString() , residues , residues.length - 1 );

    List<Glycan> list = new ArrayList<Glycan>( set_perm );
    if( cer != null )
    {
      ListIterator<Glycan> it = list.listIterator();
      while( it.hasNext() )
      {
        Glycan parent = it.next();
        // Each result is rebuilt with the ceramide as root and the whole structure as its only
        // child.
        parent = new Glycan( "[][" + cer + "]{" + parent.toString() + "}" );
        it.set( parent );
      }
    }
    return list;
  }
    else
    {
		return new ArrayList<Glycan>(); 
	}
}

  /**
   * Attaches one [g] leaf to child when the tree is below size c, child has fewer than two
   * children and the tree passes the leaf bound. A copy of size c that passes again is recorded,
   * while a smaller copy is grown again from its root. The placeholder is then removed so the
   * shared tree is restored before the walk moves into child's own children, which tries every
   * attachment point in turn.
   */
  private void search( HashSet<Glycan> set , Glycan parent , Glycan child , int c )
      throws Exception
  {
    if( parent.size() < c && child.getChildren().size() < 2
        && assumptionTemplate( parent ) )
    {
      child.addChild( new Glycan( "[][g]{}" ) );
      Glycan _gc = new Glycan( parent.toString() );

      if( _gc.size() == c && assumptionTemplate( _gc ) )
      {
        set.add( new Glycan( _gc.toString() ) );
      }
      else
      {
        search( set , _gc , _gc , c );
      }

      if( child.removeChild( new Glycan( "[][g]{}" ) ) == false )
        throw new Exception( "removeChild() Error!" );
    }

    for( Glycan gc : child.getChildren() )
      search( set , parent , gc , c );
  }

  /**
   * Permutes arr in place by swapping position from with each lower index, recursing on the prefix
   * and swapping back; store runs whenever from reaches 0. Two residues a and b give [a,b] and
   * then [b,a], and an empty arr starts at -1 and stores nothing.
   */
  private void perm( HashSet<Glycan> set , String str , String[] arr , int from )
      throws Exception
  {
    if( from == 0 ) store( set , str , arr );

    for( int i = from ; i >= 0 ; i-- )
    {
      String tmp = arr[from];
      arr[from] = arr[i];
      arr[i] = tmp;

      perm( set , str , arr , from - 1 );

      tmp = arr[from];
      arr[from] = arr[i];
      arr[i] = tmp;
    }
  }

  //テンプレートの[g]を順に残基で置き換える
  private void store( HashSet<Glycan> set , String str , String[] arr )
      throws Exception
  {
    // Placeholders are filled left to right in string order, so arr[0] goes into the first [g] of
    // the template text.
    for( String o : arr )
      str = str.replaceFirst( "\\[g\\]" , "[" + o + "]" );
    Glycan gc = new Glycan( str );

    if( assumptionCandidate( gc ) ) set.add( gc );
  }

  private boolean assumptionComposition( Composition cp )
      throws Exception
  {
    Composition _cp = new Composition( cp );
    _cp.toHexose();

    int pen =  Collections.frequency( _cp , "pen" );
    int dhex = Collections.frequency( _cp , "dhex" );
    int hex = Collections.frequency( _cp , "hex" );
    int hexnac = Collections.frequency( _cp , "hexnac" );

    int penme = Collections.frequency( _cp , "penme" );
    int dhexme = Collections.frequency( _cp , "dhexme" );
    int hexme = Collections.frequency( _cp , "hexme" );
    int hexnacme = Collections.frequency( _cp , "hexnacme" );
    
    // After toHexose, hexose plus hexnac residues, plain or methylated, must be at least as many
    // as pentose plus deoxyhexose ones; "hex, dhexme, penme" gives 1 >= 2 and is rejected.
    return hex + hexnac + hexme + hexnacme >= pen + dhex + penme + dhexme;
  }

  private boolean assumptionTemplate( Glycan gc )
      throws Exception
  {
    // A template with a ceramide may have at most three leaves; otherwise it may have at most
    // size/3 + 2 leaves with integer division, which is 4 for a 7-residue tree.
    if( gc.hasCeramide() == true)
	{
		return gc.countLeaf() <= 3 ;
	}
	else if( gc.countLeaf() <= gc.size() / 3 + 2)
	{
		return true; 
	}
	else { return false; }
		
   }

  private boolean assumptionCandidate( Glycan gc )
      throws Exception
  {
    // A filled structure is kept only if it passes containsOnlyLeaf for all four methylated
    // residue names.
    if(  gc.containsOnlyLeaf( "penme" ) &&gc.containsOnlyLeaf( "dhexme" ) &&gc.containsOnlyLeaf( "hexme" ) &&gc.containsOnlyLeaf( "hexnacme" ))
		
	{
		return true; 
	}
	else return false; 
  }

  public void setGlycan( Glycan gc )
  {
    known_gc = gc;
  }

  public void setComposition( Composition cp )
  {
    known_cp = cp;
  }

  private static void testCreateStructure()
      throws Exception
  {
    CandidateTools ct = new CandidateTools();

//単一
    String cp_str = "hex, dhexme, penme";
    String gc_str = "[][hex]{}";

    ct.setComposition( new Composition( cp_str ) );
    ct.setGlycan( new Glycan( gc_str ) );

    // For this composition assumptionComposition is false, so getGlycan returns an empty list and
    // nothing is printed.
    for( Glycan gc : ct.getGlycan() ) System.out.println( gc.toNormalFormat() );
  }


}
