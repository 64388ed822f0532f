/*
 * Static helpers for templates: an environment lookup with a default, an environment presence
 * test, and string splitting.
 */
package com.brilabex.docker.templateprocessor;

import java.util.Arrays;
import java.util.List;

public class JinjaFunctions {

  public static String envLookup(final String envVar, final String defaultValue) {
    return System.getenv(envVar) != null ? System.getenv(envVar) : defaultValue;
  }

  public static boolean envDefined(final String envVar) {
    return System.getenv(envVar) != null;
  }

  public static List<String> stringToList(final String strToSplit, final String separator) {
    // The separator goes into the regex unescaped, so metacharacters keep their regex meaning, and
    // whitespace around each separator is dropped: "a , b,c" with "," gives [a, b, c].
    String strRegex = "\\s*" + separator + "\\s*";
    return Arrays.asList(strToSplit.split(strRegex));
  }
}
