package com.wellerix.cmf.rules;

/**
 * Fact corresponding to the assignment of navigator roles.
 *
 */
public class NavigatorAssignment {
}
