/*
 * Holds a multiset of lowercase residue and modifier tokens as a string list. It is built by
 * parsing text such as "Hex*2, dc18:1" or by walking a Glycan tree in preorder. Mass calculation
 * is handed to MassCalc; the class also counts free hydroxy groups and renders itself as sorted,
 * capitalised "Name*count" text. That text underlies equals and hashCode, so two compositions are
 * equal when they hold the same tokens with the same counts in any order. toHexose collapses
 * isomeric names, which isSeries uses to match generic data against a series' reference residues.
 */
package jp.ac.selvevik.is.infobio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//=====================================================
/**
 * 基本的にmass計算用サブルーチンに利用。MassCalcを呼び出している 
 */
//=====================================================
public class Composition extends ArrayList<String>
{
  public Composition() throws Exception
  {
    super();
  }

  public Composition( Composition cp ) throws Exception
  {
    super( cp );
  }

//文字列→compositionへ変換　例"Hex, Hex"→Hex+Hex
  public Composition( String str ) throws Exception
  { 
    // The input is lowercased and split on every character other than letters, digits, underscore,
    // colon, hyphen and asterisk, so "Hex, Hex" yields "hex", "", "hex", and the empty piece is
    // dropped below.
    String[] arr = str.toLowerCase().split( "[^\\w:\\-*]" );

    for( int i = 0 ; i < arr.length ; i++ )
    {
      // A ceramide written with the chain letter first is reordered, so "cd18:1" becomes "dc18:1",
      // the form hasCeramide and countHydroxy recognise.
      Matcher m = Pattern.compile( "^([ch])([dt])([0-9]+:[0-9])$" ).matcher( arr[i] );
      if( m.matches() )
        arr[i] = m.group(2) + m.group(1) + m.group(3);
    }

    for( int i = 0 ; i < arr.length ; i++ )
      if( arr[i].equals( "" ) == false ) 
        if( arr[i].matches( "[\\w:\\-]+\\*\\d+" ) )
        {
          String[] s = arr[i].split( "\\*" );
          for( int j = 0 ; j < Integer.parseInt( s[1] ) ; j++ )
            add( s[0] );
        }
        else add( arr[i] );
  } 

  public Composition( Glycan gc ) throws Exception
  {
    search( gc );
  }

//@text
//Use Glycan and add to composition
//if composition and composition addition calculation is necessary,
//Create Glycan first and use this object.
//@param gc [Glycan object
  public void add( Glycan gc ) throws Exception
  {
    search( gc );
  }

  private void search( Glycan parent )
  { 
    super.add( parent.getNode() );

    // Adds each node's name in preorder: the parent comes before its children, recursively.
    for( Glycan child : parent.getChildren() )
      search( child );
  }

//@param mono monoisotopic mass=true  ave:false
//@param adduct species of adduct
  public double getMass( boolean mono , String adduct )
      throws Exception
  {
    return new MassCalc( mono , adduct ).getMass( this );
  }

  public boolean hasCeramide() throws Exception
  {
    for( String str : this )
      if( str.matches( "^([dt])([ch][0-9]+:[0-9])$" ) ) return true;
    return false;
  }

  public String getCeramide() throws Exception
  {
	String name = null;
    int count = 0;
    for( String str : this )
    {
      if( str.matches( "^([dt])([Cch][0-9]+:[0-9])$" ) )
      {
		  name = str;
        count++;
      }
    }
    // Exactly one ceramide token must be present; with none or several the method throws.
    if( count == 1 ) return name;
    else throw new Exception( "Exception at Composition.getCeramide()" );
  }

