/*
 * Checks that Plot resolves its title, serializes to the exact JSON stored in plot-fixture.json,
 * reads that JSON back, and keeps equals and hashCode consistent across JSON round trips, copy()
 * and list-valued fields. Each test gets a new instance from JUnit, so the constructor reads the
 * fixture again for every test. The locale set up before the class lets resource ids resolve to
 * the English strings the assertions expect.
 */
package com.wellerix.server.web.cmf.charts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.LocaleTestBase;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PlotTest {
    private final String PLOT_JSON;

    public PlotTest() {
        // The fixture must sit beside this class on the classpath; getResource returns null when
        // it is missing, and getFile then fails in the constructor.
        URL url = getClass().getResource("plot-fixture.json");
        File fixture = new File(url.getFile());
        String json = "initialization failed";
        try {
            json = 
            CharStreams.toString(new InputStreamReader(new FileInputStream(fixture)));
        } catch (Exception e) {
          // Leave the placeholder text so the JSON assertions fail.
        }
        PLOT_JSON = json;
    }

    @BeforeClass
    public static void beforeClass() {
        // Sets up the locale that the message lookups below depend on, e.g. message.plotTest
        // resolving to "Plot Test".
        LocaleTestBase.beforeClass();
    }

    @AfterClass
    public static void afterClass() {
        LocaleTestBase.afterClass();
    }

    @Test
    public void testTitlePrecedence() {
        Plot p = new Plot();
        p.setTitleResourceId("message.plotTest");
        assertEquals("Plot Test", p.getTitle());
        // With the resource id cleared, the explicitly set title is what getTitle returns.
        p.setTitleResourceId(null);
        p.setTitle("User Defined Title");
        assertEquals("User Defined Title", p.getTitle());
    }

    @Test
    public void testToJSON() {
        Plot p = new Plot();
        p.setChartType(Plot.ChartType.STACKAREA);
        p.setFacetting("__single_plot__");
        p.setPowerScaleExponent(2.0);
        p.setScale(Plot.Scale.LINEAR);
        p.setTitle("Plot Title");
        p.setDescription("Plot Description");
        p.setTsquery("ts(THE BEST QUERY EVER!)");
        p.setWidth(200);
        p.setHeight(100);
        p.setExpandRange(false);
        p.setDesiredRollup(LDBTimeSeriesRollup.DAILY);
        p.setMustUseDesiredRollup(false);
        p.setInterpolation(Plot.Interpolation.STEP);
        p.setErrorStyle(Plot.ErrorStyle.DASHED);

        // The pretty-printed output must match the fixture text exactly, including field order and
        // whitespace, so any new or renamed property needs the fixture updated.
        assertEquals(PLOT_JSON, JsonUtil.valueAsString(p, true));

        // We can also do the round trip
        Plot plotJson = JsonUtil.valueFromString(Plot.class, PLOT_JSON);
        // Comparing hash codes as well as equals makes sure both methods cover the same fields
        // after deserialization.
        assertEquals(p.hashCode(), plotJson.hashCode());
        assertEquals(p, plotJson);
    }

    @Test
    public void testFromJSON() {
        Plot p = JsonUtil.valueFromString(Plot.class, PLOT_JSON);

        assertEquals(Plot.ChartType.STACKAREA, p.getChartType());
        assertEquals("__single_plot__", p.getFacetting());
        assertEquals("Plot Title", p.getTitle());
        assertEquals("ts(THE BEST QUERY EVER!)", p.getTsquery());
        assertEquals(200, p.getWidth().intValue());
        assertEquals(100, p.getHeight().intValue());
    }

    @Test
    public void testEmptyPlot() {
        Plot p1 = new Plot();
        p1.setTsquery("Some Query");
        // Only the query is set, so this checks that a plot with every other property unset still
        // round-trips.
        Plot p2 = JsonUtil.valueFromString(Plot.class, JsonUtil.valueAsString(p1));
        assertEquals(p2.getTsquery(), p1.getTsquery());
    }

    @Test
    public void testPlotWithDimensions() {
        Plot p1 = new Plot();
        p1.setTsquery("Some Query");
        p1.setWidth(100);
        p1.setHeight(200);

        // Round trip and verify width/height
        Plot p2 = JsonUtil.valueFromString(Plot.class, JsonUtil.valueAsString(p1));
        assertEquals(p2.getWidth(), p1.getWidth());
        assertEquals(p2.getHeight(), p1.getHeight());

        // copy() must keep width and height just as the JSON round trip does.
        Plot p3 = p1.copy();
        assertEquals(p3.getWidth(), p1.getWidth());
        assertEquals(p3.getHeight(), p1.getHeight());
    }

    @Test
    public void testPlotWithYRange() {
        Plot p1 = new Plot();
        p1.setTsquery("Some Query");
        p1.setYmin(100.0);
        p1.setYmax(200.0);

        // Round trip and verify ymin/ymax
        Plot p2 = JsonUtil.valueFromString(Plot.class, JsonUtil.valueAsString(p1));
        assertEquals(p2.getYmin(), p1.getYmin());
        assertEquals(p2.getYmax(), p1.getYmax());

        Plot p3 = p1.copy();
        assertEquals(p3.getYmin(), p1.getYmin());
        assertEquals(p3.getYmax(), p1.getYmax());
    }

    @Test
    public void testEquals() {
        Plot p1 = JsonUtil.valueFromString(Plot.class, PLOT_JSON);
        Plot p2 = JsonUtil.valueFromString(Plot.class, PLOT_JSON);

        Set<Plot> plots = Sets.newHashSet();

        plots.add(p1);
        plots.add(p2);

        // Two plots parsed from the same JSON must be equal and share a hash code, so the set
        // keeps only one.
        assertEquals(1, plots.size());
    }

    @Test
    public void testNotEquals() {
        Plot p1 = JsonUtil.valueFromString(Plot.class, PLOT_JSON);
        Plot p2 = JsonUtil.valueFromString(Plot.class, PLOT_JSON);

        p2.setTsquery("Some other query");
        Set<Plot> plots = Sets.newHashSet();

        plots.add(p1);
        plots.add(p2);

        // Changing only the query must make the plots unequal, so the set keeps both.
        assertEquals(2, plots.size());
    }

    @Test
    public void testListHandling() {
        Plot p1 = JsonUtil.valueFromString(Plot.class, PLOT_JSON);
        Plot p2 = JsonUtil.valueFromString(Plot.class, PLOT_JSON);

        assertEquals(p1, p2);
        assertEquals(p1.hashCode(), p2.hashCode());

        // Separate list instances with the same contents must still compare equal, so list fields
        // are compared by content.
        p1.setHistogramCutPoints(Lists.newArrayList(5D, 10D));
        p2.setHistogramCutPoints(Lists.newArrayList(5D, 10D));

        assertEquals(p1, p2);
        assertEquals(p1.hashCode(), p2.hashCode());

        p2.setHistogramCutPoints(Lists.newArrayList(5D));

        assertFalse(p1.equals(p2));
        // The test requires these two cut-point lists to also give different hash codes.
        assertFalse(p1.hashCode() == p2.hashCode());
    }

    @Test
    public void testJsonEqualsAndHashCode() {
        // Sets a wide range of properties, including a nested metric detail and list fields, so
        // one round trip exercises equals and hashCode over many fields at once.
        Plot p1 = new Plot();
        p1.setChartType(Plot.ChartType.HISTOGRAM);
        p1.setDescription("test plot");
        p1.setExpandRange(true);
        p1.setFacetting("facet");
        p1.setHeight(42);
        p1.setHideIfNoSeries(false);
        p1.setHistogramCutPoints(ImmutableList.of(3.14, 1.34, 4.13));
        
        Plot.MetricDetail mDetail = new Plot.MetricDetail();
        mDetail.setMetricName("fd_open");
        mDetail.setColors(ImmutableList.of("black", "grey", "indigo"));
        mDetail.setChartType(Plot.ChartType.LINE);
        p1.setMetricDetails(ImmutableList.of(mDetail));
        
        p1.setOverrideForUnitTestValidation(MonitoringTypes.FLUME_CHANNEL_ENTITY_TYPE);
        p1.setPowerScaleExponent(1.68);
        p1.setScale(Plot.Scale.POWER);
        p1.setSections(ImmutableList.of("PROCESS", "DEFAULT", "MISC"));
        p1.setTableLayout(Plot.TableLayout.METRIC_ENTITY);
        p1.setTitle("test plot title");
        p1.setTsquery("select fd_open where foo=bar");
        p1.setUnitOverride("second over seconds");
        p1.setWidth(43);
        p1.setYmax(101.0);
        p1.setYmin(37.1);
        
        verifyEqualsHashCode(p1);
        
        // Each following step swaps a literal text for resource-based values and checks the round
        // trip again, covering description resource ids, title arguments and title resource ids.
        p1.setDescription(null);
        p1.setDescriptionResourceId("some_resource_key");
        
        verifyEqualsHashCode(p1);
        
        p1.setTitle(null);
        p1.setTitleResourceArgs(ImmutableList.of("arg1", "arg2"));
        
        verifyEqualsHashCode(p1);
        
        p1.setTitleResourceId("another_resource_key_for_title");
        
        verifyEqualsHashCode(p1);
    }

    /**
     * Serializes with the compact form and parses back, then requires the copy to be equal to the
     * source with the same hash code.
     */
    private void verifyEqualsHashCode(Plot source) {
        String p1Json = JsonUtil.valueAsString(source);
        Plot p1FromJson = JsonUtil.valueFromString(Plot.class, p1Json);

        assertEquals(source, p1FromJson);
        assertEquals(source.hashCode(), p1FromJson.hashCode());
    }
}
