package com.wellerix.cmf.rules;

/**
 * Fact corresponding to the assignment of Reports Manager role.
 */
public class ReportsManagerAssignment {
}