  /**
   * Sums free hydroxy groups: each pentose or deoxyhexose gives 3; hexose, hexosamine or uronic
   * acid 4; neuac or kdn 6; and neugc 7, less one per methyl. A ceramide's d or t base gives 3 or
   * 4, plus 1 for an h chain; me, ac and ion tokens give 0; any other token throws.
   */
  public int countHydroxy() throws Exception
  {
    Pattern p1 = Pattern.compile( "^(pen|xyl|ara|dhex|fuc|rha|hex|glc|gal|man|hexnac|glcnac|galnac|glca|hexa|neuac|kdn|neugc)([0-9]*)(me)*$" );
    Pattern p2 = Pattern.compile( "^([dt])([ch])([0-9]+):([0-9])$" );

    int n = 0;
	int ceramide_comp_num = 0;
    for( String str : this )
    {
      Matcher m1 = p1.matcher( str );
      Matcher m2 = p2.matcher( str );
      if( m1.matches() )
      {
        if( m1.group(1).matches( "^(pen|xyl|ara|dhex|fuc|rha)$" ) == true ) 
        {
          n += 3;
        }
        else if( m1.group(1).matches( "^(hex|glc|gal|man|hexnac|glcnac|galnac|glca|hexa)$" ) == true )
        {
          n += 4;
        }
        else if( m1.group(1).matches( "^(neuac|kdn)$" ) == true )
        {
          n += 6;
        }
        else if( m1.group(1).equals( "neugc" ) == true )
        {
          n += 7;
        }

        int methyl_count = 0;

		//eg. Gal 3me or galmme 
        if( m1.group(2).matches( "^\\d$" ) && m1.group(3) != null && m1.group(3).matches( "^(me|ac)$" ) )
          methyl_count = Integer.parseInt( m1.group(2) );
        else if( m1.group(3) != null && m1.group(3).equals( "me" ) ) 
          methyl_count = 1;
          // The subtraction and component count run for every matched residue, and a digit before
          // "me" gives that many methyls, so "neuac2me" counts 6 - 2 = 4; group 3 can only be "me"
          // or null.
          n -= methyl_count;
		 ceramide_comp_num++;
       }
      else if( m2.matches() )
      {
        if( m2.group(1).equals( "d" ) == true ) 
        {
          n += 3;
        }
        else if( m2.group(1).equals( "t" ) == true )
        {
          n += 4;
        }
        if( m2.group(2).equals( "h" ) == true )
          n += 1;
		ceramide_comp_num++;  
      }
      else if( str.matches( "^(me|ac)$" ) )
      {
        n += 0;
		ceramide_comp_num++; 
      }
      else if( str.matches( "^(-h|h|na|li|k|h2o|-h2o)$" ) )
      {
        n += 0;
      }
      else
      {
        throw new Exception( "Unknown Composition in countHydroxy(): " + str );
      }
    }

      // With k counted components, k - 1 is taken off, and 1 is added back when there is no
      // ceramide: "hex, dc18:1" gives 7 - 2 + 1 = 6, while "neuac2me" alone gives 4 - 1 + 1 + 1 =
      // 5.
      if(ceramide_comp_num != 0)
	  { 
		 n = n - ceramide_comp_num + 1;           
      }
	
    if(hasCeramide()==false)
	{
		if(ceramide_comp_num != 0)
		{ 
		   n =n + 1;
		}
	}
	return n;
  }
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    try
    {
      // Each distinct token appears once, ordered by getSortScore, with ties keeping HashSet
      // order; "hex, hex, dc18:1" renders as "dc18:1, Hex*2".
      Set<String> set = new HashSet<String>( this );
      List<String> list = new ArrayList<String>( set );
      Collections.sort( list , new Comparator<String>()
        {
          public int compare( String o1 , String o2 )
          {
            return getSortScore( o1 ) - getSortScore( o2 );
          }
        } );

      for( Iterator<String> it = list.iterator() ; it.hasNext() ; ) 
      {
        String str = it.next();
        int count = Collections.frequency( this , str );

        String tmp = toFixSignage( str );

        if( count == 1 ) sb.append( tmp );
        else sb.append( tmp + "*" + count );

        if( it.hasNext() ) sb.append( ", " );
      }
    }
    catch( Exception e )
    {
      System.out.println( "Exception at Composition.toString()" );
    }

