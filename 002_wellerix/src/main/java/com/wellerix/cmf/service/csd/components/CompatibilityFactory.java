package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.CompatibilityDescriptorUtil;
import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.descriptors.CompatibilityDescriptor;
import com.google.common.collect.Range;

import org.springframework.stereotype.Component;

@Component
public class CompatibilityFactory {

  public CompatibilityFactory() {
  }

  /**
   * Obtain range of compatible CDH versions from descriptor.
   *
   * @param compatibility the descriptor
   * @return the range of versions from the descriptor.
   */
  public Range<Release> getCompatibleCDHVersions(final CompatibilityDescriptor compatibility) {
    // The range is resolved against the service versions known since CDH5.
    return CompatibilityDescriptorUtil
        .getCompatibleCDHVersions(Constants.SERVICE_VERSIONS_SINCE_CDH5, compatibility);
  }
}
