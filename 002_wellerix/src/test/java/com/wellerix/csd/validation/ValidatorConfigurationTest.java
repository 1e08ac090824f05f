package com.wellerix.csd.validation;

import static org.junit.Assert.*;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.config.DefaultValidatorConfiguration;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * These tests fail whenever a built-in service type, role type or metric attribute is added or
 * removed without updating the validator's hardcoded lists.
 */
public class ValidatorConfigurationTest extends BaseTest {

  @BeforeClass
  public static void setupValidatorConfigurationTest() {
    // Called so that the monitoring types are set up before the attribute test reads them.
    MonitoringTypes.touch();
  }

  /**
   * Tests that the list of service types we have in the Validator contains exactly
   * the cluster handler service types plus:
   * - the MGMT service
   * - the AUTH service
   */
  @Test
  public void checkHardcodedServiceTypeList() {
    DefaultValidatorConfiguration defaultConfig = new DefaultValidatorConfiguration();
    // Copied into a new set so the two extra service types can be added to it.
    Set<String> allServiceTypes = Sets.newHashSet(shr.getAllClusterServiceTypes());
    allServiceTypes.add(shr.getMgmtHandler().getServiceType());
    allServiceTypes.add(shr.getAuthHandler().getServiceType());
    Set<String> hardcodedServiceTypes = defaultConfig.builtInServiceTypes();
    assertEquals(allServiceTypes, hardcodedServiceTypes);
  }

  /**
   * Tests that the list of role types we have in the Validator is equal to the
   * role types in the various handlers.
   */
  @Test
  public void checkHardcodedRoleTypeList() {
    DefaultValidatorConfiguration defaultConfig = new DefaultValidatorConfiguration();
    Set<String> allRoleTypes = shr.getAllRoleTypes();
    Set<String> hardcodedRoleTypes = defaultConfig.builtInRoleTypes();
    // The sizes and difference are printed so a mismatch shows which role types differ; only the
    // hardcoded-minus-actual side is shown.
    System.out.println("Expected size " + hardcodedRoleTypes.size());
    System.out.println("Actual size " + allRoleTypes.size());
    System.out.println(Sets.difference(hardcodedRoleTypes, allRoleTypes).toString());
    assertEquals(hardcodedRoleTypes, allRoleTypes);
  }

  /**
   * Tests that the TSDB metric entity attributes on the validator coincide with the
   * attributes known to TSDB. Hidden attributes are not available to CSDs.
   */
  @Test
  public void checkHardcodedBuiltInAttributes() {
    DefaultValidatorConfiguration defaultConfig = new DefaultValidatorConfiguration();
    List<String> hardcodedAttributes =
        Lists.newArrayList(defaultConfig.builtInMetricEntityAttributes());
    List<String> attributesAvailableToCsds = Lists.newArrayList();
    // Hidden attributes are left out because the validator must list only the attributes available
    // to CSDs.
    for (TimeSeriesAttribute attribute : TimeSeriesAttribute.getAllAttributes()) {
      if (!attribute.isHidden()) {
        attributesAvailableToCsds.add(attribute.toString());
      }
    }

    // Both lists are sorted so the comparison ignores order but still catches duplicates.
    Collections.sort(hardcodedAttributes);
    Collections.sort(attributesAvailableToCsds);

    assertEquals(attributesAvailableToCsds, hardcodedAttributes);
  }
}
