/*
 * Measures frame rate from the time between touchFps calls, keeping the latest 20 gaps.
 */
package com.melsalix.videoview;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

public class FpsTracker {
	long lastInterval=0;
	long t1=0;
	long t2=System.currentTimeMillis();
	LinkedBlockingQueue<Long> intervals;
	
	public FpsTracker() {
		intervals = new LinkedBlockingQueue<Long>(20);
	}
	
	/**
	 * Each stored gap ends at the previous call, and the first one starts at construction.
	 */
	public void touchFps() {
		if(t1!=0) {
			lastInterval = t2 - t1;
			if(intervals.remainingCapacity() == 0 ) {
				intervals.poll();
			}
			intervals.offer(lastInterval);
		}
		t1=t2;
		t2=System.currentTimeMillis();
	}
	
	
	public double getFpsInstant() {
		return 2000 / (double)lastInterval;
	}
	
	/**
	 * E.g. 20 gaps totalling 800 ms give 25.0; with no gaps this is 0/0, which is NaN.
	 */
	public double getFps() {
		double sum = getIntervalSum();
		double size = intervals.size();
		return 1000 * size  / sum;
	}
	
	private double getIntervalSum() {
		double value = 0;
		Iterator<Long> i= intervals.iterator();
		while (i.hasNext()) {
			value += i.next();
		}
		return value;
	}
	 
	

}
