/*
 * Builds the default English translation properties for a bundle by walking its service descriptor
 * and its monitoring-definitions descriptor, using keys that CsdTranslationKeys derives from the
 * service type. Each private helper returns a fresh Properties that the caller merges with putAll,
 * so a later value for the same key replaces an earlier one. Labels, descriptions and other values
 * must be non-null, since Properties rejects null values with NullPointerException.
 */
package com.wellerix.csd.components;

import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTranslationKeys;
import com.wellerix.csd.descriptors.MetricDescriptor;
import com.wellerix.csd.descriptors.MetricEntityAttributeDescriptor;
import com.wellerix.csd.descriptors.MetricEntityTypeDescriptor;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.RoleExternalLink;
import com.wellerix.csd.descriptors.RoleMonitoringDefinitionsDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.ServiceMonitoringDefinitionsDescriptor;
import com.wellerix.enterprise.SupportedLocale;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class CsdTranslationManager {

  /**
   * Method which creates translation strings for the specified bundle.
   * Scans the bundle for translatable labels/strings and creates a
   * properties object with the default translations for this CSD in English.
   *
   * @param bundle The bundle to inspect/process
   * @return map of locale keyed to properties for the found translatable keys
   */
  public Map<SupportedLocale, Properties> getTranslations(CsdBundle bundle) {
    // The result is immutable and always has exactly one ENGLISH entry, which
    // uninstallTranslations in the registry relies on.
    ImmutableMap.Builder<SupportedLocale, Properties> builder = ImmutableMap.builder();
    CsdTranslationKeys keys = new CsdTranslationKeys(bundle.getServiceType());
    Properties translations = new Properties();

    // TODO: support multiple languages here.
    if (bundle.containsServiceDefinition()) {
      translations.putAll(getDefaultTranslations(bundle.getServiceDescriptor(), keys));
    }

    // Always add the MDL translations, they should be available even if
    // only a MDL is there.
    if (bundle.containsServiceMonitoringDefinitions()) {
      // Merged after the service definition, so a key produced by both descriptors takes the
      // monitoring value.
      translations.putAll(getDefaultTranslations(
          bundle.getServiceMonitoringDefinitionsDescriptor(), keys));
    }

    builder.put(SupportedLocale.ENGLISH, translations);

    return builder.build();
  }

  private Properties getRoleLinkTranslations(RoleDescriptor role,
      CsdTranslationKeys keys) {
    Properties translations = new Properties();
    if (role.getExternalLink() != null) {
      // The primary link is keyed under the fixed name "status". An additional link named "status"
      // is merged after it and replaces its label.
      String key = keys.getRoleLinkKey(role.getName(), "status");
      translations.put(key, role.getExternalLink().getLabel());
    }

    if (role.getAdditionalExternalLinks() != null) {
      for (RoleExternalLink link : role.getAdditionalExternalLinks()) {
        String key = keys.getRoleLinkKey(role.getName(), link.getName());
        translations.put(key, link.getLabel());
      }
    }
    return translations;
  }

  private Properties getRoleTypeTranslations(RoleDescriptor role,
                                             CsdTranslationKeys keys) {
    Properties translations = new Properties();
    String key;

    key = keys.getRoleTypeKey(role.getName());
    translations.put(key, role.getLabel());

    key = keys.getRoleTypePluralKey(role.getName());
    translations.put(key, role.getPluralLabel());

    key = keys.getRoleTypeSingularWithCountKey(role.getName());
    // "{0}" is a placeholder for a count; for example, label "Broker" gives "{0} Broker".
    translations.put(key, "{0} " + role.getLabel());

    key = keys.getRoleTypePluralWithCountKey(role.getName());
    translations.put(key, "{0} " + role.getPluralLabel());

    translations.putAll(getRoleLinkTranslations(role, keys));

    return translations;
  }

  private Properties getDefaultTranslations(ServiceDescriptor descriptor,
                                            CsdTranslationKeys keys) {
    Properties translations = new Properties();

    translations.put(keys.getServiceTypeKey(), descriptor.getLabel());
    // The plural is formed by appending "s", so label "Kafka" gives "Kafkas".
    translations.put(keys.getServiceTypePluralKey(), descriptor.getLabel() + "s");
    translations.put(keys.getServiceDescKey(), descriptor.getDescription());

    // A null role list adds no role keys. Each role adds type, plural, count and link entries.
    if (descriptor.getRoles() != null) {
      for (RoleDescriptor role : descriptor.getRoles()) {
        translations.putAll(getRoleTypeTranslations(role, keys));
      }
    }

    return translations;
  }

  private Properties getDefaultTranslations(ServiceMonitoringDefinitionsDescriptor descriptor,
      CsdTranslationKeys keys) {
    Properties translations = new Properties();

    // Each null list in the descriptor is skipped rather than failing.
    if (descriptor.getMetricEntityAttributeDefinitions() != null) {
      for (MetricEntityAttributeDescriptor attribute : descriptor.getMetricEntityAttributeDefinitions()) {
        translations.put(keys.getMetricEntityAttributeDisplayNameKey(attribute.getName()), attribute.getLabel());
        translations.put(keys.getMetricEntityAttributeDescriptionKey(attribute.getName()), attribute.getDescription());
      }
    }

    if (descriptor.getMetricEntityTypeDefinitions() != null) {
      for (MetricEntityTypeDescriptor type : descriptor.getMetricEntityTypeDefinitions()) {
        translations.put(keys.getMetricEntityTypeDisplayNameKey(type.getName()), type.getLabel());
        translations.put(keys.getMetricEntityTypeDisplayNamePluralKey(type.getName()), type.getLabelPlural());
        translations.put(keys.getMetricEntityTypeDescriptionKey(type.getName()), type.getDescription());
        // Metric definitions nested under each entity type, each role and the top level are all
        // flattened into one set of keys, so metrics of the same name share entries.
        translations.putAll(getDefaultTranslations(type.getMetricDefinitions(), keys));
      }
    }

    if (descriptor.getRoles() != null) {
      for (RoleMonitoringDefinitionsDescriptor role : descriptor.getRoles()) {
        translations.putAll(getDefaultTranslations(role.getMetricDefinitions(), keys));
      }
    }

    translations.putAll(getDefaultTranslations(descriptor.getMetricDefinitions(), keys));
    return translations;
  }

  /**
   * A null list gives empty properties, so callers can pass nested metric lists without checking
   * them.
   */
  private Properties getDefaultTranslations(@Nullable List<MetricDescriptor> metrics,
      CsdTranslationKeys keys) {
    Properties p = new Properties();
    if (metrics == null) {
      return p;
    }

    for (MetricDescriptor metric : metrics) {
      p.put(keys.getMetricDisplayNameKey(metric.getName()), metric.getLabel());
      p.put(keys.getMetricDescriptionKey(metric.getName()), metric.getDescription());
    }
    return p;
  }

}
