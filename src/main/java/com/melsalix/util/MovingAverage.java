/*
 * Keeps a fixed-size ring of the latest samples and a running total, so add and getAverage run in
 * constant time; the average divides by size even before the ring has filled.
 */
package com.melsalix.util;

public class MovingAverage {

	private double[] samples;
	private int size;
	private int index = 0;
	private double total = 0.0f;
	
	public MovingAverage(int size) {
		this.size = size;
		samples = new double[size];
		for(int i=0;i<size;i++) this.samples[i] = 0.0f;
	}
	
	public void add(double sample) {
		total -= this.samples[index];
		this.samples[index] = sample;
		total += sample;
		index++;
		
		if(index == size) index = 0;
	}
	
	public double getAverage() {
		return total / size;
	}

	public double getTotal() {
		return total;
	}

	public int getSize() {
		return size;
	}
	
	
}
