/*
 * A download failure that keeps the parcel name and status code, and builds a localized message
 * only when the message is read.
 */
package com.wellerix.parcel;

import com.wellerix.server.web.common.I18n;

/**
 * Error raised when there is a problem downloading parcels.
 */
public class ParcelDownloadException extends Exception {

  private final String parcelName;
  private final int statusCode;

  public ParcelDownloadException(String parcelName, int statusCode) {
    this.parcelName = parcelName;
    this.statusCode = statusCode;
  }

  /**
   * @see java.lang.Throwable#getMessage()
   */
  @Override
  public String getMessage() {
    // A 404 gets the not-found text with just the parcel name; any other code is passed as a
    // string along with the name.
    if (statusCode == 404) {
      return I18n.t("error.parcel.download.notFound", parcelName);
    } else {
      return I18n.t("error.parcel.download.unexpectedStatusCode", String.valueOf(statusCode), parcelName);
    }
  }

}
