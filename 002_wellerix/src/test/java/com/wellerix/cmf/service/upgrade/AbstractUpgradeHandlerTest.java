/*
 * Checks the lengths returned by getRandomBase64String. The no-argument call and the non-positive
 * lengths −1 and 0 all yield 30 characters, while a request for 100 yields 100.
 */
package com.wellerix.cmf.service.upgrade;

import static junit.framework.TestCase.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class AbstractUpgradeHandlerTest {

  private AbstractUpgradeHandler upgradeHandler;

  @Before
  public void setUp() {
    // A Knox711 built with null serves as a concrete AbstractUpgradeHandler. Only the
    // random-string methods are called on it.
    upgradeHandler = new Knox711(null);
  }

  @Test
  public void testRandomBase64String() {

    // Min length case
    String generatedString = upgradeHandler.getRandomBase64String();
    assertEquals(30, generatedString.length());

    // Invalid length scenario
    generatedString = upgradeHandler.getRandomBase64String(-1);
    assertEquals(30, generatedString.length());

    // Invalid length scenario
    generatedString = upgradeHandler.getRandomBase64String(0);
    assertEquals(30, generatedString.length());

    // Large number case
    generatedString = upgradeHandler.getRandomBase64String(100);
    assertEquals(100, generatedString.length());
  }
}
