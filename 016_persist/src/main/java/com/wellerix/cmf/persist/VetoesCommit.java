package com.wellerix.cmf.persist;

/**
 * Marks an exception that, thrown by a pre-commit handler, aborts the commit instead of only
 * being logged.
 */
public interface VetoesCommit {
}
