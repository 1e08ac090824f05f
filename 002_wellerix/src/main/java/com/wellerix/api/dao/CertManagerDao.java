/*
 * Supplies a truststore as bytes and its password, and generates certificates returned as bytes.
 */
package com.wellerix.api.dao;

import com.wellerix.api.model.ApiCertificateRequest;

public interface CertManagerDao {
  byte[] getTruststore(String password);

  String getTruststorePassword();

  byte[] generateCertificate(ApiCertificateRequest certificateRequest);
}
