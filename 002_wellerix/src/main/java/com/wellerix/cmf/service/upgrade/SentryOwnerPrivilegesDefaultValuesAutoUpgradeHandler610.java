/*
 * Keeps sentry_db_policy_owner_as_privilege at its pre-6.1 value of none for Sentry services. It
 * does this by handing a preserve-default table and a revision message to the shared base handler.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.util.Map;

@RegisteredVersion("6.1.0")
public class SentryOwnerPrivilegesDefaultValuesAutoUpgradeHandler610 extends AbstractPreserveDefaultValuesAutoUpgradeHandler {

  static final String REV_MSG = "Keep parameters at pre-6.1 upgrade values.";

  private static final String SERVICE_TYPE_SENTRY = "SENTRY";
  private static final String SENTRY_OWNER_PRIVILEGE_TEMPLATE_NAME = "sentry_db_policy_owner_as_privilege";
  /**
   * The value kept for the owner-privilege setting. It is package-visible, unlike the template
   * name.
   */
  static final String SENTRY_OWNER_PRIVILEGE_NONE_VALUE = "none";

  private static final Multimap<String, DefaultValueInfo> CONFIG_PROPERTIES_TO_PRESERVE =
      createPropertiesToPreserve();

  /**
   * Builds one Sentry entry whose map is keyed by null rather than by a role type, mapping the
   * template name to none.
   */
  private static Multimap<String, DefaultValueInfo> createPropertiesToPreserve() {
    // A HashMap is used because Guava's immutable maps reject the null key put below.
    Map<String, Map<String, Object>> roleValue = Maps.newHashMap();
    roleValue.put(null, ImmutableMap.of(
        SENTRY_OWNER_PRIVILEGE_TEMPLATE_NAME, SENTRY_OWNER_PRIVILEGE_NONE_VALUE //Oldvalue
    ));
    return ImmutableMultimap.of(SERVICE_TYPE_SENTRY,
        new DefaultValueInfo(roleValue));
  }

  public SentryOwnerPrivilegesDefaultValuesAutoUpgradeHandler610() {
    super(CONFIG_PROPERTIES_TO_PRESERVE, REV_MSG);
  }
}
