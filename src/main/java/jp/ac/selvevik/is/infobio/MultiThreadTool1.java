/*
 * Defers building a Candidate from the stored Glycan until call() runs, so an executor thread can
 * do the work.
 */
package jp.ac.selvevik.is.infobio;

import java.util.concurrent.Callable;

class MultiThreadTool1 implements Callable<Candidate> {

	Glycan gc;
	
	public MultiThreadTool1(Glycan gc) throws Exception {
		this.gc = gc;
	}

	@Override
	public Candidate call() throws Exception {
		return new Candidate(gc);
	}

}
