/*
 * Checks that the parcel inventory controller, initialised against the BaseTest database and
 * services, renders a status view containing the localized parcels label.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.web.common.I18n;

import org.junit.Before;
import org.junit.Test;
import org.springframework.web.servlet.ModelAndView;

public class ParcelInventoryControllerTest extends BaseTest {
  private final ParcelInventoryController ctlr = new ParcelInventoryController();

  @Before
  public void setupTest() {
    ctlr.initialize(emf, sdp, cp);
  }

  @Test
  public void testStatus() {
    // Both request arguments are passed as null.
    ModelAndView mv = ctlr.getStatus(null, null);
    assertViewContains(mv, I18n.t("label.parcels"));
  }
}
