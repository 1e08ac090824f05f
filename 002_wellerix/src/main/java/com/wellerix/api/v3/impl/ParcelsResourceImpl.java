/*
 * Serves the parcels of one cluster: it lists them all through the parcel manager and hands out a
 * per-parcel resource for a product and version pair.
 */
package com.wellerix.api.v3.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.model.ApiParcelList;
import com.wellerix.api.v3.ParcelResource;
import com.wellerix.api.v3.ParcelsResource;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;

public class ParcelsResourceImpl implements ParcelsResource {
  protected final DAOFactory daoFactory;
  protected final String clusterName;

  public ParcelsResourceImpl(DAOFactory daoFactory, String clusterName) {
    this.daoFactory = Preconditions.checkNotNull(daoFactory);
    this.clusterName = Preconditions.checkNotNull(clusterName);
  }

  @Override
  public ApiParcelList readParcels(DataView view) {
    return daoFactory.newParcelManager().getAllParcels(clusterName, view);
  }

  @Override
  public ParcelResource getParcelResource(String product, String version) {
    // isNotBlank rejects null, empty and whitespace-only values, so a version of "  " fails here
    // with IllegalArgumentException, which is stricter than the null-only check in
    // ParcelResourceImpl.
    Preconditions.checkArgument(StringUtils.isNotBlank(product), "The product must be specified");
    Preconditions.checkArgument(StringUtils.isNotBlank(version), "The version must be specified");
    return new ParcelResourceImpl(daoFactory, clusterName, product, version);
  }
}
