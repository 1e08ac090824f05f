/*
 * Declares reads of a cluster's parcels and its parcel usage, plus lifecycle commands on one
 * parcel identified by cluster, product and version: download, distribution, undistribution,
 * activation, deactivation, and cancel or remove of a download or distribution. Each lifecycle
 * call returns an ApiCommand rather than the updated parcel.
 */
package com.wellerix.api.dao;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiParcel;
import com.wellerix.api.model.ApiParcelList;
import com.wellerix.api.model.ApiParcelUsage;

public interface ParcelManagerDao {
  ApiParcelList getAllParcels(String clusterName, DataView view);
  ApiParcel getParcel(String clusterName, String product, String version);
  ApiParcelUsage getParcelUsage(String clusterName);

  ApiCommand startDownload(String clusterName, String product, String version);

  ApiCommand cancelDownload(String clusterName, String product, String version);

  ApiCommand removeDownload(String clusterName, String product, String version);

  ApiCommand startDistribution(String clusterName, String product, String version);

  ApiCommand cancelDistribution(String clusterName, String product, String version);

  ApiCommand startUndistribution(String clusterName, String product, String version);

  ApiCommand activate(String clusterName, String product, String version);

  ApiCommand deactivate(String clusterName, String product, String version);
}
