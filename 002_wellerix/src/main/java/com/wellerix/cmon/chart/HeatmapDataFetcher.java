package com.wellerix.cmon.chart;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2Response;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeries2ResponseElement;
import com.wellerix.cmon.firehose.nozzle.AvroTimeSeriesGroup;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.cmon.HeatmapDescriptor;
import com.wellerix.server.web.common.charts.include.HeatmapPoint;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to fetch time series data from Firehose and translate it into a
 * format that can be used to generate heatmaps.
 */
public class HeatmapDataFetcher {
  protected static final Logger LOG =
      LoggerFactory.getLogger(HeatmapDataFetcher.class);

  private static final ThrottlingLogger THROTTLED_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * An heatmap point wrapping a role
   */
  public static class RoleHeatmapPoint extends HeatmapPoint {
    public final DbRole role;

    public RoleHeatmapPoint(DbRole role, double data,
        Map<String, String> attributes) {
      Preconditions.checkNotNull(role);
      this.role = role;
      // The empty-string concatenation turns a null display name into the text "null" instead of
      // passing null.
      setName("" + this.role.getDisplayName());
      setId(role.getId());
      setData(data);
      setAttributes(attributes);
    }

    @Override
    public boolean isObjectSelect(Object obj) {
      return role.equals(obj);
    }

    @Override
    public String getGroup() {
      return role.getHost().getRackId();
    }
  }

  /**
   * An heatmap point wrapping a host
   */
  public static class HostHeatmapPoint extends HeatmapPoint {
    public final DbHost host;

    public HostHeatmapPoint(DbHost host, double data,
        Map<String, String> attributes) {
      this.host = host;
      setName(this.host.getDisplayName());
      setData(data);
      setId(host.getId());
      setAttributes(attributes);
    }

    @Override
    public boolean isObjectSelect(Object obj) {
      return host.equals(obj);
    }

    @Override
    public String getGroup() {
      return host.getRackId();
    }
  }

  /**
   * Fetches timeseries data. The timeseries data is then used to populate
   * points in the heatmap.
   * 
   * @param mgmtServiceLocator locator of the management services
   * @param roles roles to query data for
   * @param chartDescriptors chart descriptors to obtain metric information
   * @param instant instant for which the data should be fetched
   * @return role heatmap points, associated with a particular chart
   *         descriptor.
   */
  public static Map<HeatmapDescriptor, RoleHeatmapPoint[]> fetchForRoles(
      MgmtServiceLocator mgmtServiceLocator, List<DbRole> roles,
      List<HeatmapDescriptor> chartDescriptors, Instant instant) {
    Preconditions.checkNotNull(mgmtServiceLocator);
    Preconditions.checkNotNull(roles);
    Preconditions.checkState(roles.size() > 0);
    Preconditions.checkNotNull(chartDescriptors);
    Preconditions.checkState(chartDescriptors.size() > 0);
    Preconditions.checkNotNull(instant);

    // The group array has the same order as the role list, and each response element is read back
    // by the same index, so the response is expected to hold one element per group, in request
    // order.
    AvroTimeSeriesGroup[] groups = new AvroTimeSeriesGroup[roles.size()];
    int index = 0;
    for (DbRole role : roles) {
      AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
      group.setContext(ContextType.ROLE);
      group.setName(role.getName());

      groups[index++] = group;
    }

    AvroTimeSeries2Response response =
        getData(NozzleType.SERVICE_MONITORING,
            mgmtServiceLocator, groups, chartDescriptors, instant);

    Map<HeatmapDescriptor, RoleHeatmapPoint[]> data = Maps.newHashMap();
    for (HeatmapDescriptor d : chartDescriptors) {
      // When the fetch failed, every descriptor maps to an empty array instead of missing or null
      // entries, so callers can always look up each descriptor.
      data.put(d, new RoleHeatmapPoint[response == null ? 0 : roles.size()]);
    }
    if (response == null) {
      return data;
    }

    index = 0;
    for (DbRole role : roles) {
      AvroTimeSeries2ResponseElement e = response.getElements().get(index);
      for (HeatmapDescriptor d : chartDescriptors) {
        data.get(d)[index] =
            new RoleHeatmapPoint(role, d.getValue(e), d.getAttributes(e));
      }
      ++index;
    }
    return data;
  }

