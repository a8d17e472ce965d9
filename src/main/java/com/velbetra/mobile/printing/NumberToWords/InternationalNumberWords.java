/*
 * Declares the word tables a language gives BaseNumbers: digit words per row (units, tens,
 * hundreds, then 10 to 19 by units digit) in male and female forms, triplet names, and unit
 * suffixes.
 */
package com.velbetra.mobile.printing.NumberToWords;

public abstract class InternationalNumberWords {
	
	public abstract String[] getThousandths();//тысяччные
	public abstract String[] getReal();//действительные
	public abstract String getZeroName();
	public abstract boolean[] getTripletMale();
	public abstract String[][] getTripletNames();	
	public abstract String[] getCurrency();	
	public abstract String[] getSubCurrency();
	public abstract boolean isCurrenyMale();
	public abstract boolean isSubCurrenyMale();
	
	public abstract String[][] getNumWordsMale();
	public abstract String[][] getNumWordsFemale();
	
}
