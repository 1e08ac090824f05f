/*
 * Exposes the lifecycle of one parcel, fixed at construction by cluster name, product and version.
 * Every method asks daoFactory for a parcel manager on each call and forwards the same three
 * values, so the instance holds no other state. Reading returns an ApiParcel. Download,
 * distribution, activation and their reversals each return the ApiCommand the manager starts, and
 * these command methods carry the AUTH_PARCEL_OPERATOR role annotation while the read does not.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiParcel;
import com.wellerix.api.v3.ParcelResource;
import com.google.common.base.Preconditions;

import javax.annotation.security.RolesAllowed;

public class ParcelResourceImpl implements ParcelResource {
  protected final DAOFactory daoFactory;
  protected final String clusterName;
  protected final String product;
  protected final String version;

  /**
   * Every argument goes through checkNotNull, so a null factory or name throws
   * NullPointerException here rather than later inside a manager call.
   */
  public ParcelResourceImpl(DAOFactory daoFactory, String clusterName, String product, String version) {
    this.daoFactory = Preconditions.checkNotNull(daoFactory);
    this.clusterName = Preconditions.checkNotNull(clusterName);
    this.product = Preconditions.checkNotNull(product);
    this.version = Preconditions.checkNotNull(version);
  }

  @Override
  public ApiParcel readParcel() {
    return daoFactory.newParcelManager().getParcel(clusterName, product, version);
  }

  @Override
  @RolesAllowed({"AUTH_PARCEL_OPERATOR"})
  public ApiCommand startDownloadCommand() {
    return daoFactory.newParcelManager().startDownload(clusterName, product, version);
  }

  @Override
  @RolesAllowed({"AUTH_PARCEL_OPERATOR"})
  public ApiCommand cancelDownloadCommand() {
    return daoFactory.newParcelManager().cancelDownload(clusterName, product, version);
  }

  @Override
  @RolesAllowed({"AUTH_PARCEL_OPERATOR"})
  public ApiCommand removeDownloadCommand() {
    return daoFactory.newParcelManager().removeDownload(clusterName, product, version);
  }

  @Override
  @RolesAllowed({"AUTH_PARCEL_OPERATOR"})
  public ApiCommand startDistributionCommand() {
    return daoFactory.newParcelManager().startDistribution(clusterName, product, version);
  }

  @Override
  @RolesAllowed({"AUTH_PARCEL_OPERATOR"})
  public ApiCommand cancelDistributionCommand() {
    return daoFactory.newParcelManager().cancelDistribution(clusterName, product, version);
  }

  @Override
  @RolesAllowed({"AUTH_PARCEL_OPERATOR"})
  public ApiCommand startRemovalOfDistributionCommand() {
    // The removal-of-distribution operation maps to the manager's startUndistribution call.
    return daoFactory.newParcelManager().startUndistribution(clusterName, product, version);
  }

  @Override
  @RolesAllowed({"AUTH_PARCEL_OPERATOR"})
  public ApiCommand activateCommand() {
    return daoFactory.newParcelManager().activate(clusterName, product, version);
  }

  @Override
  @RolesAllowed({"AUTH_PARCEL_OPERATOR"})
  public ApiCommand deactivateCommand() {
    return daoFactory.newParcelManager().deactivate(clusterName, product, version);
  }
}
