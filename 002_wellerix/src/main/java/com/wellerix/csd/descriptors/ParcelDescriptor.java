/*
 * Parcel repository URLs, plus the required and optional parcel tags for the service.
 */
package com.wellerix.csd.descriptors;

import java.util.List;

public interface ParcelDescriptor {

  String getRepoUrl();

  List<String> getAdditionalRepoUrls();

  List<String> getRequiredTags();

  List<String> getOptionalTags();
}
