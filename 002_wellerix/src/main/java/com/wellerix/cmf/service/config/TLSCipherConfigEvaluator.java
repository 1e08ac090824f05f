/*
 * Maps a chosen TLS profile to one config entry whose value is that profile's cipher list in the
 * format the target process reads. evaluateConfig emits nothing when the spec does not cover the
 * release or no value is set; otherwise it settles the property name and hands off to
 * getCipherString. getCipherString picks a profile's OpenSSL-named list and, for the Java flavors,
 * maps each name through OPENSSL_TO_JAVA via toJava. All tables are immutable statics, so
 * evaluations share no mutable state.
 */
package com.wellerix.cmf.service.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Given the cipher suite setting (a TLS configuration profile), returns the string to be emitted
 * for the cipher configuration of a process, in the format that process reads: a list of Java
 * cipher suite names to enable, a list of Java cipher suite names to exclude, or an OpenSSL
 * cipher string. The profiles follow the 2018 "modern" and "intermediate" server configurations
 * of the Mozilla server side TLS guidelines.
 */
public class TLSCipherConfigEvaluator extends AbstractGenericConfigEvaluator {

  /** Must keep the constant names of TlsCipherSuiteFormat. */
  public static enum Flavor {
    /**
     * Comma-joined Java names of the suites to enable, in profile order.
     */
    JAVA,
    /**
     * Comma-joined Java names of the suites to disable: JAVA_WEAK plus the intermediate suites the
     * profile leaves out.
     */
    JAVA_EXCLUDE,
    /**
     * Colon-joined OpenSSL names, in profile order.
     */
    OPENSSL
  }

