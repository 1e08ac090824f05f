/*
 * Builds lookup tables from a list of database parcel records, keyed by product and version, so
 * callers can fetch each parcel's display name or description.
 */
package com.wellerix.parcel;

import com.wellerix.cmf.model.DbParcel;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
* This class stores parcel info details as parcel display name and
* parcel description.
*/
public class ParcelDetailsInfo {


  private final Map<ProductVersion, String> parcelDisplayNames = Maps.newHashMap();
  private final Map<ProductVersion, String> parcelDescriptions = Maps.newHashMap();

  public String getDisplayName(ProductVersion pv) {
    return parcelDisplayNames.get(pv);
  }

  public String getDescription(ProductVersion pv) {
    return parcelDescriptions.get(pv);
  }

  public static ParcelDetailsInfo of(List<DbParcel> parcels) {
    ParcelDetailsInfo info = new ParcelDetailsInfo();
    // A later parcel whose key equals an earlier one replaces its entries; the getters return null
    // for a key never added.
    for (DbParcel parcel : parcels) {
      String product = parcel.getProduct();
      String version = parcel.getVersion();
      ProductVersion pv = new ProductVersion(product, version);
      info.parcelDisplayNames.put(pv, parcel.getDisplayName());
      info.parcelDescriptions.put(pv, parcel.getDescription());
    }
    return info;
  }

}
