package com.wellerix.cmf.model;

/**
 * An entity that commands lock by writing to it: bumping its exclusive lock version changes its
 * row, so of two transactions that bump the same entity only the first commits and the other
 * fails its optimistic lock check.
 */
public interface DbExclusiveLock {

  void incrementExclusiveLockVersion();
}
