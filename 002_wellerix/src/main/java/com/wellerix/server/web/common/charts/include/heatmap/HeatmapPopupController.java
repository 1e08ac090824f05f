/*
 * Serves the heatmap popup for a service, a role or a host. Each endpoint opens a read-only
 * transaction that is rolled back on close, validates the id in its path and wraps the loaded
 * object in the matching HeatmapEntity. It then hands that entity to getHeatmapPopupInternal,
 * which turns the timestamp into an Instant, loads the chart descriptors and returns a view around
 * a HeatmapPopup renderer.
 */
package com.wellerix.server.web.common.charts.include.heatmap;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.kaiser.HealthTestVisualizerFactory;

import java.io.IOException;
import java.util.List;

import org.joda.time.Instant;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/*")
public class HeatmapPopupController extends WebController {

  @RequestMapping("services/{serviceId}/heatmap/popup")
  public ModelAndView serviceHeatmapPopup(
      @PathVariable long serviceId,
      @RequestParam(value = "testName", required = true) String testName,
      @RequestParam(value = "timestamp", required = true) long timestamp,
      @RequestParam(value = "currentMode", required = true) boolean currentMode)
      throws IOException {

    // Each handler creates its own entity manager and closes it in finally, so no transaction
    // outlives the request method.
    final CmfEntityManager cmfEM = createCmfEntityManager();

    // Returning inside the try still runs the finally block, so the manager is closed both on
    // success and on any exception.
    try {
      cmfEM.beginForRollbackAndReadonly();

      HeatmapEntity entity = new HeatmapServiceEntity(validateService(cmfEM, serviceId));

      return getHeatmapPopupInternal(cmfEM, entity, testName, timestamp, currentMode);

    } finally {
      cmfEM.close(); // rolls back
    }
  }

  @RequestMapping("services/{serviceId}/instances/{roleId}/heatmap/popup")
  public ModelAndView roleHeatmapPopup(
      @PathVariable long serviceId,
      @PathVariable long roleId,
      @RequestParam(value = "testName", required = false) String testName,
      @RequestParam(value = "timestamp", required = true) long timestamp,
      @RequestParam(value = "currentMode", required = true) boolean currentMode)
      throws IOException {

    final CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();

      HeatmapEntity entity = new HeatmapRoleEntity(validateRole(cmfEM, roleId));

      return getHeatmapPopupInternal(cmfEM, entity, testName, timestamp, currentMode);

    } finally {
      cmfEM.close(); // rolls back
    }
  }

  @RequestMapping("hardware/hosts/{hostId}/heatmap/popup")
  public ModelAndView hostHeatmapPopup(
      @PathVariable long hostId,
      @RequestParam(value = "testName", required = false) String testName,
      @RequestParam(value = "timestamp", required = true) long timestamp,
      @RequestParam(value = "currentMode", required = true) boolean currentMode)
      throws IOException {

    final CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();

      HeatmapEntity entity = new HeatmapHostEntity(validateHost(cmfEM, hostId));

      return getHeatmapPopupInternal(cmfEM, entity, testName, timestamp, currentMode);

    } finally {
      cmfEM.close(); // rolls back
    }
  }

  /**
   * Shared by all three endpoints. The timestamp is in epoch milliseconds, so 0 becomes
   * 1970-01-01T00:00:00Z; descriptors are chosen by test name and by the entity's major service
   * version.
   */
  private ModelAndView getHeatmapPopupInternal(CmfEntityManager cmfEM,
      HeatmapEntity entity, String testName, long timestamp, boolean currentMode) {

    Instant instant = new Instant(timestamp);

    List<HeatmapDescriptor> descriptors =
        HealthTestVisualizerFactory.getHeatmapChartDescriptors(cmfEM, testName,
            entity.getVersion());

    // A fresh proxy is created for each request, since the proxy keeps per-render state in its
    // ImplData.
    HeatmapPopup page = new HeatmapPopup();

    // Only a renderer is returned here; the popup is written when the view renders it, not within
    // this method.
    return JamonModelAndView.of(
        page.makeRenderer(entity, testName, descriptors, instant, currentMode));
  }

}