    return sb.toString();
  } 

  private int getSortScore( String str )
  {
    int score;

    // Lower scores sort first: ceramides and tokens ending in pa or ab lead, specific residues
    // come before generic ones, modified forms follow, and acids and other groups come last. A
    // modified residue adds its modification count to its tier, so "hex2me" scores 152 and "hexme"
    // 151.
    if( str.matches( "^[dt][ch][0-9]+:[0-9]$" ) || str.matches( "^.+pa$" ) || str.matches( "^.+ab$" ) )
      score = 0;
    else if( str.matches( "^[dt][0-9]+:[0-9]$" ) )
      score = 10;
    else if( str.matches( "^[Cch][0-9]+:[0-9]$" ) )
      score = 20;
    else if( str.matches( "^(pc|ins|hexa)$" ) )
      score = 30;
    else if( str.matches( "^(gal|glc)$" ) )
      score = 40;
    else if( str.matches( "^(man)$" ) )
      score = 50;
    else if( str.matches( "^(hex)$" ) )
      score = 60;
    else if( str.matches( "^(fuc|rha)$" ) )
      score = 70;
    else if( str.matches( "^(dhex)$" ) )
      score = 80;
    else if( str.matches( "^(xyl|rha)$" ) )
      score = 90;
    else if( str.matches( "^(pen)$" ) )
      score = 100;
    else if( str.matches( "^(galnac|glcnac)$" ) )
      score = 110;
    else if( str.matches( "^(hexnac)$" ) )
      score = 120;
    else if( str.matches( "^(gal|glc)\\d*(me|ac)$" ) )
      score = 130 + this.countModification( str );
    else if( str.matches( "^man\\d*(me|ac)$" ) )
      score = 140 + this.countModification( str );
    else if( str.matches( "^hex\\d*(me|ac)$" ) )
      score = 150 + this.countModification( str );
    else if( str.matches( "^(fuc|rha)\\d*(me|ac)$" ) )
      score = 160 + this.countModification( str );
    else if( str.matches( "^dhex\\d*(me|ac)$" ) )
      score = 170 + this.countModification( str );
    else if( str.matches( "^(xyl|rha)\\d*(me|ac)$" ) )
      score = 180 + this.countModification( str );
    else if( str.matches( "^pen\\d*(me|ac)$" ) )
      score = 190 + this.countModification( str );
    else if( str.matches( "^(galnac|glcnac)\\d*(me|ac)$" ) )
      score = 200 + this.countModification( str );
    else if( str.matches( "^hexnac\\d*(me|ac)$" ) )
      score = 210 + this.countModification( str );
    else if( str.matches( "^(p|c|pea|aep|kdn|neuac|neugc)$" ) )
      score = 220;
    else if( str.matches( "^(p|c|pea|aep|kdn|neuac|neugc)\\d*(me|ac)$" ) )
      score = 230;
    else 
      score = 240;

    return score;
  }

  private int countModification( String str )
  {
    // The digits before a trailing me or ac give the count, and no digits counts as 1; a token
    // without that suffix prints a message and counts 0.
    Pattern p = Pattern.compile( "^\\D+(\\d*)(me|ac)$" );
    Matcher m = p.matcher( str );
    if( m.matches() == false )
    {
      System.err.println( "Monosacchride does not contain modification:" + str );
      return 0;
    }
    String strs = m.group(1);
    if( strs.equals( "" ) == false ) return Integer.parseInt( strs );
    else return 1;
  }

  public static String toFixSignage( String str )
  {
    // The order of replacements matters: "nac" comes before "ac", "hexa" before "hex" and "glca"
    // before "glc", so "glcnac" becomes "GlcNAc" and "neuac" becomes "NeuAc". Single letters such
    // as p and h are changed only as whole tokens, so letters inside longer names stay as they
    // are.
    str = str.replace( "nac" , "NAc" );
    str = str.replace( "ac" , "Ac" );
    str = str.replace( "me" , "Me" );
    str = str.replace( "et" , "Et" );
    str = str.replace( "tms" , "TMS" );
    str = str.replace( "h2o" , "H2O" );
    str = str.replace( "pa" , "PA" );
    str = str.replace( "ab" , "AB" );
    str = str.replace( "pen" , "Pen" );
    str = str.replace( "xyl" , "Xyl" );
    str = str.replace( "ara" , "Ara" );
    str = str.replace( "lfuc" , "LFuc" );
    str = str.replace( "fuc" , "Fuc" );
    str = str.replace( "rha" , "Rha" );
    str = str.replace( "hexa" , "HexA" );
    str = str.replace( "hex" , "Hex" );
    str = str.replace( "glca" , "GlcA" );
    str = str.replace( "glc" , "Glc" );
    str = str.replace( "gal" , "Gal" );
    str = str.replace( "man" , "Man" );
    if( str.equals( "s" ) ) str = "S";
    if( str.equals( "p" ) ) str = "P";
    if( str.equals( "c" ) ) str = "C";
    str = str.replace( "pc" , "PC" );
    str = str.replace( "ins" , "Ins" );
    str = str.replace( "aep" , "AEP" );
    str = str.replace( "pea" , "PEA" );
    str = str.replace( "kdn" , "KDN" );
    str = str.replace( "neu" , "Neu" );
    str = str.replace( "gc" , "Gc" );
if( str.equals( "-h" ) ) str = "-H";
    if( str.equals( "h" ) ) str = "H";
    if( str.equals( "na" ) ) str = "Na";
    if( str.equals( "li" ) ) str = "Li";
    if( str.equals( "k" ) ) str = "K";

    return str;
  }

