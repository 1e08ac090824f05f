/*
 * Extends ProductVersion with a display name and description taken from stored parcel records.
 * toProductVersionDetails gets the current CmfEntityManager, requires that it is non-null, and
 * copies the fields of the first parcel that matches the product and version.
 */
package com.wellerix.parcel;

import com.wellerix.cmf.model.DbParcel;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;

import java.util.List;

/**
 * Provides information that is needed only in the display layer, such as
 * display name and description.
 */
public class ProductVersionDetails extends ProductVersion {
  private final String displayName;
  private final String description;

  ProductVersionDetails(String product, String version, String displayName,
      String description) {
    super(product, version);
    this.displayName = displayName;
    this.description = description;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String getDescription() {
    return description;
  }

  private static ProductVersionDetails getFirstParcelFromProductVersion(
      CmfEntityManager em, ProductVersion pv) {
    // When the lookup returns null or an empty list, the method falls through to the fallback
    // below.
    List<DbParcel> parcels = em.findParcelsByProductVersion(pv.product, pv.version);
    if (parcels != null && !parcels.isEmpty()) {
      // When several parcels match, only the first in list order supplies the name and
      // description.
      DbParcel parcel = Iterables.getFirst(parcels, null);
      return new ProductVersionDetails(parcel.getProduct(), parcel.getVersion(),
          parcel.getDisplayName(), parcel.getDescription());
    }
    // With no match, the product and version are kept, while the display name and description are
    // null.
    return new ProductVersionDetails(pv.product, pv.version, null, null);
  }

  public static ProductVersionDetails toProductVersionDetails(ProductVersion pv) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Throws NullPointerException when no entity manager is current for this thread.
    Preconditions.checkNotNull(em);
    return getFirstParcelFromProductVersion(em, pv);
  }
}
