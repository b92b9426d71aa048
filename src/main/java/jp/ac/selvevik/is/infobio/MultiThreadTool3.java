/*
 * Defers building a CandidateGa from the stored Glycan until call() runs, so an executor thread
 * can do the work.
 */
package jp.ac.selvevik.is.infobio;

import java.util.concurrent.Callable;

class MultiThreadTool3 implements Callable<CandidateGa> {

	Glycan gc;
	
	public MultiThreadTool3(Glycan gc) throws Exception {
		this.gc = gc;
	}

	@Override
	public CandidateGa call() throws Exception {
		return new CandidateGa(gc);
	}

}
