/*
 * JSON endpoints behind the heatmap fragment: data requests return the points at a timestamp for a
 * service, role or host, and descriptor requests return the chart's single descriptor for the same
 * three kinds. Each handler opens a read-only transaction that is rolled back, validates its path
 * id, wraps the result in a HeatmapEntity, sets a JSON content type and delegates to a private
 * helper. It closes the entity manager in finally. Descriptors are looked up by entity version,
 * test name and chart id, and every path requires exactly one. Service and role data cover the
 * roles of the descriptor's subject type, while host data covers all hosts sorted by rack.
 */
package com.wellerix.server.web.common.charts.include.heatmap;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.charts.include.HeatmapPoint;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.joda.time.Instant;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/*")
public class HeatmapDataController extends BaseCmonController {

  /**
   * Paired with the fragment's "data" and "descriptor" URLs; for example, host 3 maps to
   * hardware/hosts/3/heatmap/data.
   */
  private static final String DATA_SUFFIX = "heatmap/data";
  private static final String DESCRIPTOR_SUFFIX = "heatmap/descriptor";

  @RequestMapping("services/{serviceId}/" + DATA_SUFFIX)
  @ResponseBody
  public String serviceHeatmap(@PathVariable long serviceId,
      @RequestParam(value = "testName", required = true) String testName,
      @RequestParam(value = "timestamp", required = true) Long timestamp,
      @RequestParam(value = "chartId", required = true) String chartId,
      HttpServletResponse response) throws IOException, MgmtServiceLocatorException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      HeatmapServiceEntity entity = new HeatmapServiceEntity(validateService(cmfEM, serviceId));
      // Set before returning because the String body carries no type of its own.
      response.setContentType(MediaType.APPLICATION_JSON.toString());
      // No role is passed as the selected one for a whole service, whereas roleHeatmap passes the
      // validated role.
      return getRolesData(cmfEM, entity, null, timestamp, testName, chartId);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "services/{serviceId}/instances/{roleId}/" + DATA_SUFFIX)
  @ResponseBody
  public String roleHeatmap(
      @PathVariable long serviceId,
      @PathVariable long roleId,
      @RequestParam(value = "testName", required = true) String testName,
      @RequestParam(value = "timestamp", required = true) Long timestamp,
      @RequestParam(value = "chartId", required = true) String chartId,
      HttpServletResponse response) throws IOException, MgmtServiceLocatorException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      HeatmapRoleEntity entity = new HeatmapRoleEntity(validateRole(cmfEM, roleId));
      response.setContentType(MediaType.APPLICATION_JSON.toString());
      return getRolesData(cmfEM, entity, entity.getRole(), timestamp, testName, chartId);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "hardware/hosts/{hostId}/" + DATA_SUFFIX)
  @ResponseBody
  public String hostHeatmap(
      @PathVariable long hostId,
      @RequestParam(value = "testName", required = true) String testName,
      @RequestParam(value = "timestamp", required = true) Long timestamp,
      @RequestParam(value = "chartId", required = true) String chartId,
      HttpServletResponse response) throws IOException, MgmtServiceLocatorException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      HeatmapHostEntity entity = new HeatmapHostEntity(validateHost(cmfEM, hostId));
      response.setContentType(MediaType.APPLICATION_JSON.toString());
      // Hosts take a separate path that does not use getRoles, which is empty for hosts.
      return getHostsDataFromHeatmapEntity(cmfEM, entity, timestamp, testName, chartId);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping("services/{serviceId}/" + DESCRIPTOR_SUFFIX)
  @ResponseBody
  public String serviceHeatmapThresholds(
      @PathVariable long serviceId,
      @RequestParam(value = "testName", required = true) String testName,
      @RequestParam(value = "chartId", required = true) String chartId,
      HttpServletResponse response) throws IOException, MgmtServiceLocatorException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      HeatmapEntity entity = new HeatmapServiceEntity(validateService(cmfEM, serviceId));
      response.setContentType(MediaType.APPLICATION_JSON.toString());
      return getHeatmapDescriptorFromHeatmapEntity(cmfEM, entity, testName, chartId);
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping("hardware/hosts/{hostId}/" + DESCRIPTOR_SUFFIX)
  @ResponseBody
  public String hostHeatmapThresholds(
      @PathVariable long hostId,
      @RequestParam(value = "testName", required = true) String testName,
      @RequestParam(value = "chartId", required = true) String chartId,
      HttpServletResponse response) throws IOException, MgmtServiceLocatorException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      HeatmapEntity entity = new HeatmapHostEntity(validateHost(cmfEM, hostId));
      response.setContentType(MediaType.APPLICATION_JSON.toString());
      return getHeatmapDescriptorFromHeatmapEntity(cmfEM, entity, testName, chartId);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Only roleId is bound; the serviceId path segment has to match the pattern but is not read.
   */
  @RequestMapping("services/{serviceId}/instances/{roleId}/" + DESCRIPTOR_SUFFIX)
  @ResponseBody
  public String roleHeatmapThresholds(
      @PathVariable long roleId,
      @RequestParam(value = "testName", required = true) String testName,
      @RequestParam(value = "chartId", required = true) String chartId,
      HttpServletResponse response) throws IOException, MgmtServiceLocatorException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      HeatmapEntity entity = new HeatmapRoleEntity(validateRole(cmfEM, roleId));
      response.setContentType(MediaType.APPLICATION_JSON.toString());
      return getHeatmapDescriptorFromHeatmapEntity(cmfEM, entity, testName, chartId);
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Fails with a NullPointerException on a null list or an IllegalStateException unless exactly
   * one descriptor matches; that descriptor alone is serialized.
   */
  private String getHeatmapDescriptorFromHeatmapEntity(CmfEntityManager cmfEM,
      HeatmapEntity entity,
      String testName,
      String chartId) {
    List<HeatmapDescriptor> descriptors = HeatmapUtils.getChartDescriptors(cmfEM,
        entity.getVersion(),
        testName,
        chartId);
    Preconditions.checkNotNull(descriptors);
    Preconditions.checkState(descriptors.size() == 1);
    return JsonUtil.valueAsString(descriptors.get(0));
  }

  /**
   * Generates a JSON string with the chart data points at the given timestamp.
   */
  private String getRolesData(CmfEntityManager cmfEM,
      HeatmapEntity entity,
      DbRole selectedRole,
      long timestamp,
      String testName,
      String chartId) throws IOException, MgmtServiceLocatorException {
    // An empty result becomes an IOException naming the test and chart. A list with more than one
    // entry passes this check and is rejected later by checkState in the overload below.
    List<HeatmapDescriptor> descriptors = HeatmapUtils.getChartDescriptors(cmfEM,
        entity.getVersion(),
        testName,
        chartId);
    if (descriptors.size() == 0) {
      throw new IOException("Invalid test name " + testName + " or chart ID " + chartId);
    }
    // The first descriptor's subject type picks which of the entity's roles are charted.
    String roleType = descriptors.get(0).getSubjectType();
    Instant instant = new Instant(timestamp);
    return getRolesData(descriptors, entity.getRoles(roleType), selectedRole, instant);
  }

  private String getHostsDataFromHeatmapEntity(CmfEntityManager cmfEM,
      HeatmapHostEntity entity,
      long timestamp,
      String testName,
      String chartId) throws IOException, MgmtServiceLocatorException {
    // There is no empty check here, so zero descriptors reach getHostsData and fail its checkState
    // with IllegalStateException rather than IOException.
    Instant instant = new Instant(timestamp);
    List<HeatmapDescriptor> descriptors = HeatmapUtils.getChartDescriptors(cmfEM,
        entity.getVersion(),
        testName,
        chartId);
    // Every host is loaded and sorted by rack, whatever host was requested; that host is passed
    // separately as the selected one.
    List<DbHost> hosts = Humanize.sortHostsByRack(cmfEM.findAllHosts());
    return getHostsData(descriptors, hosts, entity.getHost(), instant);
  }

  /**
   * Validates its inputs and then fetches points through the management service locator. With no
   * roles it skips that lookup and serializes an empty list.
   */
  private String getRolesData(List<HeatmapDescriptor> descriptors,
      List<DbRole> roles, DbRole selectedRole, Instant instant)
      throws IOException, MgmtServiceLocatorException {
    Preconditions.checkNotNull(descriptors);
    Preconditions.checkState(descriptors.size() == 1);
    Preconditions.checkNotNull(roles);
    Preconditions.checkNotNull(instant);
    List<HeatmapPoint> points = Collections.emptyList();
    if (roles.size() != 0) {
      points = HeatmapUtils.getRolesHeatmapData(getMgmtServiceLocator(),
          descriptors,
          roles,
          selectedRole,
          instant);
    }
    return JsonUtil.valueAsString(points);
  }

  /**
   * Host counterpart of getRolesData, with the same preconditions; with no hosts it serializes an
   * empty list without querying the management service.
   */
  private String getHostsData(List<HeatmapDescriptor> descriptors, List<DbHost> hosts,
      DbHost selectedHost, Instant instant) throws IOException, MgmtServiceLocatorException {
    Preconditions.checkNotNull(descriptors);
    Preconditions.checkState(descriptors.size() == 1);
    Preconditions.checkNotNull(hosts);
    Preconditions.checkNotNull(instant);
    List<HeatmapPoint> points = Collections.emptyList();
    if (hosts.size() != 0) {
      points = HeatmapUtils.getHostsHeatmapData(getMgmtServiceLocator(),
          descriptors,
          hosts,
          selectedHost,
          instant);
    }
    return JsonUtil.valueAsString(points);
  }

}
