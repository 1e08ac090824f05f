package com.wellerix.cmf.service.config;

import org.junit.Assert;
import org.junit.Test;

public class KeystoreFileGeneratorTest {
  @Test
  public void testToCredentialProviderURI() {
    try {
      KeystoreFileGenerator.toCredentialProviderURI("some_relative_path");
      Assert.fail(IllegalArgumentException.class.getSimpleName() + " expected");
    } catch (IllegalArgumentException e) {
      //expected
    }

    Assert.assertEquals("jceks:///path/one",
      KeystoreFileGenerator.toCredentialProviderURI("/path/one"));

    Assert.assertEquals("jceks://hdfs@namenode1/path/one",
      KeystoreFileGenerator.toCredentialProviderURI("hdfs://namenode1/path/one"));

    // A port survives the rewrite: namenode2:8021 stays intact after "hdfs@".
    Assert.assertEquals("jceks://hdfs@namenode2:8021/path/one",
      KeystoreFileGenerator.toCredentialProviderURI("hdfs://namenode2:8021/path/one"));
  }
}
