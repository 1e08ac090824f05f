/*
 * Turns the TLS protocol setting into the text a service expects under a property name. The JAVA
 * flavor writes the spec's comma-separated config value, and the HTTPD flavor writes an
 * Apache-style "+TLSvX" list.
 */
package com.wellerix.cmf.service.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import joptsimple.internal.Strings;

/**
 * Given the enum setting value returns the appropriate string to be emitted for the protocol
 * configuration.
 *
 */
public class TLSProtocolConfigEvaluator extends AbstractGenericConfigEvaluator {

  public static enum Flavor {
    JAVA,
    HTTPD
  }
  private TLSProtocolParamSpec paramSpec;
  private Flavor flavor;
  private String altPropertyName;

  public TLSProtocolConfigEvaluator(TLSProtocolParamSpec paramSpec, Flavor flavor, String propertyName) {
    super(null, null);
    Preconditions.checkNotNull(paramSpec);
    Preconditions.checkNotNull(flavor);
    this.paramSpec = paramSpec;
    this.flavor = flavor;
    this.altPropertyName = propertyName;
  }

  @VisibleForTesting
  public Flavor getFlavor() {
    return flavor;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    // Releases the spec does not support get no config at all.
    if (!paramSpec.supportsVersion(context.getRelease())) {
      return ImmutableList.of();
    }
    String emitProtocol = null;
    TLSProtocolParamSpec.TLSEnum value = ConfigEvaluatorHelpers.getParamSpecValue(context, paramSpec);
    String actualPropertyName;
    // The property name comes first from the constructor argument, then from the caller's
    // argument, then from the spec for the service's version; null and empty both count as absent.
    if (!Strings.isNullOrEmpty(altPropertyName)) {
      actualPropertyName = altPropertyName;
    } else if (!Strings.isNullOrEmpty(propertyName)) {
      actualPropertyName = propertyName;
    } else {
      actualPropertyName = paramSpec.getPropertyName(context.getService().getServiceVersion());
    }
    if (flavor == Flavor.JAVA) {
      // The rendered value is the literal's config value; for example, TLSV1_1 becomes
      // "SSLv2Hello,TLSv1.1,TLSv1.2".
      return ImmutableList.of(
          new EvaluatedConfig(actualPropertyName, paramSpec.toConfigFileString(value)));
    } else if (flavor == Flavor.HTTPD) {
      // Each level enables its minimum version and every newer one; for example, TLSV1_1 gives
      // "+TLSv1.1 +TLSv1.2".
      switch (value) {
        case TLSV1_2:
          emitProtocol = "+TLSv1.2";
          break;
        case TLSV1_1:
          emitProtocol = "+TLSv1.1 +TLSv1.2";
          break;
        case TLSV1:
          emitProtocol = "+TLSv1 +TLSv1.1 +TLSv1.2";
          break;
      }
    }
    return ImmutableList.of(new EvaluatedConfig(actualPropertyName, emitProtocol));
  }
}
