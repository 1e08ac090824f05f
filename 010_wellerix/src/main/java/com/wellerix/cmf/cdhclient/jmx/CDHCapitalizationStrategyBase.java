/*
 * Capitalizes a name's first character with Guava's ASCII-only upper-casing, so "count" becomes
 * "Count" and a non-ASCII first letter stays as it is.
 */
package com.wellerix.cmf.cdhclient.jmx;

import com.google.common.base.Ascii;

public class CDHCapitalizationStrategyBase {
	
	  /** Upper-cases the first character of the given name. */
	  public static String convert(String origin) {
	    // Null or empty input comes back unchanged, so charAt(0) never fails.
	    if (origin == null || origin.length() == 0) {
	      return origin;
	    }

	    return new StringBuilder(origin.length())
	      .append(Ascii.toUpperCase(origin.charAt(0)))
	      .append(origin.substring(1))
	      .toString();
	  }

}
