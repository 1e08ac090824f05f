package com.wellerix.csd.descriptors;

/**
 * How a role's configuration writes the list of TLS cipher suites; one for each flavor of the
 * cipher suite evaluator.
 */
public enum TlsCipherSuiteFormat {
  JAVA,
  JAVA_EXCLUDE,
  OPENSSL
}
