/*
 * Derives message lookup keys for a service type, its roles and its metrics. The service type is
 * formatted once in the constructor and reused by every service key, while role and metric methods
 * format their argument on each call. Plural and count variants append a suffix to the base key.
 */
package com.wellerix.csd;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;

/**
 * Class encapsulating the logic to convert a service type into the keys needed
 * to translate service names and components.
 */
public class CsdTranslationKeys {
  private static final String SERVICE_TYPE_FORMAT = "common.service.type.%s";
  private static final String SERVICE_DESC_FORMAT = "common.service.type.%s.description";
  private static final String ROLE_TYPE_FORMAT = "common.role.type.%s";

  /**
   * Service type after HumanizeBase.formatResultKey; the service keys embed this, while
   * getRoleLinkKey passes the raw serviceType.
   */
  private final String formattedServiceType;
  private final String serviceType;

  @VisibleForTesting
  public CsdTranslationKeys(String serviceType) {
    this.serviceType = serviceType;
    this.formattedServiceType = format(serviceType);
  }

  private String format(String key) {
    return HumanizeBase.formatResultKey(key);
  }

  /**
   * If formatting yields "foo", this returns "common.service.type.foo", and
   * getServiceTypePluralKey returns "common.service.type.foo.plural".
   */
  public String getServiceTypeKey() {
    return String.format(SERVICE_TYPE_FORMAT, formattedServiceType);
  }

  public String getServiceTypePluralKey() {
    return getServiceTypeKey() + ".plural";
  }

  public String getServiceDescKey() {
     return String.format(SERVICE_DESC_FORMAT, formattedServiceType);
  }

  public String getRoleLinkKey(String roleType, String name) {
    return Humanize.processRoleLink(serviceType, roleType, name).key;
  }

  /**
   * The service type is not part of this key, so equal role types share the same keys across
   * different services.
   */
  public String getRoleTypeKey(String roleType) {
    return String.format(ROLE_TYPE_FORMAT, format(roleType));
  }

  public String getRoleTypePluralKey(String roleType) {
    return getRoleTypeKey(roleType) + ".plural";
  }

  public String getRoleTypeSingularWithCountKey(String roleType) {
    return getRoleTypeKey(roleType) + ".singularWithCount";
  }

  public String getRoleTypePluralWithCountKey(String roleType) {
    return getRoleTypeKey(roleType) + ".pluralWithCount";
  }


  // metrics keys
  public String getMetricEntityAttributeDisplayNameKey(String attributeName) {
    return String.format("common.entity.timeseriesattribute.%s.name", attributeName);
  }

  public String getMetricEntityAttributeDescriptionKey(String attributeName) {
    return String.format("common.entity.timeseriesattribute.%s.description", attributeName);
  }

  /**
   * Entity type names are lower-cased here, while attribute names in the methods above are
   * inserted as given.
   */
  public String getMetricEntityTypeDisplayNameKey(String name) {
    return String.format("common.entity.timeseriesentitytype.%s.name", name.toLowerCase());
  }

  public String getMetricEntityTypeDisplayNamePluralKey(String name) {
    return String.format("common.entity.timeseriesentitytype.%s.name.plural", name.toLowerCase());
  }


  public String getMetricEntityTypeDescriptionKey(String attributeName) {
    return String.format("common.entity.timeseriesentitytype.%s.description", attributeName.toLowerCase());
  }

  /**
   * Metric title and description keys come from MetricInfo, not from the formats in this class.
   */
  public String getMetricDisplayNameKey(String metricName) {
    return MetricInfo.getMetricTitleKey(metricName);
  }

  public String getMetricDescriptionKey(String metricName) {
    return MetricInfo.getMetricDescriptionKey(metricName);
  }

}
