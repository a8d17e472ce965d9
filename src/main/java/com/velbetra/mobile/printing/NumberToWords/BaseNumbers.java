/*
 * Turns whole numbers, decimals and money sums into words from the tables of an
 * InternationalNumberWords. formatNumberInWords does the spelling; the other two methods split
 * their input into whole and fractional parts, spell each part with it, and pick a unit word by
 * the part's last digit.
 */
package com.velbetra.mobile.printing.NumberToWords;

public class BaseNumbers {

	/**
	 * Walks the digits from the lowest, prepending words, so the text builds right to left; tpos
	 * is the digit position, tpos/3 the triplet and tpos%3 the row of the word table. A triplet
	 * name is added at its units digit only for the first triplet or a triplet that is not all
	 * zeros.
	 */
	public String formatNumberInWords(InternationalNumberWords numberWords, int src, boolean isCurrenyMale, boolean toUpper){ 
		String ret = "";

		if (src == 0){
			String zPer = numberWords.getZeroName();
			if (toUpper){
				zPer = zPer.substring(0, 1).toUpperCase()+zPer.substring(1);
			}
			return zPer;
		}

		boolean[] tripletMale = numberWords.getTripletMale();
		String[][] tripletNames = numberWords.getTripletNames();
		String[][] m = numberWords.getNumWordsMale();
		String[][] w = numberWords.getNumWordsFemale();

		int num = src;
		int tpos = 0;
		int prevDigit = 0;
		boolean isCurrency = isCurrenyMale; 
		while (num > 0) {
			// From the thousands triplet up, gender comes from tripletMale instead of the caller's
			// flag.
			if (tpos>=3) isCurrency = tripletMale[tpos/3];
			int digit = num % 10;
			// разряд
			if (tpos % 3 == 0 && (tpos == 0 || num % 1000 != 0)) {
				if (!(tpos % 3 == 0 && (num % 100) >=10 && (num % 100) <=19)){					
					ret = tripletNames[tpos/3][digit]+"  " + ret;
				}else{
					ret = tripletNames[tpos/3][0]+"  " + ret;	
				}
			}
			// teens (10..19) are written in one word taken at the tens position
			if (!(tpos % 3 == 0 && (num % 100) >=10 && (num % 100) <=19)){
				// At the tens digit 1 the word comes from row 3 by the previous units digit: for
				// 15 the 5 is skipped, then m[3][5] is used.
				if (tpos % 3 == 1 && digit == 1){
					ret = (isCurrency ? m[3][prevDigit]+" " : w[3][prevDigit]+" ") + ret;
				}else{
					ret = (isCurrency ? m[tpos%3][digit]+" " : w[tpos%3][digit]+" ") + ret;
				}
			}

			num = num / 10;
			tpos = tpos + 1;
			prevDigit = digit;
		}			

		if (toUpper){
			if (ret.length()>2){
				ret = ret.substring(0, 1).toUpperCase()+ret.substring(1);
			}
		}
		return ret;
	}

	public String formatDecimalNumberInWords(InternationalNumberWords numberWords, Double dnum, boolean toUpper){
		String ret = "";
		if (dnum == null) return "";
		if (dnum == 0){
			ret = numberWords.getZeroName();
			if (toUpper) ret = ret.substring(0, 1).toUpperCase()+ret.substring(1);
			return ret;

		}
		// Integer division after rounding to thousandths truncates: 2.5 gives 2500/1000 = 2, and
		// 2.9996 gives 3.
		int ipart = (int) (Math.round(dnum * 1000) / 1000);

		String sipart = formatNumberInWords(numberWords, ipart, false, toUpper);
		StringBuilder sb = new StringBuilder();
		sb.append(sipart);
		int d = Integer.parseInt(Integer.toString(ipart).substring(Integer.toString(ipart).length()-1));
		sb.append(numberWords.getReal()[d]);
		// The fraction is counted in thousandths, so 2.5 gives 500 and the suffix
		// getThousandths()[0].
		int dpart = (int) Math.round((dnum - ipart)*1000);
		String fractPart = formatNumberInWords(numberWords, dpart, false, false);
		sb.append(" "+fractPart);
		d = Integer.parseInt(Integer.toString(dpart).substring(Integer.toString(dpart).length()-1));
		sb.append(numberWords.getThousandths()[d]);

		return sb.toString();


	}	

	public String formatSumInWords(InternationalNumberWords numberWords, double srcNumber, boolean upperFirst){		
		String[] currencies = numberWords.getCurrency();
		String[] subCurrencies = numberWords.getSubCurrency();
		double rawNum = srcNumber;
		// Rounding to hundredths first keeps 1.999 as 2 and 0 rather than 1 and 99.
		long kopecks = Math.round(rawNum * 100);
		int abcPart = (int)(kopecks / 100);
		int fractPart = (int)(kopecks % 100);
		String ret = "";

		//abc part
		ret = ret + formatNumberInWords(numberWords,abcPart, numberWords.isCurrenyMale(), false);
		
		// For 11 to 19 the unit word uses form 0: 112 takes currencies[0], 121 takes
		// currencies[1].
		if (abcPart % 100 >=10 && abcPart % 100 <=19){
			ret = ret+" "+currencies[0];
		}else{ 
			ret = ret+" "+currencies[abcPart%10];
		}
		//fraction part		
		ret = ret+ " " + formatNumberInWords(numberWords,fractPart, numberWords.isSubCurrenyMale(), false);		
		
		if (fractPart % 100 >=10 && fractPart % 100 <=19){			
			ret = ret+" "+subCurrencies[0];
		}else{ 
			ret = ret+" "+subCurrencies[fractPart%10];
		}
		
		ret = ret.trim();
		while (ret.indexOf("  ") >= 0) ret = ret.replace("  ", " ");
		if (upperFirst){
			if (ret.length()>2){
				ret = ret.substring(0, 1).toUpperCase()+ret.substring(1);
			}
		}
		return ret;
	}
}
