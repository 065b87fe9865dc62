/*
 * Holds one tuner status reading, and toString joins it into a single semicolon-separated line in
 * the order lock, cn, berA, perA, berB, perB, berC, perC, rssi. rssi is a double, so it prints
 * with a decimal point, for example "-50.0".
 */
package com.motorola.dtv.mod.tuner.service;

public class Signal {
	private int lock;
	private int cn;
	private int berA;
	private double rssi;
	private int perA;
	private int berB;
	private int perB;
	private int berC;
	private int perC;

	public Signal(int lock, int cn, int berA, int perA, int berB, int perB, int berC,
			int perC, double rssi) {
		super();
		this.lock = lock;
		this.cn = cn;
		this.berA = berA;
		this.perA = perA;
		this.berB = berB;
		this.perB = perB;
		this.berC = berC;
		this.perC = perC;
		this.rssi = rssi;
	}

	@Override
	public String toString() {
		return "" + lock + ";" + cn + ";" + berA + ";" + perA + ";" + berB + ";"
				+ perB + ";" + berC + ";" + perC + ";" + rssi;
	}
}
