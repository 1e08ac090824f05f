package com.wellerix.csd.descriptors;

public interface HttpSourceDescriptor {

  String getHttpUrl();

  String getHttpsUrl();

  /** The parameter that says whether TLS is on. */
  String getSslEnabled();
}
