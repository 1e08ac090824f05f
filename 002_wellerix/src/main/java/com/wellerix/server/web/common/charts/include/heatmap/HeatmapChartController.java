/*
 * Serves the heatmap HTML fragment for a service, a role or a host. Each handler opens a read-only
 * transaction that is rolled back, resolves its path id to a database object and wraps it in the
 * matching HeatmapEntity. It then hands the request parameters to getHeatmapChartInternal. That
 * method builds a HeatmapChart renderer whose data and descriptor URLs come from the entity, so
 * the page loads its JSON separately. The entity manager is closed in a finally block on every
 * path.
 */
package com.wellerix.server.web.common.charts.include.heatmap;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.JamonModelAndView;

import java.io.IOException;

import org.joda.time.Instant;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * A Controller for the heatmap html fragment. The heatmap fragment is used to display
 * Heatmap.
 */
@Controller
@RequestMapping("/*")
public class HeatmapChartController extends BaseCmonController {

  /**
   * Appended to every mapping; for example service 7 maps to services/7/heatmap/chart.
   */
  private static final String URL_SUFFIX = "heatmap/chart";

  @RequestMapping("services/{serviceId}/" + URL_SUFFIX)
  public ModelAndView serviceHeatmap(@PathVariable long serviceId,
      @RequestParam(value = "testName", required = true) String testName,
      @RequestParam(value = "timestamp", required = true) Long timestamp,
      @RequestParam(value = "currentMode", required = true) Boolean currentMode,
      @RequestParam(value = "chartId", required = true) String chartId) throws IOException {
    // Closed in the finally block even when validateService throws for an unknown id.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      HeatmapEntity entity = new HeatmapServiceEntity(validateService(cmfEM, serviceId));
      return getHeatmapChartInternal(cmfEM, entity, testName, timestamp, currentMode, chartId);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping("services/{serviceId}/instances/{roleId}/" + URL_SUFFIX)
  public ModelAndView roleHeatmap(
      @PathVariable long serviceId,
      @PathVariable long roleId,
      @RequestParam(value = "testName", required = true) String testName,
      @RequestParam(value = "timestamp", required = true) Long timestamp,
      @RequestParam(value = "currentMode", required = true) boolean currentMode,
      @RequestParam(value = "chartId", required = true) String chartId) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Only roleId selects the role; serviceId is bound from the path but not read here.
      HeatmapEntity entity = new HeatmapRoleEntity(validateRole(cmfEM, roleId));
      return getHeatmapChartInternal(cmfEM, entity, testName, timestamp, currentMode, chartId);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping("hardware/hosts/{hostId}/" + URL_SUFFIX)
  public ModelAndView hostHeatmap(@PathVariable long hostId,
      @RequestParam(value = "testName", required = true) String testName,
      @RequestParam(value = "timestamp", required = true) Long timestamp,
      @RequestParam(value = "currentMode", required = true) boolean currentMode,
      @RequestParam(value = "chartId", required = true) String chartId) throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Host-backed entity; its getRoles returns an empty list, and its version is always -1.
      HeatmapEntity entity = new HeatmapHostEntity(validateHost(cmfEM, hostId));
      return getHeatmapChartInternal(cmfEM, entity, testName, timestamp, currentMode, chartId);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Converts the epoch-millisecond timestamp to an Instant and creates a new template proxy for
   * each request. The "data" and "descriptor" subpaths name the two request kinds whose suffixes
   * HeatmapDataController maps, and they become the fragment's dataSource and descriptorSource.
   * makeRenderer only captures the arguments; the markup is produced later, when the returned
   * renderer's renderTo is called.
   */
  private ModelAndView getHeatmapChartInternal(CmfEntityManager cmfEM, HeatmapEntity entity,
      String testName, long timestamp, boolean currentMode, String chartId) {
    Instant instant = new Instant(timestamp);
    HeatmapChart page = new HeatmapChart();
    return JamonModelAndView.of(
        page.makeRenderer(testName,
            chartId,
            entity.buildGetUrl("data", null),
            entity.buildGetUrl("descriptor", null),
            instant,
            currentMode));
  }
}
