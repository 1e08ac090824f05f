/*
 * Captures one bundle's name, service type and source, and asks the registry whether it is
 * installed, all once at construction.
 */
package com.wellerix.csd;

/**
 * Basic information about one CSD.
 */
public class CsdInfo {

  public final String csdName;
  public final String serviceType;
  public final String source;
  public final boolean isInstalled;

  public CsdInfo(CsdBundle bundle, CsdRegistry registry) {
      this.csdName = bundle.getName();
      // Null when neither an SDL nor an MDL descriptor could be read from the bundle.
      this.serviceType = bundle.getServiceType();
      this.source = bundle.getData().getSource();
      this.isInstalled = registry.isInstalled(csdName);
  }
}
