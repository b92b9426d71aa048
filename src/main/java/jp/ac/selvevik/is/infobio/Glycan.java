/*
 * Models a glycan as a tree: each object holds a node label, the label of the edge to its parent
 * and an ordered list of child trees. Trees are parsed from a bracketed string
 * [edge][node]{children}, and toString writes that form back through Composition.toFixSignage.
 * Copying, equality and hashing go through the string form. A tree is printed and reparsed, and
 * for equality and hashing it is put in canonical order by reconstruct, which sorts children by
 * their string at every level. Mass, composition, fragments and normal format are delegated to
 * MassCalc, Composition, Fragmentation and GlycanTools.
 */
package jp.ac.selvevik.is.infobio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Glycan {
	String node="";
	String edge="";
	ArrayList<Glycan> al=new ArrayList<>();

	public Glycan(){

	}

	/**
	 * Deep copy made by printing g and reparsing the text, so the copy shares no child objects
	 * with g.
	 */
	public Glycan(Glycan g) throws Exception{
		Glycan g2=new Glycan(g.toString());
		this.setNode(g2.getNode());
		this.setEdge(g2.getEdge());
		this.setChildren(g2.getChildren());
	}

	public Glycan(String linucs) throws Exception{
		// Whitespace is removed and the text lowercased first, so "[] [Glc]{}" parses like
		// "[][glc]{}". The greedy last group takes everything up to the final '}'.
		String linucsWithFixSignage=linucs.replaceAll("\\s","").toLowerCase();
		Pattern p=Pattern.compile("^\\[(.*?)\\]\\[(.*?)\\]\\{(.*)\\}$");
		Matcher m=p.matcher(linucsWithFixSignage);
		if(m.matches()){
			edge=m.group(1);
			node=m.group(2);
			String tmp=m.group(3);
			int i=0;
			// split the body into consecutive complete child subtrees
			for(int j=0; j<=tmp.length(); j++){
				// For the body "[a][x]{}[b][y]{}", the first prefix that forms one complete
				// subtree is "[a][x]{}", which becomes a child. Scanning then restarts after it,
				// and "[b][y]{}" becomes the second child.
				String tmps=tmp.substring(i,j);
				if(isLinucs(tmps)){
					al.add(new Glycan(tmps));
					i=j;
				}
			}
		}else
			throw new Exception("Linucs format parse error : "+linucsWithFixSignage);
	}

	// builds nested patterns up to the number of '{' to check for a single complete subtree
	private boolean isLinucs(String linucs){
		String p="";
		// Try k allows k-1 levels of nested subtrees inside the braces. For "[a][x]{}" the first
		// try, with an empty body, already matches.
		for(int i=0;i<linucs.split("\\{").length;i++){
			String r="\\[([^\\[\\]\\{\\}])*?\\]\\[([^\\[\\]\\{\\}])*?\\]\\{"+p+"\\}";
			if(linucs.matches("^"+r+"$"))
				return true;
			else
				p="("+r+")*?";
		}
		return false;
	}
 
	public void setNode(String node){this.node=node;}
	public void setEdge(String edge){this.edge=edge;}
	public String getNode(){return node;}
	public String getEdge(){return edge;}

	public boolean hasNode(){
		String node = getNode();
		// null, empty, "0+0" and "0-0" all count as absent, and hasEdge applies the same rule to
		// the edge.
		if (node==null || node.equals("") || node.equals("0+0") || node.equals("0-0")){return false;}
		return true;
	}
	
	public boolean hasEdge(){
		String edge = getEdge();
		if (edge==null || edge.equals("")  ||edge.equals("0+0") ||edge.equals("0-0")){return false;}
		return true;
	}
	
	public boolean hasCeramide() throws Exception{
		// Matches labels such as "dc18:1". The search covers this node and every descendant.
		if(getNode().matches("^([dt])([ch][0-9]+:[0-9])$")) return true;
		
		boolean flag=false;
		Iterator<Glycan> ite=getChildren().iterator();
		while(ite.hasNext())
			if(ite.next().hasCeramide()) flag=true;
		return flag;	
	}
	
	public String toString(){
		if(al.isEmpty()){
			return Composition.toFixSignage("["+getEdge()+"]["+getNode()+"]{}");
		}else{
			Iterator<Glycan> ite=al.iterator();
			String tmp="";
			while(ite.hasNext()){
				tmp+=ite.next().toString();
			}
			return Composition.toFixSignage("["+getEdge()+"]["+getNode()+"]{"+tmp+"}");
		}
	}
	
	public String toNormalFormat() throws Exception{
		return Composition.toFixSignage((new GlycanTools()).toNormalFormat(this));
	}

	public boolean isLeaf(){
		return al.isEmpty();
	}
	
	/**
	 * Gives false as soon as some descendant labelled composition has children; this node's own
	 * label is not checked. A tree whose "fuc" nodes are all leaves gives true for "fuc".
	 */
	public boolean containsOnlyLeaf(String composition) throws Exception{
		boolean flag=true;
		Iterator<Glycan> ite=getChildren().iterator();
		while(ite.hasNext()){
			Glycan g=ite.next();
			if(!g.isLeaf() && g.getNode().equals(composition))
				return false;
			else if(g.containsOnlyLeaf(composition)==false)
				flag=false;
		}
		return flag;	
	}

	public void toHexose(){
		// Replacement works on substrings, so "glcnac" becomes "hexnac". "lfuc" is listed before
		// "fuc", so it becomes "dhex" rather than "ldhex".
		node=node.replaceAll("glc|man|gal", "hex");
		node=node.replaceAll("lfuc|fuc|rha", "dhex");
		node=node.replaceAll("xyl|ara", "pen");

		Iterator<Glycan> ite=getChildren().iterator();
		while(ite.hasNext()){
			ite.next().toHexose();
		}
	}

	public java.util.List<Glycan> getChildren(){
		return al;
	}
	
	public void setChildren(java.util.List<Glycan> children){
		al.clear();
		al.addAll(children);
	}
	
	public int size() throws Exception{
		int ret=1;
		Iterator<Glycan> ite=getChildren().iterator();
		while(ite.hasNext()){
			ret+=ite.next().size();
		}
		return ret;
	}
	
	public int countLeaf(){
		int ret=0;	
		if(isLeaf()) ret++;
		
		Iterator<Glycan> ite=getChildren().iterator();
		while(ite.hasNext()){
			ret+=ite.next().countLeaf();
		}
		return ret;
	}
	
	public double getMass(boolean monoisotopic, String ion) throws Exception{
		return (new MassCalc(monoisotopic,ion)).getMass(this);
	}

	public boolean contains(String composition) throws Exception{
		return (new Composition(this)).contains(composition);
	}
	
	/**
	 * Children are canonicalised before sorting, so each sort key is already the final string of
	 * that subtree.
	 */
	public void reconstruct(){
		ArrayList<Glycan> children=new ArrayList<>(); 
		Iterator<Glycan> ite=getChildren().iterator();
		while(ite.hasNext()){
			Glycan g=ite.next();
			children.add(g);
			g.reconstruct();
		}
		
		Collections.sort(children,new Comparator<Glycan>(){
			public int compare(Glycan g1, Glycan g2){
				return g1.toString().compareTo(g2.toString());
			}
		});
		
		setChildren(children);
	}
	
	/**
	 * Works on reparsed copies, so neither tree is reordered and child order does not affect the
	 * result. Any exception, including one from a null or non-Glycan argument, is printed and
	 * gives false. hashCode uses the same canonical string, so equal trees hash alike.
	 */
	public boolean equals(Object obj){
		try{
			Glycan gg=new Glycan(this.toString());
			Glycan glycan=new Glycan(((Glycan)obj).toString());
			
			gg.reconstruct();
			glycan.reconstruct();
			
			return gg.toString().equals(glycan.toString());
		}catch(Exception e){
			System.out.println("Exception at Glycan.equals(Glycan.java) "+e);
			return false;
		}
	}
	
	public int hashCode(){
		try{
			Glycan glycan=new Glycan(this.toString());
			glycan.reconstruct();
			return glycan.toString().hashCode();
		}catch(Exception e){
			System.out.println("Exception at Glycan.hashCode(Glycan.java)");
			return 0;
		}
	}
	
	public java.util.List<Glycan> getGlycanFragment() throws Exception{
		Fragmentation f=new Fragmentation();
		f.setGlycan(new Glycan(this.toString()));
		return f.getGlycan();
	}
	
	public java.util.List<Composition> getCompositionFragment() throws Exception{
		Fragmentation f=new Fragmentation();
		f.setGlycan(new Glycan(this.toString()));
		return f.getComposition();
	}
	
	public void addChild(Glycan g1){
		al.add(g1);
	}

	/**
	 * List.remove uses equals, so this removes the first structurally equal child, not necessarily
	 * this object.
	 */
	public boolean removeChild(Glycan g1){
		return al.remove(g1);
	}
	
	public void methylation() throws Exception{
		methylation(false);
	}
	
	private void methylation(boolean isChild) throws Exception{
		// The digits and "me" are optional, so an already methylated label like "hex3me" matches
		// again and is recomputed from its base name.
		Pattern p_sugar=Pattern.compile("^(xyl|ara|pen|dhex|fuc|rha|hex|glc|gal|man|hexnac|glcnac|galnac|hexa|kdn|neuac|neugc)([0-9]*)((me)?)$");
		Pattern p_ceramide=Pattern.compile("^([dt])([ch])([0-9]+):([0-9])$");
		Matcher m_sugar=p_sugar.matcher(this.node);
		Matcher m_ceramide=p_ceramide.matcher(this.node);
		if(m_sugar.matches()){
			int i=0;
			if(m_sugar.group(1).matches("^(xyl|ara|pen)$"))
				i=3-getChildren().size();
			else if(m_sugar.group(1).matches("^(dhex|fuc|rha)$"))
				i=3-getChildren().size();
			else if(m_sugar.group(1).matches("^(hex|glc|gal|man|hexnac|glcnac|galnac|hexa)$"))
				i=4-getChildren().size();
			else if(m_sugar.group(1).matches("^(neuac|kdn)$"))
				i=6-getChildren().size();
			else if(m_sugar.group(1).matches("^(neugc)$"))
				i=7-getChildren().size();
			else
				throw new Exception("Regular expression error in above program: + "+m_sugar.group(1));
				
			// Each child linkage takes one from the class count, and only the root gets one more.
			// A root "hex" with two children gives 4-2+1=3 and becomes "hex3me".
			if(!isChild) i++;
			node=m_sugar.group(1)+i+"me";
		}else if(m_ceramide.matches()){
			// "dc18:1" becomes "dc20:1" (+2 for d), and "th16:0" becomes "th20:0" (+3 for t, +1
			// for h).
			int i=Integer.parseInt(m_ceramide.group(3));
			if(m_ceramide.group(1).equals("d"))       i+=2;
			else if(m_ceramide.group(1).equals("t"))  i+=3;
			if(m_ceramide.group(2).equals("h"))       i+=1;
			node=m_ceramide.group(1)+m_ceramide.group(2)+i+":"+m_ceramide.group(4);
		}else{
			throw new Exception("Unknown Composition: "+node);
		}
		
		// Children are processed after this node is rewritten, so an unknown label lower down
		// throws with the nodes above it already changed.
		Iterator<Glycan> ite=getChildren().iterator();
		while(ite.hasNext()){
			ite.next().methylation(true);
		}
	}
	
	/**
	 * Only node labels are compared, never edges. Each child of glycan must be contained in one of
	 * this glycan's children. The first such child is removed so no child is paired twice, and
	 * there is no backtracking. A glycan with fewer children than the argument
	 * never contains it.
	 */
	public boolean contains(Glycan glycan) throws Exception{
		if(glycan==null) return false;
	
		if(getNode().equals(glycan.getNode())){
			// Copies are needed because matched children are removed while searching; removing
			// from getChildren() would alter the tree itself.
			ArrayList<Glycan> l1=new ArrayList<>(); 
			ArrayList<Glycan> l2=new ArrayList<>(); 
			
			Iterator<Glycan> ite=getChildren().iterator();
			while(ite.hasNext()) l1.add(ite.next());

			ite=glycan.getChildren().iterator();
			while(ite.hasNext()) l2.add(ite.next());
		
			if(l1.size()==0 && l2.size()==0) return true;
			
			// Example: "man" with children glc and fuc contains "man" with child fuc. glc fails,
			// fuc matches and is removed, so the result is true.
			if(l1.size()>=l2.size()){
				for(Glycan one_g2:l2){
					boolean matchflag=false;
					ite=l1.iterator();
					while(ite.hasNext() && !matchflag){
						if(ite.next().contains(one_g2)){
							matchflag=true;
							ite.remove();
						}
					}
					if(!matchflag) return false;
				}
				return true;
			}else
				return false;
		}else{
			return false;
		}
	}
}
