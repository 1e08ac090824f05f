package com.wellerix.cmf.service;

/**
 * A collection of Enumeration data types used by the CMF code
 */
public class Enums {
  /** Health states */
  public enum Health {
    GOOD, PENDING, CONCERNING, BAD, UNKNOWN;
  }
}
