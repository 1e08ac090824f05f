/*
 * Groups a CSD's basic info with its service descriptor and a set of service names, keeping the
 * references as given, without copying or null checks.
 */
package com.wellerix.csd;

import com.wellerix.csd.descriptors.ServiceDescriptor;

import java.util.Set;

public class CsdInfoDetails {

  public final CsdInfo info;
  public final Set<String> serviceNames;
  public final ServiceDescriptor descriptor;

  public CsdInfoDetails(ServiceDescriptor descriptor, CsdInfo info,
          Set<String> serviceNames) {
    this.info = info;
    this.serviceNames = serviceNames;
    this.descriptor = descriptor;
  }
}
