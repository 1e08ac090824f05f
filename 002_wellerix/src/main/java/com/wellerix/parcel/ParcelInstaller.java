package com.wellerix.parcel;

import com.wellerix.cmf.model.DbCluster;

/**
 * A component that installs parcels, managed by the Cloudera Manager Server.
 * 
 */
public interface ParcelInstaller {

  /**
   * This queues an install of the product version on the cluster. The flag requests a full
   * install.
   */
  void addJob(ProductVersion pv, DbCluster cluster, boolean forceFullInstall);

}
