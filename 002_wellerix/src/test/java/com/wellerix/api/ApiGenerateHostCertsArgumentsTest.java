/*
 * Sets passphrase, password and private key to one marker string, then checks toString shows none
 * of it and contains "REDACTED"; username and port are set so the output has visible fields
 * besides the masked ones.
 */
package com.wellerix.api;

import com.wellerix.api.model.ApiGenerateHostCertsArguments;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests ApiGenerateHostCertsArguments args string method and masking.
 */
public class ApiGenerateHostCertsArgumentsTest {

  @Test
  public void testSensitiveArgs() {
    ApiGenerateHostCertsArguments args = new ApiGenerateHostCertsArguments();
    args.setUserName("username");
    args.setSshPort(22);
    args.setPassphrase("BAD");
    args.setPassword("BAD");
    args.setPrivateKey("BAD");
    String argStr = args.toString();
    System.out.println(argStr);
    Assert.assertTrue(!argStr.contains("BAD"));
    Assert.assertTrue(argStr.contains("REDACTED"));
  }


}
