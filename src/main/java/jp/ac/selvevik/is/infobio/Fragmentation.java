/*
 * Breaks a glycan tree at each parent–child link, recursively, and collects every distinct
 * structure reached. All of these are gathered in the shared set hs, which also holds the starting
 * structure. getGlycan drops lone-ceramide fragments and sorts the rest by monoisotopic Na+ mass.
 * getComposition turns the structures into distinct compositions, adds a dehydrated variant of
 * each composition that has no ceramide, and sorts by the same mass. setGlycan must be called
 * first.
 */
package jp.ac.selvevik.is.infobio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

/**
 * 糖鎖構造を渡すと、グリコシド結合で開裂させた
 * 断片構造をすべて列挙するモジュール。
 */
public class Fragmentation {
	Glycan gc;
	/**
	 * The visited set shared by the whole recursion. It is cleared at the start of each getGlycan
	 * call, so results do not build up across calls.
	 */
	HashSet<Glycan> hs = new HashSet<Glycan>();

	/**
	 * フラグメントを列挙する元となる構造を渡す
	 *
	 * @param glycan
	 *            starting sequence node
	 */
	public void setGlycan(Glycan glycan) {
		gc = glycan;
	}

	public List<Composition> getComposition() throws Exception {
		ArrayList<Composition> compositionSet = new ArrayList<Composition>();
		// Duplicates are found by a linear equals scan, so two structures with the same
		// composition yield a single entry.
		for (Glycan struct : getGlycan()) {
			Composition composition = new Composition(struct);
			boolean flag = true;
			for (Composition set : compositionSet) {
				if (set.equals(composition)) {
					flag = false;
				}
			}
			if (flag) {
				compositionSet.add(composition);
			}
		}
		// セラミドを持たない組成には脱水したものも追加する
		ArrayList<Composition> addSet = new ArrayList<Composition>();
		// Each dehydrated variant is parsed back from the composition's string with ", -h2o"
		// appended.
		for (Composition struct : compositionSet) {
			if (struct.hasCeramide() == false) {
				addSet.add(new Composition(struct + ", -h2o"));
			}
		}
		compositionSet.addAll(addSet);
		Collections.sort(compositionSet, new Comparator<Composition>() {
			public int compare(Composition arg0, Composition arg1) {
				double sigma = 0;
				try {
					// If getMass throws, sigma stays 0, and the pair is treated as equal.
					sigma = arg0.getMass(true, "na") - arg1.getMass(true, "na");
				} catch (Exception e) {
				}
				return (int) Math.signum(sigma);
			}
		});
		return compositionSet;
	}

	/**
	 * レスポンスとして断片構造を列挙する
	 *
	 * @return List<Glycan>
	 */
	public List<Glycan> getGlycan() throws Exception {
		hs.clear();
		frag(gc);
		List<Glycan> compositions = new ArrayList<Glycan>(hs);
		// セラミド単独の断片は除く
		for (ListIterator<Glycan> iterator = compositions.listIterator(); iterator.hasNext();) {
			Glycan struct = iterator.next();
			if (struct.hasCeramide() && struct.size() == 1) {
				iterator.remove();
			}
		}
		Collections.sort(compositions, new Comparator<Glycan>() {
			public int compare(Glycan arg0, Glycan arg1) {
				double sigma = 0;
				try {
					sigma = arg0.getMass(true, "na") - arg1.getMass(true, "na");
				} catch (Exception e) {
				}
				return (int) Math.signum(sigma);
			}
		});
		return compositions;
	}

	protected void frag(Glycan glycan) throws Exception {
		// The membership test and the stored entry both use fresh copies rebuilt from the string
		// form, so hs never holds the tree that decay edits.
		if (!hs.contains(new Glycan(glycan.toString()))) {
			hs.add(new Glycan(glycan.toString()));
			search(glycan, glycan);
		}
	}

	protected void search(Glycan glycan, Glycan node) throws Exception {
		decay(glycan, node);
		List<Glycan> currentNodes = node.getChildren();
		for (Glycan currentNode : currentNodes) {
			search(glycan, currentNode);
		}
	}

	// グリコシド結合に沿って分子を開裂させる
	protected void decay(Glycan glycan, Glycan node) throws Exception {
		List<Glycan> childSet = node.getChildren();
		// Each link from node to a child is cut in turn: the child's subtree is fragmented, and so
		// is the rest of glycan with that child removed.
		for (ListIterator<Glycan> childIter = childSet.listIterator(); childIter.hasNext();) {
			// 子孫が作りだす糖鎖構造を切り出す
			Glycan child = childIter.next();

			// 切り出したフラグメント構造に対して再帰的にフラグメントを作る
			frag(new Glycan(child.toString()));

			// 子を一旦取り除く
			childIter.remove();

			// 子を除いた分子を複製してから、子を元に戻す
			Glycan newParent = new Glycan(glycan.toString());
			// add inserts the copy at the iterator's position, where the child was, so the loop
			// then moves on to the next child.
			childIter.add(new Glycan(child.toString()));
			// 子を除いた残りの構造に対して再帰的にフラグメントを作る
			frag(newParent);
		}
	}
}
