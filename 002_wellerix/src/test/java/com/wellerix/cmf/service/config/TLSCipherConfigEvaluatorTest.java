/*
 * Keeps TLSCipherConfigEvaluator.Flavor and TlsCipherSuiteFormat in step by requiring the two
 * enums to have equal sets of constant names. A constant added to or renamed in only one enum
 * fails the test.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.csd.descriptors.TlsCipherSuiteFormat;
import com.google.common.collect.ImmutableSet;

import org.junit.Assert;
import org.junit.Test;

public class TLSCipherConfigEvaluatorTest {

    @Test
    public void syncEnums() {
      ImmutableSet.Builder<String> flavorSetBuilder = new ImmutableSet.Builder<String>();
      ImmutableSet.Builder<String> formatSetBuilder = new ImmutableSet.Builder<String>();
      for (TLSCipherConfigEvaluator.Flavor flavor : TLSCipherConfigEvaluator.Flavor.values()) {
        flavorSetBuilder.add(flavor.name());
      }
      for (TlsCipherSuiteFormat format : TlsCipherSuiteFormat.values()) {
        formatSetBuilder.add(format.name());
      }
      // Set equality ignores declaration order, so only the names have to match.
      Assert.assertEquals(flavorSetBuilder.build(), formatSetBuilder.build());
    }

}