//equal from match
  public boolean equals( Object o2 )
  {
    if( !( o2 instanceof Composition ) ) return false;
    try
    {
		Composition cp1 = new Composition( this );
      Composition cp2 = new Composition( (Composition) o2 );

      Collections.sort( cp1 );
      Collections.sort( cp2 );

      return cp1.toString().equals( cp2.toString() );
    }
    catch( Exception e )
    {
      System.out.println( "Exception at Composition.equals()" );
    }
    return false;
  }

  public int hashCode()
  {
    try
    {
      // Uses the same sorted-string basis as equals, so equal compositions hash
      // alike; returns 0 on an exception.
      Composition cp = new Composition( this );
      Collections.sort( cp );
      return cp.toString().hashCode();
    }
    catch( Exception e )
    {
      System.out.println( "Exception at Composition.hashCode()" );
    }
    return 0;
  }

// glcなど(m/zが同じもの)をhexに直す *PSD解析
public void toHexose()
{
  ListIterator<String> it = listIterator();
  String e = null;
  while( it.hasNext() )
  {
    e = it.next();
    // Replacements act on substrings, so "glcnac" becomes "hexnac", "galme" becomes "hexme" and
    // "glca" becomes "hexa".
    e = e.replaceAll( "glc|man|gal" , "hex" );
    e = e.replaceAll( "lfuc|fuc|rha" , "dhex" );
    e = e.replaceAll( "xyl|ara" , "pen" );
    it.set( e );
  }
} 

//misson parser test
  private static void testToHexose() throws Exception
  {
    String tk_str = "[][th39:0]{[][fuc]{}[][hex]{}}";
    String exp_str = "Hex, Hex*2, th38:0, c18:0, d17:0, Fuc";

    Composition cp_tk = new Composition( new Glycan( tk_str ) );
    Composition cp_exp = new Composition( exp_str );

    cp_tk.toHexose();
    cp_exp.toHexose();

    System.out.println( cp_tk );
    System.out.println( cp_exp );
  }

//containscheck to remove all-capital letters
  public boolean contains( String o )
  {
    // This overloads rather than overrides contains(Object), so the lowercasing applies only where
    // the argument's static type is String.
    return super.contains( o.toLowerCase() );
  }

  public boolean remove( String str )
  {
    // Removes only the first equal token, so just one copy of a repeated residue goes.
    return super.remove( str.toLowerCase() );
  }


  //series 判定系--------------------

  public boolean isGloboSeries() throws Exception
  {
    return isSeries( new Composition( "glc, gal, gal, galnac" ) );
  }
  public boolean isLactoSeries() throws Exception
  {
    return isSeries( new Composition( "glc, gal, glcnac, gal" ) );
  }
  public boolean isGanglioSeries() throws Exception
  {
    return isSeries( new Composition( "glc, gal, galnac, gal" ) );
  }
  public boolean isLactoganglioSeries() throws Exception
  {
    return isSeries( new Composition( "glc, gal, galnac, glcnac" ) );
  }
  public boolean isGalaSeries() throws Exception
  {
    return isSeries( new Composition( "gal, gal" ) );
  }
  public boolean isMucoSeries() throws Exception
  {
    return isSeries( new Composition( "glc, gal, gal, gal" ) );
  }
  public boolean isArthroSeries() throws Exception
  {
    return isSeries( new Composition( "glc, man, glcnac, galnac" ) );
  }
  public boolean isMolluSeries() throws Exception
  {
    return isSeries( new Composition( "glc, man, man, glcnac" ) );
  }

  /**
   * For each reference residue, an exact token is consumed if present; otherwise its hexose-level
   * name is tried. Extra residues in this composition do not affect the result.
   */
  private boolean isSeries( Composition seriesCp ) throws Exception
  {
    Composition _cp = new Composition( this );

    for( String monosac : seriesCp )
    {
      if( _cp.contains( monosac ) )
      {
        _cp.remove( monosac );
      }
      else
      {
        // The generic name comes from toString, which capitalises it, for example "HexNAc";
        // contains and remove lowercase it again before matching.
        Composition series = new Composition( monosac );
        series.toHexose();
        if( _cp.contains( series.toString() ) )
        {
          _cp.remove( series.toString() );
        }
        else return false;
      }
    }

    return true;
  }

//misson parser test
  private static void testSeries() throws Exception
  {
    String str = "Glc, Glc, Hex, Hex, GlcNAc, -H2O";
    Composition cp = new Composition( str );
    // Here glc matches exactly and both gal residues fall back to hex, but galnac becomes hexnac,
    // which is absent beside glcnac, so false is printed.
    System.out.println( cp.isGloboSeries() );
  }
  private static void testCountHydroxy() throws Exception
  {
	    String str = "NeuAc2Me";
    Composition cp = new Composition( str );
    // Prints "NeuAc2Me : 5", following the count traced in countHydroxy.
    System.out.println( cp + " : " + cp.countHydroxy() );  
  } 
}
