package com.wellerix.parcel;

import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.model.DbRelease;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

/**
 * Parcel release notes, collected from all the parcels in ProductVersion scope.
 *
 */
public class ParcelReleaseNotesInfo {

  /**
   * One entry per product and version; a later parcel with the same pair overwrites the earlier
   * notes.
   */
  private final Map<ProductVersion, String> parcelReleaseNotes =
    Maps.newHashMap();

  private void addReleaseNotes(DbRelease parcelRelease) {
    Preconditions.checkNotNull(parcelRelease);

    ProductVersion pv = new ProductVersion(parcelRelease.getProduct(),
        parcelRelease.getVersion());
    parcelReleaseNotes.put(pv, parcelRelease.getReleaseNotes());
  }

  public String getReleaseNotes(ProductVersion pv) {
    // Returns null for a version that was never added.
    return parcelReleaseNotes.get(pv);
  }

  /**
   * Create a new instance from a collection of parcels.
   *
   * @param parcels The parcels
   * @return The info
   */
  public static ParcelReleaseNotesInfo of(List<DbParcel> parcels) {
    ParcelReleaseNotesInfo info = new ParcelReleaseNotesInfo();
    for (DbParcel parcel : parcels) {
      // Each parcel must have a release; a null release fails the precondition in addReleaseNotes.
      info.addReleaseNotes(parcel.getRelease());
    }
    return info;
  }
}
