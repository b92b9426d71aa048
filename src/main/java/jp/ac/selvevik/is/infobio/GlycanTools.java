/*
 * Reads glycan structures from KCF text and from header-plus-line files into Glycan trees, and
 * converts trees to and from a dash-separated normal format. KCF parsing collects node labels and
 * linkage pairs, fills a symmetric adjacency matrix, and walks it depth-first from the first node
 * to build the bracketed string that the Glycan constructor parses. The normal-format writer
 * handles at most two children per node. The reader splits a string at the first top-level dash or
 * parenthesised branch.
 */
package jp.ac.selvevik.is.infobio;

import java.io.BufferedReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GlycanTools{
	
	public List<Glycan> readKCFFile(BufferedReader br) throws Exception{
		String tmp="";
		List<Glycan> glycanList=new ArrayList<>();
		
		StringWriter sw=new StringWriter();
		
		// Each block ending at a "///" line is parsed on its own. A failing block is reported on
		// standard error and skipped, and lines after the last "///" are never parsed.
		while((tmp=br.readLine())!=null){
			try{
				if(tmp.contains("///")){
					sw.flush();
					StringReader sr=new StringReader(sw.toString());
					Glycan g=(new GlycanTools()).readKCF(new BufferedReader(sr));
					glycanList.add(g);
					sw=new StringWriter();
				}else{
					sw.write(tmp+"\n");
				}
			}catch (Exception e) {
				sw=new StringWriter();
				System.err.println("KCF file reading error: "+e);
			}
		}
	
		return glycanList;	
	}
	
	public Glycan readKCF(BufferedReader br) throws Exception{
		// stat: 0=ENTRY, 1=NODE header, 2=node lines, 3=EDGE header, 4=edge lines
		int stat=0;
		String tmp;
		String entryName="";
		int nodeNumber=0;
		String[] node=new String[64];
		int edgeNumber=0;
		String[][] edge=new String[64][2];
		int nextcount=0;
		
		while((tmp=br.readLine())!=null){
			if(stat==0){
				Pattern p=Pattern.compile("^ENTRY\\s+(.+?)\\s+Glycan\\s*$");
				Matcher m=p.matcher(tmp);
				if(m.matches()){
					entryName=m.group(1);
					stat++;
				}
			}else if(stat==1){
				Pattern p=Pattern.compile("^NODE\\s+(\\d+?)\\s*$");
				Matcher m=p.matcher(tmp);
				if(m.matches()){
					nodeNumber=Integer.parseInt(m.group(1));
					node=new String[nodeNumber];
					stat++;
				}
			}else if(stat==2){
				// Only the label column is kept, in listed order, so KCF node n sits in slot n-1.
				Pattern p=Pattern.compile("^\\s*(\\d+?)\\s+(.+?)\\s+(.+?)\\s+(.+?)\\s*$");
				Matcher m=p.matcher(tmp);
				if(m.matches()){
					node[nextcount]=m.group(2);
					nextcount++;
				}
				// The state advances after as many matching node lines as the NODE count gives;
				// other lines are skipped.
				if(nextcount==node.length){
					nextcount=0;
					stat++;
				}
			}else if(stat==3){
				Pattern p=Pattern.compile("^EDGE\\s+(\\d+?)\\s*$");
				Matcher m=p.matcher(tmp);
				if(m.matches()){
					edgeNumber=Integer.parseInt(m.group(1));
					edge=new String[edgeNumber][2];
					stat++;
				}
			}else if(stat==4){
				Pattern p=Pattern.compile("^\\s*(\\d+?)\\s+(.+?)\\s+(.+?)\\s*$");
				Matcher m=p.matcher(tmp);
				
				if(m.matches()){
				edge[nextcount][0]=m.group(2);
				edge[nextcount][1]=m.group(3);
				nextcount++;
				}else{
					throw new Exception("KCF EDGE error: "+tmp+" ENTRY = "+entryName);
				}
			}
		}
		
		if(stat!=4)
			throw new Exception("KCF format error: "+tmp);
		
		String matrix[][]=new String[node.length][node.length];
		for(int j=0;j<edge.length;j++){
			int e1=0;
			int e2=0;
			String anomer0="";
			Pattern p=null;
			Matcher m[]=new Matcher[3];

			p=Pattern.compile("^(\\d+?):([abr])(\\d+?)$");
			m[0]=p.matcher(edge[j][0]);
			p=Pattern.compile("^(\\d+?):(\\d+?)$");
			m[1]=p.matcher(edge[j][0]);
			p=Pattern.compile("^(\\d+?)$");
			m[2]=p.matcher(edge[j][0]);
			
			// Endpoints look like "2:a1", "1:4" or "3". For the edge "2:a1 1:4", e1=1, node 2 gets
			// the prefix "a-" and anomer0="1"; then e2=0 and the label "(4+1)" is stored in both
			// matrix cells. A missing position becomes "0".
			if(m[0].matches()){
				e1=Integer.parseInt(m[0].group(1))-1;
				node[e1]=m[0].group(2)+"-"+node[e1];
				anomer0=m[0].group(3);
			}else if(m[1].matches()){
				e1=Integer.parseInt(m[1].group(1))-1;
				anomer0=m[1].group(2);
			}else if(m[2].matches()){
				e1=Integer.parseInt(m[2].group(1))-1;
				anomer0="0";
			}else{
				throw new Exception("ADJACENCY ERROR: "+edge[j][0]);
			}

			p=Pattern.compile("^(\\d+?):([abr])(\\d+?)$");
			m[0]=p.matcher(edge[j][1]);
			p=Pattern.compile("^(\\d+?):(\\d+?)$");
			m[1]=p.matcher(edge[j][1]);
			p=Pattern.compile("^(\\d+?)$");
			m[2]=p.matcher(edge[j][1]);
			String anomer1="";
			if(m[0].matches()){
				e2=Integer.parseInt(m[0].group(1))-1;
				node[e2]=m[0].group(2)+"-"+node[e2];
				anomer1="("+m[0].group(3)+"+"+anomer0+")";
			}else if(m[1].matches()){
				e2=Integer.parseInt(m[1].group(1))-1;
				anomer1="("+m[1].group(2)+"+"+anomer0+")";
			}else if(m[2].matches()){
				e2=Integer.parseInt(m[2].group(1))-1;
				anomer1="(0+"+anomer0+")";
			}else{
				throw new Exception("ADJACENCY ERROR: "+edge[j][1]);
			}
			matrix[e1][e2]=anomer1;
			matrix[e2][e1]=anomer1;
		}

		// The first KCF node is the root, and "[]" gives it an empty edge so the string fits
		// [edge][node]{children}.
		String linucs=graph(0,node,matrix);
		linucs="[]"+linucs;

		return new Glycan(linucs);
	}

	// depth-first walk of the adjacency matrix; visited edges are cleared
	private String graph(int root, String node[], String edge[][]){
		String destination="["+node[root]+"]{";

		for(int idx=0;idx<edge.length;idx++){
			if(edge[root][idx]!=null){
				String tmpEdge=edge[root][idx];
				// Clearing both directions before recursing keeps the child from walking back to
				// its parent.
				edge[root][idx]=null;
				edge[idx][root]=null;

				destination+="["+tmpEdge+"]"+graph(idx,node,edge);
			}
		}
		destination+="}";
		return destination;
	}
	
	public Iterator<Glycan> readLinucs(BufferedReader br) throws Exception{
		String tmp;
		boolean flag=false;
		ArrayList<Glycan> rets=new ArrayList<>();
		
		while((tmp=br.readLine())!=null){
			// After a '>' header the next line is always parsed as one structure. Blank lines
			// elsewhere are skipped, and anything else throws.
			if(tmp.matches(">.*") && flag==false){
				flag=true;
				continue;
			}else if(flag){
				flag=false;                                                        
				rets.add(new Glycan(tmp));
			}else if(tmp.matches("^\\s*$")){
				continue;
			}else{
				throw new Exception("Linucs file raed error: "+tmp);
			}
		}
		
		return rets.iterator();
	}

	
	public Glycan readNormalFormat(String normalStrings) throws Exception{
		if(normalStrings.equals("")) throw new Exception("null");
		String tmp=normalStrings.toLowerCase();
		// Edges are never set, since this format holds only node labels.
		Glycan ret=new Glycan("[][]{}");
		
		if (!tmp.matches("^.*-.*$")) ret.setNode(tmp);
		
		int st=0;
		int st_flag=1;
		int st_scalar=0;
		
		int i=0;
		while(i<tmp.length() && st_flag!=0){
			// st counts open branches. For "glc(-fuc)-gal", the "(-" sets node "glc" and the
			// branch start. The matching ")-" brings st back to 0, and "fuc" and "gal" become the
			// two children. The extra i++ skips the dash of "(-".
			if(i+2<=tmp.length() && tmp.substring(i,i+2).equals("(-")){
				if(st==0){
					ret.setNode(tmp.substring(0,i));
					st_scalar=i+2;
				}
				st++;
				i++;
			}else if(i+2<=tmp.length() && tmp.substring(i,i+2).equals(")-")){
				st--;
				
				if(st==0){
					List<Glycan> gpair=new ArrayList<>(); 
					gpair.add(readNormalFormat(tmp.substring(st_scalar,i)));
					gpair.add(readNormalFormat(tmp.substring(i+2)));
					ret.setChildren(gpair);
					st_flag=0;
				}
			}else if(i+2<=tmp.length() && tmp.charAt(i) == '-' && st==0){
				ret.setNode(tmp.substring(0,i));
				
				List<Glycan> g_tmp=new ArrayList<>();
				g_tmp.add(readNormalFormat(tmp.substring(i+1)));
				ret.setChildren(g_tmp);
				st_flag=0;
			}
			i++;
		}
		return ret;
	}

	String toNormalFormat(Glycan g) throws Exception{
		List<Glycan> children=g.getChildren();
		// The child with fewer dash-separated parts goes in parentheses. On a tie, the left one is
		// bracketed if it holds dhex, fuc, rha, pen or xyl. Children "fuc" and "gal-glc" give
		// node+"(-fuc)-gal-glc".
		if(children.size()==2){
			String left=toNormalFormat(children.get(0));
			String right=toNormalFormat(children.get(1));
			if(left.split("-").length<right.split("-").length)
				return g.getNode()+"(-"+left+")-"+right;
			else if(left.split("-").length == right.split("-").length){
				if(left.matches("^.*(dhex|fuc|rha|pen|xyl).*$"))
					return g.getNode()+"(-"+left+")-"+right;
				else
					return g.getNode()+"(-"+right+")-"+left;
			}else{
				return g.getNode()+"(-"+right+")-"+left;
			}
		}else  if(children.size()==1){
			Iterator<Glycan> ite=children.iterator();
			return g.getNode()+"-"+toNormalFormat(ite.next());
		}else if(children.size()==0){
			return g.getNode();
		}else{
			throw new Exception("toNormalFormat does NOT support "+children.size()+" children");
		}
	}
	
	/**
	 * Only the root is written, as one row holding the node plus "-(edge)+" when hasEdge is true.
	 */
	public char[][] writeCCSD(Glycan g) throws Exception{
		char[] rets;
		if(g.hasEdge()){
			rets = (g.getNode()+"-("+g.getEdge()+")+").toCharArray();
		}else{
			rets = g.getNode().toCharArray();
		}
		char[][] ret=new char[1][rets.length];
		for(int i=0;i<rets.length;i++){
			ret[0][i] = rets[i];
		}
		return ret;
	}
	
}
