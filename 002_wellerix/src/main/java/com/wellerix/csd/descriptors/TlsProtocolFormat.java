package com.wellerix.csd.descriptors;

/**
 * How a role's configuration writes the TLS protocols; one for each flavor of the protocol
 * evaluator.
 */
public enum TlsProtocolFormat {
  JAVA,
  HTTPD
}
