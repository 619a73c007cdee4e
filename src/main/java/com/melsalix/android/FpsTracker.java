package com.melsalix.android;

import java.util.concurrent.LinkedBlockingQueue;

public class FpsTracker {
	long t1 = 0;
	long t2 = System.currentTimeMillis();
	
	long lastInterval = 0;
	
	LinkedBlockingQueue<Long> intervals = new LinkedBlockingQueue<Long>(20);
	
	public FpsTracker() {
		
	}
	
	/**
	 * fps를 잴 시점마다 호출
	 */
	public void touchFps() {
		// The first call only records timestamps, because there is no earlier point to measure an
		// interval from.
		if (t1 != 0) {
			lastInterval = t2-t1;
			
			//큐에 interval 값을 넣습니다.
			// 빈 공간이 없으면 가장 예전 데이타를 뺍니다.
			if (intervals.remainingCapacity() == 0) {
				// Keeps at most the 20 latest intervals, so getFps averages over a sliding window.
				intervals.poll();
			}
			intervals.offer(lastInterval);
			
			
		}

		t1 = t2;
		t2 = System.currentTimeMillis();
	}

	/**
	 * touchFps()와 touchFps()사이의 시간과 실제 fps값을 기록하는 queue에서 얼만큼의 시간 값이 있는지 구한다.
	 * 그 시간내에 몇번이나 touchFps()를 호출했느냐?로 fps를 구하므로....
	 */
	private double getIntervalSum() {
		long sum = 0;
		for (Long interval : intervals) {
			sum += interval;
		}
		return sum;
	}
	
	/*
	 * 순간 값을 돌려준다.
	 */
	public double getFpsInstant() {
		// Counts two frames per interval; gives Infinity while lastInterval is 0.
		return 1000.0*2 / (double) lastInterval;
	}
	
	/*
	 * 평균 값을 돌려준다.
	 */
	public double getFps() {
		double sum = getIntervalSum();
		// Gives NaN before any interval is recorded, and Infinity if all intervals are 0 ms.
		double FPS= 1000.0 * intervals.size() / sum;
		return FPS;
	}
}
