package com.wellerix.cmf.service.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Tags ParamSpecs with labels so related parameters, such as TLS or database settings, can be
 * looked up by label.
 */
public enum ParamSpecLabel {
  /***********************************************************
   * Common TLS labels
   **********************************************************/

  // TLS enabled parameter
  TLS_ENABLED,

  // Keystore parameter
  TLS_JKS,

  // PEM parameter
  TLS_PEM,

  // Keystore path
  TLS_KEYSTORE,

  // Truststore path
  TLS_TRUSTSTORE,

  // Keystore password
  TLS_KS_PASSWORD,

  // Keystore key password
  TLS_KS_KEYPASSWORD,

  // Truststore password
  TLS_TS_PASSWORD,

  // Certificate path
  TLS_CERT,

  // Private key path
  TLS_PKEY,

  // Private key password
  TLS_PKEY_PASSWORD,

  // CA Certs path
  TLS_CACERTS,

  // Auto Generate TLS
  TLS_AUTO,

  // Passphrase
  TLS_PASSPHRASE,

  // TLS protocol
  TLS_PROTOCOL,

  // TLS cipher suite
  TLS_CIPHER_SUITE,

  /***********************************************************
   * Common LDAP labels
   **********************************************************/

  // LDAP parameter for enabling LDAP
  LDAP_ENABLED,

  // LDAP parameter for URL
  LDAP_URL,

  // LDAP parameter for StartTLS
  LDAP_STARTTLS,

  // LDAP parameter for Active Directory Domain
  LDAP_AD_DOMAIN,

  // LDAP parameter for Bind DN
  LDAP_BIND_DN,

  // LDAP parameter for Bind PW
  LDAP_BIND_PW,

  // LDAP parameter for Search Base DN
  LDAP_BASE_DN,

  // LDAP parameter for CaCerts path
  LDAP_CACERT,



  // S3Guard parameters
  S3GUARD,

  // Basic S3Guard parameters
  S3GUARD_BASIC,

  // Advanced S3Guard parameters
  S3GUARD_ADVANCED,

  // Parameter that corresponds to the SSO Config provider
  SSO_CONFIG,

  // Parameter that corresponds to the VPC Default Base
  VPC_DEFAULT_BASE,

  // Parameter for component version
  COMPONENT_VERSION,

  /* This next set of parameters are connection parameters for an external database */
  // Parameter for the external database's type
  DB_TYPE,

  // Parameter for the external database's name
  DB_NAME,

  // Parameter for the external database's host
  DB_HOST,

  // Parameter for the external database's port
  DB_PORT,

  // Parameter for the external database's user
  DB_USER,

  // Parameter for the external database's password
  DB_PASSWORD,

  // Parameter for an overridden JDBC connect URL
  DB_JDBC_URL_OVERRIDE;

  // Definitions of the parameter collections
  /* TLS path parameters */
  public static final Set<ParamSpecLabel> TLS_PATHS = Sets.immutableEnumSet(
      TLS_KEYSTORE,
      TLS_TRUSTSTORE,
      TLS_CERT,
      TLS_PKEY,
      TLS_CACERTS,
      TLS_PASSPHRASE);
  public static final Set<ParamSpecLabel> TLS_PASSWORDS = Sets.immutableEnumSet(
      TLS_KS_PASSWORD,
      TLS_KS_KEYPASSWORD,
      TLS_TS_PASSWORD,
      TLS_PKEY_PASSWORD);
  public static final Set<ParamSpecLabel> DB_CONFIGS = Sets.immutableEnumSet(
      DB_TYPE, DB_NAME, DB_HOST, DB_PORT, DB_USER, DB_PASSWORD, DB_JDBC_URL_OVERRIDE);

  /**
   * A static registry filled by addParamSpecLabels. It is a plain EnumMap with plain HashSets,
   * with no synchronization.
   */
  private static final EnumMap<ParamSpecLabel, Set<ParamSpec<?>>> labelMap =
      new EnumMap<ParamSpecLabel, Set<ParamSpec<?>>>(ParamSpecLabel.class);

  public static void addParamSpecLabels(ParamSpec<?> ps, ParamSpecLabel... labels) {
    addParamSpecLabels(ps, Sets.immutableEnumSet(Arrays.asList(labels)));
  }

  /**
   * Adding a spec to a label it already has changes nothing, since the sets drop duplicates.
   */
  public static void addParamSpecLabels(ParamSpec<?> ps, Set<ParamSpecLabel> labels) {
    Set<ParamSpec<?>> psSet;
    for (ParamSpecLabel psl : labels) {
      psSet = labelMap.get(psl);
      if (psSet == null) {
        psSet = new HashSet<ParamSpec<?>>();
        labelMap.put(psl, psSet);
      }
      psSet.add(ps);
    }
  }

  /**
   * Get the ParamSpecs associated with the given set of labels. This
   * function returns the intersection of all the sets.
   */
  public static Set<ParamSpec<?>> getParamSpecs(ParamSpecLabel... labels) {
    // No labels gives an empty set, not every registered spec.
    if (labels == null || labels.length == 0) {
      return ImmutableSet.of();
    }
    List<ParamSpecLabel> labelsList = Arrays.asList(labels);
    // Any label with no registered specs makes the intersection empty, so it returns right away.
    Set<ParamSpec<?>> first = labelMap.get(labelsList.get(0));
    if (first == null) {
      return ImmutableSet.of();
    }
    // Despite the name, this set holds the running intersection, a copy so the registry sets are
    // not changed.
    Set<ParamSpec<?>> union = new HashSet<ParamSpec<?>>(first);

    Set<ParamSpec<?>> nextSet;
    for (int i=1; i < labelsList.size(); i++) {
      nextSet = labelMap.get(labelsList.get(i));
      if (nextSet == null) {
        return ImmutableSet.of();
      }
      union.retainAll(nextSet);
    }
    // The result is an immutable copy that is not tied to later registry changes.
    return ImmutableSet.copyOf(union);
  }

  @VisibleForTesting
  public static void clearMap() {
    labelMap.clear();
  }
}
