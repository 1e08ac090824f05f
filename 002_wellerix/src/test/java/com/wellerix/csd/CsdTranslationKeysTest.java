/*
 * Checks that CsdTranslationKeys produces the same service-type and role-type keys that Humanize
 * derives for a custom service type, in both singular and plural forms. It also checks role values
 * against Humanize's with-count output for counts 1 and 2. The translator is initialized before
 * each test.
 */
package com.wellerix.csd;

import static org.junit.Assert.assertEquals;

import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import org.junit.Before;
import org.junit.Test;

public class CsdTranslationKeysTest {
  private String serviceType = "csd_myService";
  private CsdTranslationKeys keys = new CsdTranslationKeys(serviceType);

  @Before
  public void setup() {
    // Runs before every test so the Humanize calls used as expected values have a translator to
    // work with.
    I18n.initializeTranslator();
  }

  @Test
  public void testGetServiceTypeKeySameAsHumanize() {
    // Each expected value is computed by Humanize at run time, so these cases only require the two
    // classes to agree, not any fixed key text.
    assertEquals(Humanize.processServiceType(serviceType).key, keys.getServiceTypeKey());
  }

  @Test
  public void testGetServiceTypePluralKeySameAsHumanize() {
    assertEquals(Humanize.processServiceTypePlural(serviceType).key, keys.getServiceTypePluralKey());
  }

  @Test
  public void testGetsRoleTypeKeySameAsHumanize() {
    assertEquals(Humanize.processRoleType("theRole").key, keys.getRoleTypeKey("theRole"));
  }

  @Test
  public void testGetsRoleTypePluralKeySameAsHumanize() {
    assertEquals(Humanize.processRoleTypePlural("theRole").key, keys.getRoleTypePluralKey("theRole"));
  }


  @Test
  public void testSingularWithCountRoleType() {
    // A count of 1 stands for the singular form and the count of 2 below for the plural form.
    assertEquals(Humanize.humanizeRoleTypeWithCount("theRole", 1), keys.getRoleTypeSingularWithCountKey("theRole"));
  }

  @Test
  public void testPluralWithCountRoleType() {
    assertEquals(Humanize.humanizeRoleTypeWithCount("theRole", 2), keys.getRoleTypePluralWithCountKey("theRole"));
  }

  @Test
  public void testGetRoleLinkKey() {
    // Worked example: service type "csd_myService" becomes "csd_myservice" and role "myRole"
    // becomes "myrole", while the link name "theWebLink" keeps its case, all joined with dots
    // after "label".
    assertEquals("label.csd_myservice.myrole.theWebLink", keys.getRoleLinkKey("myRole", "theWebLink"));
  }
}
