/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.wellerix.cmf.rules;

public class AmonAssignment {}