  /**
   * Fetches timeseries data. The timeseries data is then used to populate
   * points in the heatmap.
   * 
   * @param mgmtServiceLocator locator of the management services
   * @param hosts hosts to query data for
   * @param chartDescriptors chart descriptors to obtain metric information
   * @param instant instant for which the data should be fetched
   * @return host heatmap points, associated with a particular chart
   *         descriptor.
   */
  public static Map<HeatmapDescriptor, HostHeatmapPoint[]> fetchForHosts(
      MgmtServiceLocator mgmtServiceLocator, int metricPeriodSeconds,
      List<DbHost> hosts, List<HeatmapDescriptor> chartDescriptors,
      Instant instant) {
    Preconditions.checkNotNull(mgmtServiceLocator);
    // metricPeriodSeconds is only checked for being positive and is not used anywhere else in this
    // method.
    Preconditions.checkState(metricPeriodSeconds > 0);
    Preconditions.checkNotNull(hosts);
    Preconditions.checkState(hosts.size() > 0);
    Preconditions.checkNotNull(chartDescriptors);
    Preconditions.checkState(chartDescriptors.size() > 0);
    Preconditions.checkNotNull(instant);

    AvroTimeSeriesGroup[] groups = new AvroTimeSeriesGroup[hosts.size()];
    int index = 0;
    for (DbHost host : hosts) {
      AvroTimeSeriesGroup group = new AvroTimeSeriesGroup();
      group.setContext(ContextType.HOST);
      // Hosts are queried by host id, while roles are queried by role name.
      group.setName(host.getHostId());

      groups[index++] = group;
    }

    AvroTimeSeries2Response response =
        getData(NozzleType.HOST_MONITORING, mgmtServiceLocator, groups,
            chartDescriptors, instant);

    Map<HeatmapDescriptor, HostHeatmapPoint[]> data = Maps.newHashMap();
    for (HeatmapDescriptor d : chartDescriptors) {
      data.put(d, new HostHeatmapPoint[response == null ? 0 : hosts.size()]);
    }
    if (response == null) {
      return data;
    }

    index = 0;
    for (DbHost host : hosts) {
      AvroTimeSeries2ResponseElement e = response.getElements().get(index);
      for (HeatmapDescriptor d : chartDescriptors) {
        data.get(d)[index] =
            new HostHeatmapPoint(host, d.getValue(e), d.getAttributes(e));
      }
      ++index;
    }
    return data;
  }

  private static AvroTimeSeries2Response getData(NozzleType nozzleType,
      MgmtServiceLocator mgmtServiceLocator, AvroTimeSeriesGroup[] groups,
      List<HeatmapDescriptor> chartDescriptors, Instant end) {
    // The whole query uses the earliest lookup start among all descriptors, and the union of their
    // metrics, so one request serves every chart. For example, if one descriptor asks for data
    // from 5 minutes before end and another from 10 minutes before, the query starts 10 minutes
    // before end.
    Instant start = null;
    Set<MetricEnum> metrics = Sets.newHashSet();
    for (HeatmapDescriptor d : chartDescriptors) {
      metrics.addAll(d.getMetrics());

      Instant instant = d.getDataLookupStartInstant(end);
      if (start == null || instant.isBefore(start)) {
        start = instant;
      }
    }
    try {
      return mgmtServiceLocator.getNozzleIPCWrapper(nozzleType).getMetrics(
          groups, Lists.newArrayList(metrics), start, end);
    } catch (Throwable t) {
      THROTTLED_LOGGER.error("Exception occurred while fetching data", t);
    }
    return null;
  }

  /**
   * Generates heatmap data for roles
   * 
   * @param roles roles to generate data for
   * @param chartDescriptors chart descriptors to generate data for
   * @return the generated data
   */
  public static Map<HeatmapDescriptor, RoleHeatmapPoint[]> generateForRoles(
      double min, double max, List<DbRole> roles,
      List<HeatmapDescriptor> chartDescriptors, Instant instant) {
    Preconditions.checkState(max >= min);
    Preconditions.checkNotNull(roles);
    Preconditions.checkState(roles.size() > 0);
    Preconditions.checkNotNull(chartDescriptors);
    Preconditions.checkState(chartDescriptors.size() > 0);
    Preconditions.checkNotNull(instant);

    Random r = new Random();

    Map<HeatmapDescriptor, RoleHeatmapPoint[]> data = Maps.newHashMap();
    for (HeatmapDescriptor d : chartDescriptors) {
      data.put(d, new RoleHeatmapPoint[roles.size()]);
    }

    int index = 0;
    for (DbRole role : roles) {
      for (HeatmapDescriptor d : chartDescriptors) {
        data.get(d)[index] =
            new RoleHeatmapPoint(role, min + r.nextDouble() * (max - min),
                HeatmapDescriptor.NO_ATTRIBUTES);
      }
      ++index;
    }
    return data;
  }

  /**
   * Generates heatmap data for hosts
   * 
   * @param hosts hosts to generate data for
   * @param chartDescriptors chart descriptors to generate data for
   * @return the generated data
   */
  public static Map<HeatmapDescriptor, HostHeatmapPoint[]> generateForHosts(
      double min, double max, List<DbHost> hosts,
      List<HeatmapDescriptor> chartDescriptors, Instant instant) {
    Preconditions.checkState(max >= min);
    Preconditions.checkNotNull(hosts);
    Preconditions.checkState(hosts.size() > 0);
    Preconditions.checkNotNull(chartDescriptors);
    Preconditions.checkState(chartDescriptors.size() > 0);
    Preconditions.checkNotNull(instant);

    Random r = new Random();

    Map<HeatmapDescriptor, HostHeatmapPoint[]> data = Maps.newHashMap();
    for (HeatmapDescriptor d : chartDescriptors) {
      data.put(d, new HostHeatmapPoint[hosts.size()]);
    }

    int index = 0;
    for (DbHost host : hosts) {
      for (HeatmapDescriptor d : chartDescriptors) {
        data.get(d)[index] =
            new HostHeatmapPoint(host, min + r.nextDouble() * (max - min),
                HeatmapDescriptor.NO_ATTRIBUTES);
      }
      ++index;
    }
    return data;
  }
}
