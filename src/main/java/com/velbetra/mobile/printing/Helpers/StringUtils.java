package com.velbetra.mobile.printing.Helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Text helpers for the character-grid report renderer.
 */
public class StringUtils {

	private StringUtils() {
	}

	/**
	 * Breaks text into lines of at most width characters, joined by newLine. Lines break at spaces
	 * (the space is dropped); a word longer than a line is cut when wrapLongWords is set, else it
	 * stays whole on its own line. Line breaks already in the text (\r\n, \n or \r) are kept and
	 * written as newLine. A width below 1 counts as 1; null text gives "".
	 */
	public static String wrap(String text, int width, String newLine, boolean wrapLongWords) {
		if (text == null)
			return "";
		if (width < 1)
			width = 1;
		String[] paragraphs = text.split("\r\n|\n|\r", -1);
		StringBuilder out = new StringBuilder(text.length() + 16);
		for (int p = 0; p < paragraphs.length; p++) {
			if (p > 0)
				out.append(newLine);
			wrapLine(paragraphs[p], width, newLine, wrapLongWords, out);
		}
		return out.toString();
	}

	private static void wrapLine(String line, int width, String newLine, boolean wrapLongWords, StringBuilder out) {
		int pos = 0;
		int len = line.length();
		while (len - pos > width) {
			// Leading spaces of a continuation line are dropped.
			if (line.charAt(pos) == ' ') {
				pos++;
				continue;
			}
			int breakAt = line.lastIndexOf(' ', pos + width);
			if (breakAt >= pos) {
				out.append(line, pos, breakAt).append(newLine);
				pos = breakAt + 1;
			} else if (wrapLongWords) {
				out.append(line, pos, pos + width).append(newLine);
				pos += width;
			} else {
				int next = line.indexOf(' ', pos + width);
				if (next < 0)
					break;
				out.append(line, pos, next).append(newLine);
				pos = next + 1;
			}
		}
		out.append(line, pos, len);
	}

	/**
	 * Splits text at each \r, as wrap(..., "\r", ...) writes it: n breaks give n + 1 lines, empty
	 * ones included.
	 */
	public static List<String> separateByLines(String text) {
		if (text == null)
			return new ArrayList<String>(Arrays.asList(""));
		return new ArrayList<String>(Arrays.asList(text.split("\r", -1)));
	}
}
