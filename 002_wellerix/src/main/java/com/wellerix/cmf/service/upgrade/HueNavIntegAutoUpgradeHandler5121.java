/*
 * Gives its base handler one fixed table: for HUE services, enable_navmetadataserver with value
 * false, for the service versions in SERVICE_VERSIONS_SINCE_CDH5_11_0, together with a fixed
 * revision message.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the Hue parameter enable_navmetadataserver at its pre-5.12.1
 * default value (false) on upgrade.
 */
@RegisteredVersion("5.12.1")
public class HueNavIntegAutoUpgradeHandler5121 extends AbstractPreserveDefaultValuesAutoUpgradeHandler {

  @VisibleForTesting
  static final String REV_MSG = "Keep parameters at pre-5.12.1 upgrade values.";

  @VisibleForTesting
  static final String ENABLE_NAVMETADATASERVER = "enable_navmetadataserver";

  private static final String SERVICE_TYPE_HUE = "HUE";

  /**
   * Built once when the class loads; the outer map has a null key, and the inner map pairs each
   * parameter name with the value to preserve. The multimap is immutable, but the double-brace
   * inner maps are ordinary HashMaps.
   */
  private static final Multimap<String, DefaultValueInfo> CONFIG_PROPERTIES_TO_PRESERVE =
    new ImmutableMultimap.Builder<String, DefaultValueInfo>()
      .put(SERVICE_TYPE_HUE, new DefaultValueInfo(
        new HashMap<String, Map<String, Object>>() {
          {
            put(null, new HashMap<String, Object>() {
              {
                put(ENABLE_NAVMETADATASERVER, new Boolean(false));
              }
            });
          }
        }, Constants.SERVICE_VERSIONS_SINCE_CDH5_11_0))
      .build();

  public HueNavIntegAutoUpgradeHandler5121() {
    super(CONFIG_PROPERTIES_TO_PRESERVE, REV_MSG);
  }
}
