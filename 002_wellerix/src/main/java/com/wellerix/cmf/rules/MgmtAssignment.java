package com.wellerix.cmf.rules;

/**
 * Fact corresponding to the assignment of management roles.
 *
 */
public class MgmtAssignment {
}
