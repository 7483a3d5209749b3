/*
 * Checks whether a departure and arrival pair falls under one rule made of From and To code arrays
 * plus a Count string. Every check needs a hit on both sides.
 */
package travel.ozon.mobile.model.railway.dto;

import java.util.Arrays;

public class StationsBookingType {

	public String[] From;
	public String[] To;
	public String Count;

	public boolean contains(String dep, String arr) {
		return Arrays.asList(From).contains(dep) && Arrays.asList(To).contains(arr);
	}

	public boolean containsDefault() {
		return Arrays.asList(To).contains("*") && Arrays.asList(From).contains("*");

	}

	/**
	 * Star entries match by prefix. For entry "MOW*" and dep "MOW1", the first four characters
	 * "MOW*" contain "MOW", which is dep without its last character, so that side matches.
	 */
	public boolean containsStars(String dep, String arr) {

		boolean resultTo = false;
		boolean resultFrom = false;
		boolean result = false;
		for (String str : From) {
			if (str.contains("*")) {
				if (str.length() >= dep.length()) {
					if (str.substring(0, dep.length()).contains(dep.substring(0, dep.length() - 1))) {
						resultFrom = true;
					}
				}
			}
		}

		for (String st : To) {
			if (st.contains("*")) {
				if (st.length() >= arr.length()) {
					if (st.substring(0, arr.length()).contains(arr.substring(0, arr.length() - 1))) {
						resultTo = true;
					}
				}
			}
		}
		if (resultTo && resultFrom) {
			result = true;
		}
		return result;
	}

	/**
	 * Here each stored entry is the text and the passed dep or arr is used as the regular
	 * expression, so "MO.*" as arr matches an entry "MOW".
	 */
	public boolean containsAsMask(String dep, String arr) {

		boolean resultTo = false;
		boolean resultFrom = false;
		boolean result = false;

		for (String st : To) {
			if (st.matches(arr)) {
				resultTo = true;
			}
		}

		for (String st : From) {
			if (st.matches(dep)) {
				resultFrom = true;
			}
		}

		if (resultTo && resultFrom) {
			result = true;
		}
		return result;
	}
}
