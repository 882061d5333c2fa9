/*
 * Holds three strings set once in the constructor and only read afterwards; null values are kept
 * as given.
 */
package com.rsa.securidlib.sdtid;

public class StringTriple {
	private String first;
	private String second;
	private String third;
	
	public StringTriple(String first, String second, String third)
	{
		this.first = first;
		this.second = second;
		this.third = third;
	}
			
	
	public String getThird() {
		return third;
	}
	public String getSecond() {
		return second;
	}
	public String getFirst() {
		return first;
	}
}
