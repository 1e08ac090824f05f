/*
 * Holds one trusted Kerberos realm (realm name, KDC host, admin host, domain) and converts lists
 * of them to and from JSON. Domain lists travel as comma-separated strings.
 * KerberosRealmsEvaluator reads the JSON and turns each entry's domain string back into a list
 * before emitting realm blocks.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Objects;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * DTO class for representing trusted realms.
 */
public class KerberosTrustedRealms {
  private String realm;
  private String host;
  private String adminHost;
  private String domain;

  public KerberosTrustedRealms() {
  }

  public KerberosTrustedRealms(String realm, String host,
                               String adminHost, String domain) {
    this.realm = realm;
    this.host = host;
    this.adminHost = adminHost;
    this.domain = domain;
  }

  public String getRealm() {
    return realm;
  }

  public void setRealm(String realm) {
    this.realm = realm;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getAdminHost() {
    return adminHost;
  }

  public void setAdminHost(String adminHost) {
    this.adminHost = adminHost;
  }

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  /**
   * Hashes the same four fields that equals compares, so equal instances always hash alike.
   */
  @Override public int hashCode() {
    return Objects.hashCode(realm, host, adminHost, domain);
  }

  @Override public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    KerberosTrustedRealms other = (KerberosTrustedRealms) obj;
    return Objects.equal(host, other.host) &&
          Objects.equal(adminHost, other.adminHost) &&
          Objects.equal(domain, other.domain) &&
          Objects.equal(realm, other.realm);
  }

  /**
   * A null or empty string yields null rather than an empty list, so callers such as
   * KerberosRealmsEvaluator must null-check before iterating.
   */
  public static List<KerberosTrustedRealms> fromJson(String value) {
    if (StringUtils.isEmpty(value)) {
      return null;
    }
    return JsonUtil2.valueFromString(new TypeReference<List<KerberosTrustedRealms>>() {}, value);
  }

  public static String toJson(List<KerberosTrustedRealms> obj) {
    return JsonUtil2.valueAsString(obj);
  }

  /**
   * Joins with comma plus space, e.g. ["a.com", "b.com"] becomes "a.com, b.com", which
   * fromCommaDelimited splits back into the same list.
   */
  public static String toCommaDelimited(List<String> input) {
    if (input == null) {
      return null;
    }
    return StringUtils.join(input, ", ");
  }

  /**
   * The regex also drops whitespace around each comma: "a.com , b.com" gives ["a.com", "b.com"].
   * An empty input gives [""], and the returned list is fixed-size.
   */
  public static List<String> fromCommaDelimited(String input) {
    if (input == null) {
      return null;
    }
    return Arrays.asList(input.split("\\s*,\\s*"));
  }
}
