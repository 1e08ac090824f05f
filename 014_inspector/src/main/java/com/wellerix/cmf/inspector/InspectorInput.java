/*
 * Holds the deserialized input that inspections read: the inspected host, the list of all hosts,
 * and Kerberos realm and trust settings.
 */
package com.wellerix.cmf.inspector;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

/**
 * Information for the inspector to report on.
 */
public class InspectorInput {
  public HostIpIdTriple thisHost;
  public List<HostIpIdTriple> allHosts = Lists.newArrayList();
  public String inspections;
  public String kerberosRealm;
  public String trustedRealm;
  public String trustedKdcHost;
  public Set<String> trustedDomains;

  public static class HostIpIdTriple {
    public Long id;
    public String hostname;
    public String ipAddress;

    /**
     * Sets all three fields as given; none are checked, so any may be null.
     */
    public static HostIpIdTriple of(Long id, String hostname, String ipAddress) {
      HostIpIdTriple ret = new HostIpIdTriple();
      ret.hostname = hostname;
      ret.ipAddress = ipAddress;
      ret.id = id;
      return ret;
    }
  }
}