  /** OpenSSL name to Java (IANA) name of the cipher suites the profiles use. */
  private static final Map<String, String> OPENSSL_TO_JAVA = ImmutableMap.<String, String>builder()
      .put("ECDHE-ECDSA-AES256-GCM-SHA384", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384")
      .put("ECDHE-RSA-AES256-GCM-SHA384", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384")
      .put("ECDHE-ECDSA-CHACHA20-POLY1305", "TLS_ECDHE_ECDSA_WITH_CHACHA20_POLY1305_SHA256")
      .put("ECDHE-RSA-CHACHA20-POLY1305", "TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256")
      .put("ECDHE-ECDSA-AES128-GCM-SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256")
      .put("ECDHE-RSA-AES128-GCM-SHA256", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256")
      .put("ECDHE-ECDSA-AES256-SHA384", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384")
      .put("ECDHE-RSA-AES256-SHA384", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384")
      .put("ECDHE-ECDSA-AES128-SHA256", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256")
      .put("ECDHE-RSA-AES128-SHA256", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256")
      .put("DHE-RSA-AES128-GCM-SHA256", "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256")
      .put("DHE-RSA-AES256-GCM-SHA384", "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384")
      .put("ECDHE-ECDSA-AES128-SHA", "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA")
      .put("ECDHE-RSA-AES128-SHA", "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA")
      .put("ECDHE-ECDSA-AES256-SHA", "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA")
      .put("ECDHE-RSA-AES256-SHA", "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA")
      .put("DHE-RSA-AES128-SHA256", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA256")
      .put("DHE-RSA-AES128-SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA")
      .put("DHE-RSA-AES256-SHA256", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA256")
      .put("DHE-RSA-AES256-SHA", "TLS_DHE_RSA_WITH_AES_256_CBC_SHA")
      .put("ECDHE-ECDSA-DES-CBC3-SHA", "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA")
      .put("ECDHE-RSA-DES-CBC3-SHA", "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA")
      .put("EDH-RSA-DES-CBC3-SHA", "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA")
      .put("AES128-GCM-SHA256", "TLS_RSA_WITH_AES_128_GCM_SHA256")
      .put("AES256-GCM-SHA384", "TLS_RSA_WITH_AES_256_GCM_SHA384")
      .put("AES128-SHA256", "TLS_RSA_WITH_AES_128_CBC_SHA256")
      .put("AES256-SHA256", "TLS_RSA_WITH_AES_256_CBC_SHA256")
      .put("AES128-SHA", "TLS_RSA_WITH_AES_128_CBC_SHA")
      .put("AES256-SHA", "TLS_RSA_WITH_AES_256_CBC_SHA")
      .put("DES-CBC3-SHA", "SSL_RSA_WITH_3DES_EDE_CBC_SHA")
      .build();

  /**
   * Ten ECDHE suites, all also present in INTERMEDIATE2018; order is kept in the output. Each name
   * must be a key of OPENSSL_TO_JAVA, since toJava looks it up and Joiner throws on null entries.
   */
  private static final List<String> MODERN2018 = ImmutableList.of(
      "ECDHE-ECDSA-AES256-GCM-SHA384", "ECDHE-RSA-AES256-GCM-SHA384",
      "ECDHE-ECDSA-CHACHA20-POLY1305", "ECDHE-RSA-CHACHA20-POLY1305",
      "ECDHE-ECDSA-AES128-GCM-SHA256", "ECDHE-RSA-AES128-GCM-SHA256",
      "ECDHE-ECDSA-AES256-SHA384", "ECDHE-RSA-AES256-SHA384",
      "ECDHE-ECDSA-AES128-SHA256", "ECDHE-RSA-AES128-SHA256");

  /**
   * Thirty suites covering every key of OPENSSL_TO_JAVA; this profile orders ChaCha20 first, where
   * MODERN2018 starts with AES256-GCM. It also serves as the reference set for JAVA_EXCLUDE.
   */
  private static final List<String> INTERMEDIATE2018 = ImmutableList.of(
      "ECDHE-ECDSA-CHACHA20-POLY1305", "ECDHE-RSA-CHACHA20-POLY1305",
      "ECDHE-ECDSA-AES128-GCM-SHA256", "ECDHE-RSA-AES128-GCM-SHA256",
      "ECDHE-ECDSA-AES256-GCM-SHA384", "ECDHE-RSA-AES256-GCM-SHA384",
      "DHE-RSA-AES128-GCM-SHA256", "DHE-RSA-AES256-GCM-SHA384",
      "ECDHE-ECDSA-AES128-SHA256", "ECDHE-RSA-AES128-SHA256",
      "ECDHE-ECDSA-AES128-SHA", "ECDHE-RSA-AES256-SHA384", "ECDHE-RSA-AES128-SHA",
      "ECDHE-ECDSA-AES256-SHA384", "ECDHE-ECDSA-AES256-SHA", "ECDHE-RSA-AES256-SHA",
      "DHE-RSA-AES128-SHA256", "DHE-RSA-AES128-SHA", "DHE-RSA-AES256-SHA256",
      "DHE-RSA-AES256-SHA", "ECDHE-ECDSA-DES-CBC3-SHA", "ECDHE-RSA-DES-CBC3-SHA",
      "EDH-RSA-DES-CBC3-SHA", "AES128-GCM-SHA256", "AES256-GCM-SHA384", "AES128-SHA256",
      "AES256-SHA256", "AES128-SHA", "AES256-SHA", "DES-CBC3-SHA");

  /** Cipher suites a Java process may offer that no profile allows; the base of exclusions. */
  private static final List<String> JAVA_WEAK = ImmutableList.of(
      "SSL_RSA_WITH_RC4_128_MD5", "SSL_RSA_WITH_RC4_128_SHA", "TLS_ECDHE_ECDSA_WITH_RC4_128_SHA",
      "TLS_ECDHE_RSA_WITH_RC4_128_SHA", "TLS_ECDH_ECDSA_WITH_RC4_128_SHA",
      "TLS_ECDH_RSA_WITH_RC4_128_SHA", "SSL_RSA_WITH_DES_CBC_SHA",
      "SSL_DHE_RSA_WITH_DES_CBC_SHA", "SSL_DHE_DSS_WITH_DES_CBC_SHA",
      "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
      "TLS_DHE_DSS_WITH_AES_256_CBC_SHA", "TLS_DHE_DSS_WITH_AES_128_CBC_SHA256",
      "TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", "TLS_DHE_DSS_WITH_AES_128_GCM_SHA256",
      "TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA",
      "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA",
      "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", "TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256",
      "TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", "TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256",
      "TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", "TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256",
      "TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256",
      "TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA",
      "TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", "SSL_RSA_EXPORT_WITH_RC4_40_MD5",
      "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", "SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA",
      "SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", "TLS_EMPTY_RENEGOTIATION_INFO_SCSV");

  private final TLSCipherParamSpec paramSpec;
  private final Flavor flavor;
  /**
   * May be null or empty, in which case evaluateConfig falls back to the caller's name and then
   * the spec's.
   */
  private final String altPropertyName;

  /**
   * propertyName, when non-empty, overrides both the caller's name and the spec's versioned name.
   */
  public TLSCipherConfigEvaluator(TLSCipherParamSpec paramSpec, Flavor flavor,
      String propertyName) {
    // No role types or property-name map are passed up; evaluateConfig resolves the property name
    // itself.
    super(null, null);
    // Null arguments fail here with a NullPointerException, not later during evaluation.
    this.paramSpec = Preconditions.checkNotNull(paramSpec);
    this.flavor = Preconditions.checkNotNull(flavor);
    this.altPropertyName = propertyName;
  }

  @VisibleForTesting
  public Flavor getFlavor() {
    return flavor;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context,
      String propertyName) throws ConfigGenException {
    // For a release the spec does not cover, the result is an empty list, so no property is
    // written.
    if (!paramSpec.supportsVersion(context.getRelease())) {
      return ImmutableList.of();
    }
    TLSCipherParamSpec.TLSEnum value =
        ConfigEvaluatorHelpers.getParamSpecValue(context, paramSpec);
    // An unset profile also yields no property, rather than a default cipher list.
    if (value == null) {
      return ImmutableList.of();
    }
    // Precedence: the constructor's name, then the caller's, then the spec's name for the release.
    // For example, with "a" given to the constructor and "b" from the caller, "a" is used; with
    // both empty, the spec decides.
    String actualPropertyName;
    if (!Strings.isNullOrEmpty(altPropertyName)) {
      actualPropertyName = altPropertyName;
    } else if (!Strings.isNullOrEmpty(propertyName)) {
      actualPropertyName = propertyName;
    } else {
      actualPropertyName = paramSpec.getPropertyName(context.getRelease());
    }
    return ImmutableList.of(
        new EvaluatedConfig(actualPropertyName, getCipherString(value, flavor)));
  }

  /** The cipher configuration of a profile in a flavor's format. */
  @VisibleForTesting
  static String getCipherString(TLSCipherParamSpec.TLSEnum profile, Flavor flavor) {
    // Any profile other than MODERN2018 gets the intermediate list.
    List<String> openssl = profile == TLSCipherParamSpec.TLSEnum.MODERN2018
        ? MODERN2018 : INTERMEDIATE2018;
    switch (flavor) {
      case OPENSSL:
        // For MODERN2018, the output starts
        // "ECDHE-ECDSA-AES256-GCM-SHA384:ECDHE-RSA-AES256-GCM-SHA384:…".
        return Joiner.on(':').join(openssl);
      case JAVA:
        // The same suites under their Java names, e.g.
        // "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,…".
        return Joiner.on(',').join(toJava(openssl));
      case JAVA_EXCLUDE:
        List<String> allowed = toJava(openssl);
        // A mutable copy is needed because the loop appends to it. For MODERN2018, the loop adds
        // the 20 intermediate suites outside the profile, giving 55 names. For INTERMEDIATE2018 it
        // adds none, leaving the 35 names of JAVA_WEAK.
        List<String> excluded = Lists.newArrayList(JAVA_WEAK);
        // Suites of the wider profile that this profile leaves out are excluded too.
        for (String java : toJava(INTERMEDIATE2018)) {
          if (!allowed.contains(java)) {
            excluded.add(java);
          }
        }
        return Joiner.on(',').join(excluded);
      default:
        // Reached only by a Flavor constant that has no case above.
        throw new IllegalArgumentException("Unknown flavor " + flavor);
    }
  }

  /**
   * Returns a new list of the same length and order, with each OpenSSL name replaced by its Java
   * name. A name missing from the map becomes a null entry.
   */
  private static List<String> toJava(List<String> openssl) {
    List<String> result = Lists.newArrayList();
    for (String name : openssl) {
      result.add(OPENSSL_TO_JAVA.get(name));
    }
    return result;
  }
}
