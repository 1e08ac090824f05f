/*
 * Declares an empty public class in the rules package with no members.
 */
package com.wellerix.cmf.rules;

public class YarnAutoConfig {
}
