/*
 * Supplies the Russian word tables that the base class builds numbers, amounts and fractions from.
 * Each getter returns one shared static table, and two flags say which gender the rouble and
 * kopeck words take, which decides whether the masculine or feminine digit words are used with
 * them.
 */
package com.velbetra.mobile.printing.NumberToWords;

/**
 * Russian words for BaseNumbers: numbers, roubles and kopecks, and decimal fractions in
 * thousandths. Arrays indexed by a last digit hold the form that digit needs (1, 2-4, 0 and 5-9).
 */
public class RussianNumberWords extends InternationalNumberWords {

	private static final String[] THOUSANDTHS = {
		"тысячных", "тысячная", "тысячных", "тысячных", "тысячных",
		"тысячных", "тысячных", "тысячных", "тысячных", "тысячных" };

	private static final String[] REAL = {
		"целых", "целая", "целых", "целых", "целых",
		"целых", "целых", "целых", "целых", "целых" };

	/** Thousands are feminine, millions and milliards masculine; index 0 is the units triplet. */
	private static final boolean[] TRIPLET_MALE = { true, false, true, true };

	/**
	 * Row 0 is all empty, so the units triplet adds no scale word; rows follow the order of
	 * TRIPLET_MALE. For example, a thousands triplet of 2 gives column 2, "тысячи", paired with
	 * "две" from the feminine digit row.
	 */
	private static final String[][] TRIPLET_NAMES = {
		{ "", "", "", "", "", "", "", "", "", "" },
		{ "тысяч", "тысяча", "тысячи", "тысячи", "тысячи", "тысяч", "тысяч", "тысяч", "тысяч", "тысяч" },
		{ "миллионов", "миллион", "миллиона", "миллиона", "миллиона", "миллионов", "миллионов", "миллионов", "миллионов", "миллионов" },
		{ "миллиардов", "миллиард", "миллиарда", "миллиарда", "миллиарда", "миллиардов", "миллиардов", "миллиардов", "миллиардов", "миллиардов" } };

	/**
	 * Masculine, as isCurrenyMale reports, so 1 rouble pairs with "один".
	 */
	private static final String[] CURRENCY = {
		"рублей", "рубль", "рубля", "рубля", "рубля",
		"рублей", "рублей", "рублей", "рублей", "рублей" };

	/**
	 * Feminine, as isSubCurrenyMale reports, so 1 kopeck pairs with "одна".
	 */
	private static final String[] SUB_CURRENCY = {
		"копеек", "копейка", "копейки", "копейки", "копейки",
		"копеек", "копеек", "копеек", "копеек", "копеек" };

	/**
	 * Index 0 is empty so a zero tens digit adds no word.
	 */
	private static final String[] TENS = {
		"", "десять", "двадцать", "тридцать", "сорок", "пятьдесят", "шестьдесят", "семьдесят", "восемьдесят", "девяносто" };

	private static final String[] HUNDREDS = {
		"", "сто", "двести", "триста", "четыреста", "пятьсот", "шестьсот", "семьсот", "восемьсот", "девятьсот" };

	/** 10 to 19, indexed by the units digit. */
	private static final String[] TEENS = {
		"десять", "одиннадцать", "двенадцать", "тринадцать", "четырнадцать",
		"пятнадцать", "шестнадцать", "семнадцать", "восемнадцать", "девятнадцать" };

	/** Rows: units, tens, hundreds, teens. */
	private static final String[][] NUM_WORDS_MALE = {
		{ "", "один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять" },
		TENS, HUNDREDS, TEENS };

	/**
	 * Differs from the masculine rows only at digits 1 and 2; tens, hundreds and teens are the
	 * same shared arrays.
	 */
	private static final String[][] NUM_WORDS_FEMALE = {
		{ "", "одна", "две", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять" },
		TENS, HUNDREDS, TEENS };

	/**
	 * Getters return the static arrays themselves, not copies, so writing into a returned array
	 * changes it for every instance.
	 */
	@Override
	public String[] getThousandths() {
		return THOUSANDTHS;
	}

	@Override
	public String[] getReal() {
		return REAL;
	}

	@Override
	public String getZeroName() {
		return "ноль";
	}

	@Override
	public boolean[] getTripletMale() {
		return TRIPLET_MALE;
	}

	@Override
	public String[][] getTripletNames() {
		return TRIPLET_NAMES;
	}

	@Override
	public String[] getCurrency() {
		return CURRENCY;
	}

	@Override
	public String[] getSubCurrency() {
		return SUB_CURRENCY;
	}

	@Override
	public boolean isCurrenyMale() {
		return true;
	}

	@Override
	public boolean isSubCurrenyMale() {
		return false;
	}

	@Override
	public String[][] getNumWordsMale() {
		return NUM_WORDS_MALE;
	}

	@Override
	public String[][] getNumWordsFemale() {
		return NUM_WORDS_FEMALE;
	}
}
