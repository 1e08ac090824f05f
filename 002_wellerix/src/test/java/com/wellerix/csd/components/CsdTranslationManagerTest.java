/*
 * Checks that the translation manager turns the echo test bundle into exactly one locale's
 * Properties table, and that this table holds the expected display text for the service, its
 * roles, role links, metric entity attributes and types, and metrics. Expected keys come from a
 * CsdTranslationKeys built on the bundle's own service type. Each lookup goes through the nested
 * Checker, which first asserts that the key exists and then, when a value is given, compares the
 * stored text.
 */
package com.wellerix.csd.components;

import static com.wellerix.enterprise.SupportedLocale.ENGLISH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.spy;

import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.csd.CsdTranslationKeys;
import com.wellerix.enterprise.SupportedLocale;
import com.google.common.collect.Iterables;

import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class CsdTranslationManagerTest {
  private CsdBundle echoBundle;
  private CsdTranslationManager manager;
  private CsdTranslationKeys keys;

  @Before
  public void setup() {
    // The bundle is wrapped in a Mockito spy, so its real methods still run while staying open to
    // stubbing or verification.
    this.echoBundle = spy(CsdTestUtils.getEchoServiceBundle());
    manager = new CsdTranslationManager();
    // Keys are built from the bundle's service type, so the expected key names follow whatever
    // service type the echo test bundle declares.
    keys = new CsdTranslationKeys(echoBundle.getServiceType());
  }

  @Test
  public void testGetTranslations() {
    Map<SupportedLocale, Properties> translations = manager.getTranslations(echoBundle);

    // Only the ENGLISH locale should have been returned
    assertEquals(ENGLISH, Iterables.getOnlyElement(translations.keySet()));

    // Descriptor parameter translations should be contained in the Properties object
    Properties props = Iterables.getOnlyElement(translations.values());
    // The Properties table is taken the same way, which relies on the one-entry map checked above.
    Checker c = new Checker(props);

    // Main CSD service descriptor attributes
    c.check(keys.getServiceTypeKey(), "ECHO Server");
    c.check(keys.getServiceTypePluralKey(), "ECHO Servers");
    // Only presence is asserted for the description key; its text is not compared.
    c.check(keys.getServiceDescKey());

    // Service role names
    c.check(keys.getRoleTypeKey("ECHO_WEBSERVER"), "Web Server");
    // The {0} placeholder is compared as raw text, because getProperty returns the stored string
    // without formatting it.
    c.check(keys.getRoleTypeSingularWithCountKey("ECHO_WEBSERVER"), "{0} Web Server");
    c.check(keys.getRoleTypePluralWithCountKey("ECHO_WEBSERVER"), "{0} Web Servers");

    c.check(keys.getRoleTypeKey("ECHO_MASTER_SERVER"), "Master Server");
    c.check(keys.getRoleTypeSingularWithCountKey("ECHO_MASTER_SERVER"), "{0} Master Server");
    c.check(keys.getRoleTypePluralWithCountKey("ECHO_MASTER_SERVER"), "{0} Master Servers");

    // HTML Links
    c.check(keys.getRoleLinkKey("ECHO_MASTER_SERVER", "status"), "Master WebUI");
    c.check(keys.getRoleLinkKey("ECHO_MASTER_SERVER", "master_web_ui2"), "Master WebUI2");
    c.check(keys.getRoleLinkKey("ECHO_MASTER_SERVER", "master_web_ui2"), "Master WebUI2");

    // Metric entity attributes
    c.check(keys.getMetricEntityAttributeDisplayNameKey("echoServiceAttributeOne"),
        "Echo Service Attribute One");
    c.check(keys.getMetricEntityAttributeDisplayNameKey("echoServiceAttributeTwo"),
        "Echo Service Attribute Two");
    c.check(keys.getMetricEntityAttributeDescriptionKey("echoServiceAttributeOne"),
        "The Echo Service's First Entity Attribute");
    c.check(keys.getMetricEntityAttributeDescriptionKey("echoServiceAttributeTwo"),
        "The Echo Service's Second Entity Attribute");

    // Metric entity types
    c.check(keys.getMetricEntityTypeDisplayNameKey("ECHO_ENTITY_TYPE_ONE"),
        "Echo Service Entity Type One");
    c.check(keys.getMetricEntityTypeDisplayNameKey("ECHO_ENTITY_TYPE_TWO"),
        "Echo Service Entity Type Two");
    c.check(keys.getMetricEntityTypeDisplayNamePluralKey("ECHO_ENTITY_TYPE_ONE"),
        "Echo Service Entity Type Ones");
    c.check(keys.getMetricEntityTypeDisplayNamePluralKey("ECHO_ENTITY_TYPE_TWO"),
        "Echo Service Entity Type Twos");
    c.check(keys.getMetricEntityTypeDescriptionKey("ECHO_ENTITY_TYPE_ONE"),
        "The Echo Service's First Entity Type");
    c.check(keys.getMetricEntityTypeDescriptionKey("ECHO_ENTITY_TYPE_TWO"),
        "The Echo Service's Second Entity Type");

    // Metric displays
    c.check(keys.getMetricDisplayNameKey("echo_common_metric"),
        "Echo Service Common Metric");
    c.check(keys.getMetricDescriptionKey("echo_common_metric"),
        "This is the Echo Service's common metric.");

    // Metrics corresponding to the Echo service
    c.check(keys.getMetricDisplayNameKey("echo_service_metric_one"), "Echo Service Metric One");
    c.check(keys.getMetricDescriptionKey("echo_service_metric_one"),
        "This is the Echo Service's first metric.");

    // Metrics corresponding to custom entity types in the echo service
    c.check(keys.getMetricDisplayNameKey("echo_entity_type_one_metric_one"),
        "Echo Service Entity Type One Metric One");
    c.check(keys.getMetricDescriptionKey("echo_entity_type_one_metric_one"),
        "This is the Echo Service's Entity Type One's first metric.");

    // Metrics corresponding to roles in the echo service
    c.check(keys.getMetricDisplayNameKey("echo_web_server_metric_one"),
        "Echo Web Server Metric One");
    c.check(keys.getMetricDescriptionKey("echo_web_server_metric_one"),
        "This is the Echo Service's Web Server's first metric.");
  }

  /**
   * Wraps one Properties table so that each assertion names just the key and, optionally, the
   * expected text.
   */
  private static class Checker {
    private Properties props;

    private Checker(Properties props) {
      this.props = props;
    }

    /**
     * Checking presence first makes a missing key fail on containsKey, instead of showing up as a
     * mismatch against a null from getProperty.
     */
    private void check(String key, String value) {
      check(key);
      assertEquals(value, props.getProperty(key));
    }

    private void check(String key) {
      // containsKey looks only at the table's own entries, not at any defaults table given to the
      // Properties constructor, whereas getProperty falls back to those defaults.
      assertTrue(props.containsKey(key));
    }
  }
}
