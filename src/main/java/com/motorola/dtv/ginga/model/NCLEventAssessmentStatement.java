package com.motorola.dtv.ginga.model;

/**
 * Class that contains the assessment statement of NCL
 */
public class NCLEventAssessmentStatement {
	private String mediaInterface;
	/**
	 * eq and ne are the only comparators that accept strings
	 */
	private String value;
	/**
	 * one of eq, ne, gt, lt, gte or lte
	 */
	private String comparator;
	public String getMediaInterface() {
		return mediaInterface;
	}
	public void setMediaInterface(String mediaInterface) {
		this.mediaInterface = mediaInterface;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getComparator() {
		return comparator;
	}
	public void setComparator(String comparator) {
		this.comparator = comparator;
	}
	/**
	 * Compares the given value against the statement value using the comparator
	 * @param objetInterface
	 * @return
	 */
	public boolean compare(String objetInterface){
		boolean r=false;
		// A null comparator throws NullPointerException, and an unknown comparator gives false.
		// The ordering comparators parse both sides as float, so "10" gt "9.5" is true, and a
		// non-numeric side throws NumberFormatException.
		switch (comparator) {
		case "eq":  r = objetInterface.equals(value) ;
		break;
		case "ne":  r = !objetInterface.equals(value) ;
		break;
		case "gt":  r = Float.parseFloat(objetInterface) >  Float.parseFloat(value);
		break;
		case "lt":  r = Float.parseFloat(objetInterface) <  Float.parseFloat(value);
		break;
		case "gte":  r = Float.parseFloat(objetInterface) >=  Float.parseFloat(value);
		break;
		case "lte":  r = Float.parseFloat(objetInterface) <=  Float.parseFloat(value);
		break;
		}
		return r; 
	}
}
