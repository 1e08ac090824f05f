/*
 * Checks that CertManagerDaoImpl.convertJksToPem turns the JKS truststore resource into exactly
 * the bytes of the stored PEM resource, so that file is the expected output byte for byte.
 */
package com.wellerix.api.dao.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Assert;
import org.junit.Test;

public class CertManagerDaoImplTest {
  private static final String RESOURCE_ROOT = "src/test/resources/com/wellerix/api/dao/impl/";
  private static final String TRUSTSTORE_JKS = RESOURCE_ROOT + "truststore.jks";
  private static final String TRUSTSTORE_PEM = RESOURCE_ROOT + "truststore.pem";
  private static final String TRUSTSTORE_PASSWORD = "changeit";

  @Test
  public void testConvertJksToPem() throws IOException {
    try (FileInputStream truststoreJksFile = new FileInputStream(TRUSTSTORE_JKS)) {
      // The password must match the one that protects the JKS resource.
      byte[] actual = CertManagerDaoImpl.convertJksToPem(truststoreJksFile, TRUSTSTORE_PASSWORD);
      byte[] expected = Files.readAllBytes(Paths.get(TRUSTSTORE_PEM));

      Assert.assertArrayEquals(expected, actual);
    }
  }
}
