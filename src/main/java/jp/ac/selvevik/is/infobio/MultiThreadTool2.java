/*
 * Callable that, when run, builds a CandidateTools, gives it the composition and then the known
 * glycan, and returns the glycan list getGlycan produces; both set calls come before getGlycan.
 */
package jp.ac.selvevik.is.infobio;

import java.util.List;
import java.util.concurrent.Callable;

class MultiThreadTool2 implements Callable<List<Glycan>> {

	Composition cp;
	Glycan known_gc;
	
	public MultiThreadTool2(Composition cp, Glycan known_gc) throws Exception {
		this.cp = cp;
		this.known_gc = known_gc;
	}

	@Override
	public List<Glycan> call() throws Exception {
		CandidateTools ct = new CandidateTools();
		ct.setComposition(cp);
		ct.setGlycan(known_gc);
		return ct.getGlycan();
	}

}
