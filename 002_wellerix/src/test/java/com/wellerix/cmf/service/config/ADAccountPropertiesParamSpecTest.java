/*
 * Tests ADAccountPropertiesParamSpec validation for combinations of object-class lists and account
 * expiry values. Each helper builds a spec whose default value is derived from the same inputs. It
 * then asks ParamSpecTestUtils to assert that the matching ADAccountProperties value is valid or
 * invalid.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.security.ADAccountProperties;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ADAccountPropertiesParamSpecTest {

  /**
   * Static, so one registry is built for the class and shared by every check.
   */
  private static final ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

  private void testValidHelper(List<String> objClasses, long accountExpires) {
    ADAccountPropertiesParamSpec p =
        ADAccountPropertiesParamSpec.builder().displayNameKey("display name")
            .templateName("template name").descriptionKey("description")
            .defaultValue(
                ADAccountProperties.getValue(objClasses, accountExpires))
            .build();

    ADAccountProperties d =
        new ADAccountProperties(objClasses, accountExpires);
    ParamSpecTestUtils.assertValid(SHR, p, d);
  }

  /**
   * Builds the spec exactly as testValidHelper does; only the final assertion differs.
   */
  private void testInvalidHelper(List<String> objClasses,
      long accountExpires) {
    ADAccountPropertiesParamSpec p =
        ADAccountPropertiesParamSpec.builder().displayNameKey("display name")
            .templateName("template name").descriptionKey("description")
            .defaultValue(
                ADAccountProperties.getValue(objClasses, accountExpires))
            .build();

    ADAccountProperties d =
        new ADAccountProperties(objClasses, accountExpires);
    ParamSpecTestUtils.assertInvalid(SHR, p, d);
  }

  @Test
  public void testValid() {
    List<String> nonPersonObjClass = new ArrayList<String>();
    nonPersonObjClass.add("top");
    nonPersonObjClass.add("applicationEntity");
    nonPersonObjClass.add("appAUsers");
    // For the non-person object classes, expiry 0 and a positive value pass, while a negative
    // value fails.
    testValidHelper(nonPersonObjClass, 0);
    testValidHelper(nonPersonObjClass, 456565454);
    testInvalidHelper(nonPersonObjClass, -3);

    List<String> personObjClass = new ArrayList<String>();
    personObjClass.add("top");
    personObjClass.add("person");
    personObjClass.add("organizationalPerson");
    personObjClass.add("user");

    // The person object classes pass at expiry 0 and fail at -3.
    testValidHelper(personObjClass, 0);
    testInvalidHelper(personObjClass, -3);

    List<String> badObjClass1 = new ArrayList<String>();
    badObjClass1.add("head");
    badObjClass1.add("applicationEntity");
    badObjClass1.add("appUser");

    // A list that differs from the accepted ones (head first, appUser last) is rejected even with
    // expiry 0.
    testInvalidHelper(badObjClass1, 0);
  }
}
