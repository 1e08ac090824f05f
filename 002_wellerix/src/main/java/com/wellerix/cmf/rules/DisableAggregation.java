/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.wellerix.cmf.rules;

public class DisableAggregation {

}
