/*
 * Checks ViewPlot equality, hashing and copying, and Position equality, using two ViewPlots built
 * before each test from p1 and p1.copy(). The LocaleTestBase hooks run once before and once after
 * all tests in the class.
 */
package com.wellerix.server.web.cmf.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.view.ViewPlot.Position;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class ViewPlotTest {
  private ViewPlot vp1;
  private ViewPlot vp2;
  private Plot p1;

  @BeforeClass
  public static void beforeClass() {
    LocaleTestBase.beforeClass();
  }

  @AfterClass
  public static void afterClass() {
    LocaleTestBase.afterClass();
  }

  @Before
  public void setup() {
    p1 = new Plot();
    p1.setTsquery("Some Query");
    p1.setYmin(100.0);
    p1.setYmax(200.0);

    vp1 = ViewPlot.create(p1);
    // testEqualness expects a facet set through vp1's plot to change only vp1's hash, so the two
    // ViewPlots are built from separate Plot objects here.
    vp2 = ViewPlot.create(p1.copy());
  }

  @Test
  public void testEqualness() {
    assertEquals(vp1, vp2);
    assertEquals(vp1.hashCode(), vp2.hashCode());

    vp1.setPosition(Position.create(1, 2));
    assertNotEquals(vp1.hashCode(), vp2.hashCode());
    vp2.setPosition(Position.create(1, 2));
    assertEquals(vp1.hashCode(), vp2.hashCode());

    vp1.getPlot().setFacetting("some facet");
    assertNotEquals(vp1.hashCode(), vp2.hashCode());
  }

  @Test
  public void testCopy() {
    assertEquals(vp1, vp1.copy());
    assertEquals(vp1.hashCode(), vp1.copy().hashCode());
  }

  @Test
  public void testPositionEqualness() {
    Position pos1 = Position.create(1, 2);
    Position pos2 = Position.create(1, 2);
    assertEquals(pos1, pos2);

    // The column is restored before the row changes, so each inequality isolates one coordinate;
    // setting pos1's row to 4 then makes both equal at row 4, column 2.
    pos2.setColumn(3);
    assertNotEquals(pos1, pos2);
    pos2.setColumn(2);

    pos2.setRow(4);
    assertNotEquals(pos1, pos2);

    pos1.setRow(4);
    assertEquals(pos1, pos2);
  }
}
