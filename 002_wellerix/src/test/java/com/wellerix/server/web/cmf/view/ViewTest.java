/*
 * Round-trips View objects through JSON using fixture files read in the constructor. A serialized
 * View must match view-fixture.json exactly, and parsing the current, v1, unknown-field and
 * version-less fixtures must yield the expected plots, name, flags and version. Other tests cover
 * display-name precedence between a message resource id and a user-set name, and that copy() keeps
 * equality and hash. The LocaleTestBase hooks run once around all tests.
 */
package com.wellerix.server.web.cmf.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.LocaleTestBase;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.charts.PlotTest;
import com.wellerix.server.web.cmf.view.ViewPlot.Position;
import com.google.common.collect.ImmutableList;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ViewTest {
  private final String PLOT_JSON;
  private final String VIEW_JSON;
  private final String VIEW_JSON_V1;
  private final String VIEW_WITH_UNKNOWN_FIELDS;
  private final String VIEW_WITHOUT_VERSION_JSON;

  public ViewTest() {
    URL url = getClass().getResource("view-fixture.json");
    File fixture = new File(url.getFile());
    url = getClass().getResource("view-fixture-v1.json");
    File fixtureV1 = new File(url.getFile());
    // A failed read is swallowed and leaves this placeholder as the field's value, so an
    // unreadable fixture surfaces as a failed assertion in the test that uses it.
    String json = "initialization failed";
    String jsonV1 = "initialization failed";
    // Both files are read in one try block; if the first read throws, the second is skipped and
    // both fields keep the placeholder.
    try {
      json  = CharStreams.toString(new InputStreamReader(new FileInputStream(fixture)));
      jsonV1 = CharStreams.toString(new InputStreamReader(new FileInputStream(fixtureV1)));
    } catch (Exception ex) {
    }
    VIEW_JSON = json;
    VIEW_JSON_V1 = jsonV1;

    url = getClass().getResource("view-with-unknown-fields-fixture.json");
    fixture = new File(url.getFile());
    json = "initialization failed";
    try {
      json  = CharStreams.toString(new InputStreamReader(new FileInputStream(fixture)));
    } catch (Exception ex) {
    }
    VIEW_WITH_UNKNOWN_FIELDS = json;

    url = getClass().getResource("view-without-version-fixture.json");
    fixture = new File(url.getFile());
    json = "initialization failed";
    try {
      json  = CharStreams.toString(new InputStreamReader(new FileInputStream(fixture)));
    } catch (Exception ex) {
    }
    VIEW_WITHOUT_VERSION_JSON = json;

    // The plot fixture is looked up relative to PlotTest, so it is resolved from that class's
    // package.
    url = PlotTest.class.getResource("plot-fixture.json");
    fixture = new File(url.getFile());
    json = "initialization failed";
    try {
      json  = CharStreams.toString(new InputStreamReader(new FileInputStream(fixture)));
    } catch (Exception ex) {
    }
    PLOT_JSON = json;
  }

  @BeforeClass
  public static void beforeClass() {
    LocaleTestBase.beforeClass();
  }

  @AfterClass
  public static void afterClass() {
    LocaleTestBase.afterClass();
  }

  @Test
  public void testNamePrecedence() {
    View v = View.create();
    v.setNameResourceId("message.viewTest");
    // With only a resource id set, getDisplayName returns the resolved message text while getName
    // stays null; with a name set and the id cleared, both return the name.
    assertEquals("View Test", v.getDisplayName());
    assertNull(v.getName());

    v.setName("User Defined Name");
    v.setNameResourceId(null);
    assertEquals("User Defined Name", v.getDisplayName());
    assertEquals("User Defined Name", v.getName());
  }

  @Test
  public void testToJSON() {
    Plot p = JsonUtil.valueFromString(Plot.class, PLOT_JSON);

    View v = View.create();
    ViewPlot vp1 = new ViewPlot();
    vp1.setPlot(p);
    Position pos = new Position();
    pos.setRow(1);
    pos.setColumn(2);
    vp1.setPosition(pos);

    v.setViewPlots(ImmutableList.of(vp1, ViewPlot.create(p)));
    v.setName("View Name");

    // The output, written with the true flag, must equal the fixture text exactly, so whitespace
    // and field order in view-fixture.json must match what JsonUtil writes.
    assertEquals(VIEW_JSON, JsonUtil.valueAsString(v, true));
  }

  @Test
  public void testFromJSON() {
    View v = View.fromJson(VIEW_JSON);
    assertEquals(2, v.getViewPlots().size());
    for (ViewPlot p: v.getViewPlots()) {
      assertEquals(Plot.ChartType.STACKAREA, p.getPlot().getChartType());
      assertEquals("__single_plot__", p.getPlot().getFacetting());
      assertEquals("Plot Title", p.getPlot().getTitle());
      assertEquals("ts(THE BEST QUERY EVER!)", p.getPlot().getTsquery());
    }

    assertEquals(
        v.getViewPlots().get(0).getPosition(),
        Position.create(1, 2));
    assertEquals(
        v.getViewPlots().get(1).getPosition(),
        null);
    assertEquals("View Name", v.getName());
    // The parsed view is expected to be user-created even though testToJSON never sets that flag
    // on the View it compares against this fixture.
    assertTrue(v.isUserCreated());
  }

  @Test
  public void testFromJSONV1() {
    View v = View.fromJson(VIEW_JSON_V1);
    // The v1 fixture is expected to come back with flexible layout turned on, a flag the other
    // parsing tests do not check.
    assertEquals(true, v.isFlexibleLayout());
    assertEquals(2, v.getViewPlots().size());
    for (ViewPlot p: v.getViewPlots()) {
      assertEquals(Plot.ChartType.STACKAREA, p.getPlot().getChartType());
      assertEquals("__single_plot__", p.getPlot().getFacetting());
      assertEquals("Plot Title", p.getPlot().getTitle());
      assertEquals("ts(THE BEST QUERY EVER!)", p.getPlot().getTsquery());
    }

    assertEquals("View Name", v.getName());
    assertTrue(v.isUserCreated());
  }

  @Test
  public void testFromJSONWithUnknownFields() {
    // Fields that View does not know must not stop parsing; the plots and name are expected to
    // read back as in the other fixtures.
    View v = View.fromJson(VIEW_WITH_UNKNOWN_FIELDS);
    assertEquals(2, v.getViewPlots().size());
    for (ViewPlot p: v.getViewPlots()) {
      assertEquals(Plot.ChartType.STACKAREA, p.getPlot().getChartType());
      assertEquals("__single_plot__", p.getPlot().getFacetting());
      assertEquals("Plot Title", p.getPlot().getTitle());
      assertEquals("ts(THE BEST QUERY EVER!)", p.getPlot().getTsquery());
    }

    assertEquals("View Name", v.getName());
    assertTrue(v.isUserCreated());
  }

  @Test
  public void testEmptyView() {
    View v1  = View.create();
    v1.setName("My View Name");
    View v2 = View.fromJson(JsonUtil.valueAsString(v1));
    assertEquals(v2.getName(), v1.getName());
  }

  @Test
  public void testThatAnEmptyViewIsVersionOne() {
    View v = View.fromJson(VIEW_WITHOUT_VERSION_JSON);
    // A fixture with no version field is expected to report PLOT_AND_VIEW_VERSION_2, boxed here so
    // it compares against getVersion's Integer.
    assertEquals(new Integer(View.PLOT_AND_VIEW_VERSION_2), v.getVersion());
  }

  @Test
  public void testCopy() {
    View v = View.fromJson(VIEW_JSON);
    // The flag is set before copying so the copy's equality and hash are also checked with that
    // field changed from its parsed value.
    v.setSuppressWarnings(true);
    assertEquals(v.hashCode(), v.copy().hashCode());
    assertEquals(v, v.copy());
  }
}
