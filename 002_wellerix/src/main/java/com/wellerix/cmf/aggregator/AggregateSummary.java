/*
 * Holds the data for an aggregated display across several peers, nested as peers, then clusters,
 * then services. Values are copied from API model objects in constructors and later filled or
 * replaced through setters, most of which reject null. Getters hand back the stored lists and maps
 * themselves, so callers can add to them in place. PeerStatus serializes to JSON as its lowercase
 * name.
 */
package com.wellerix.cmf.aggregator;

import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiCmPeer;
import com.wellerix.api.model.ApiEntityStatus;
import com.wellerix.api.model.ApiHealthCheck;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiTimeSeriesResponse;
import com.wellerix.server.web.cmf.view.View;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonValue;
import org.joda.time.Instant;

/**
 * Summary for aggregated display.
 */

public class AggregateSummary {
  /**
   * Starts as an empty list, so a summary with no peers serializes as an empty array rather than
   * null.
   */
  public List<PeerSummary> peers = Lists.newArrayList();
  /**
   * Null until setChartsView is called; the setter rejects null, so once set it cannot be cleared.
   */
  private View chartsView;

  public List<PeerSummary> getPeers() {
    return peers;
  }

  public void setPeers(List<PeerSummary> peers) {
    Preconditions.checkNotNull(peers);
    this.peers = peers;
  }

  public View getChartsView() {
    return chartsView;
  }

  public void setChartsView(View chartsView) {
    Preconditions.checkNotNull(chartsView);
    this.chartsView = chartsView;
  }

  /**
   * Possible peer status.
   */
  public static enum PeerStatus {
    UNKNOWN,
    CONNECTED,
    LOGINFAILURE,
    TIMEOUT,
    UNAVAILABLE,
    UNSUPPORTED;

    @JsonValue
    public String toJson() {
      // For example LOGINFAILURE is written to JSON as "loginfailure".
      return name().toLowerCase();
    }
  }

  /**
   * Per-peer state; name is fixed at construction while status, versions and fetch times are
   * updated as fetches are attempted.
   */
  public static class PeerSummary {
    private final String name;
    private String cmVersion;
    /**
     * Stays 0 until setCmApiVersion is called.
     */
    private int cmApiVersion;
    private String url;
    private PeerStatus status;
    /**
     * Both fetch timestamps are null until first set, and their setters do not accept null.
     */
    private Instant lastAttemptToFetch;
    private Instant lastSuccessfullyFetched;

    private List<ClusterSummary> clusters;
    private ServiceSummary mgmtService;

    /**
     * Status starts as UNKNOWN and clusters as an empty list; cmVersion and mgmtService stay null
     * until set.
     */
    public PeerSummary(ApiCmPeer apiPeer) {
      Preconditions.checkNotNull(apiPeer);
      name = apiPeer.getName();
      url = apiPeer.getUrl();
      status = PeerStatus.UNKNOWN;
      clusters = Lists.newArrayList();
    }

    public String getName() {
      return name;
    }

    public String getCmVersion() {
      return cmVersion;
    }

    public void setCmVersion(String cmVersion) {
      Preconditions.checkNotNull(cmVersion);
      this.cmVersion = cmVersion;
    }

    public int getCmApiVersion() {
      return cmApiVersion;
    }

    public void setCmApiVersion(int cmApiVersion) {
      this.cmApiVersion = cmApiVersion;
    }

    public String getUrl() {
      return url;
    }

    public void setUrl(String url) {
      Preconditions.checkNotNull(url);
      this.url = url;
    }

    public PeerStatus getStatus() {
      return status;
    }

    public void setStatus(PeerStatus status) {
      Preconditions.checkNotNull(status);
      this.status = status;
    }

    public Instant getLastAttemptToFetch() {
      return lastAttemptToFetch;
    }

    public void setLastAttemptToFetch(Instant lastAttemptToFetch) {
      Preconditions.checkNotNull(lastAttemptToFetch);
      this.lastAttemptToFetch = lastAttemptToFetch;
    }

    public Instant getLastSuccessfullyFetched() {
      return lastSuccessfullyFetched;
    }

    public void setLastSuccessfullyFetched(Instant lastSuccessfullyFetched) {

      Preconditions.checkNotNull(lastSuccessfullyFetched);
      this.lastSuccessfullyFetched = lastSuccessfullyFetched;
    }

    public List<ClusterSummary> getClusters() {
      return clusters;
    }

    public void setClusters(List<ClusterSummary> clusters) {
      Preconditions.checkNotNull(clusters);
      this.clusters = clusters;
    }

    public ServiceSummary getMgmtService() {
      return mgmtService;
    }

    public void setMgmtService(ServiceSummary mgmtService) {
      Preconditions.checkNotNull(mgmtService);
      this.mgmtService = mgmtService;
    }
  }

  /**
   * Counts hosts per entity status, starting from an empty map.
   */
  public static class ClusterHostSummary {
    private Map<ApiEntityStatus, Long> hostStatusCounts;

    public ClusterHostSummary() {
      hostStatusCounts = Maps.newHashMap();
    }

    public Map<ApiEntityStatus, Long> getHostStatusCounts() {
      return hostStatusCounts;
    }

    /**
     * Unlike most setters here, this one accepts null.
     */
    public void setHostStatusCounts(Map<ApiEntityStatus, Long> hostStatusCounts) {
      this.hostStatusCounts = hostStatusCounts;
    }
  }

  /**
   * Per-cluster data copied from an ApiCluster, plus metrics and fetch-error fields filled in
   * later.
   */
  public static class ClusterSummary {
    private final String name;
    private String cdhVersion;
    private String displayName;
    private String url;
    private String hostsUrl;

    private ApiEntityStatus entityStatus;
    private ClusterHostSummary hostsSummary;
    private List<ServiceSummary> services;

    /**
     * False with a null message until setErrorFetchingMetrics sets both together.
     */
    private boolean errorFetchingMetrics;
    private String errorMsgFetchingMetrics;
    private Map<String, ApiTimeSeriesResponse> metrics;
    /**
     * Unlike metrics, which starts as an empty map, timeSeries is null until setTimeSeries is
     * called.
     */
    private Map<String, ApiTimeSeriesResponse> timeSeries;

    /**
     * Services start empty and hostsSummary starts with no counts; the copied fields may be null
     * if the ApiCluster lacks them.
     */
    public ClusterSummary(ApiCluster cluster) {
      Preconditions.checkNotNull(cluster);
      name = cluster.getName();
      displayName = cluster.getDisplayName();
      entityStatus = cluster.getEntityStatus();

      services = Lists.newArrayList();
      metrics = Maps.newHashMap();
      hostsSummary = new ClusterHostSummary();
      cdhVersion = cluster.getFullVersion();
      url = cluster.getClusterUrl();
      hostsUrl = cluster.getHostsUrl();
    }

    public String getName() {
      return name;
    }

    public String getCdhVersion() {
      return cdhVersion;
    }

    /**
     * setCdhVersion, setUrl and setHostsUrl accept null, while setDisplayName and setEntityStatus
     * reject it.
     */
    public void setCdhVersion(String cdhVersion) {
      this.cdhVersion = cdhVersion;
    }

    public String getDisplayName() {
      return displayName;
    }

    public void setDisplayName(String displayName) {
      Preconditions.checkNotNull(displayName);
      this.displayName = displayName;
    }

    public String getUrl() {
      return url;
    }

    public void setUrl(String url) {
      this.url = url;
    }

    public String getHostsUrl() {
      return hostsUrl;
    }

    public void setHostsUrl(String hostsUrl) {
      this.hostsUrl = hostsUrl;
    }

    public void setEntityStatus(ApiEntityStatus entityStatus) {
      Preconditions.checkNotNull(entityStatus);
      this.entityStatus = entityStatus;
    }

    public ApiEntityStatus getEntityStatus() {
      return entityStatus;
    }

    public ClusterHostSummary getHostsSummary() {
      return hostsSummary;
    }

    public void setHostsSummary(ClusterHostSummary hostsSummary) {
      Preconditions.checkNotNull(hostsSummary);
      this.hostsSummary = hostsSummary;
    }

    public List<ServiceSummary> getServices() {
      return services;
    }

    public void setServices(List<ServiceSummary> services) {
      Preconditions.checkNotNull(services);
      this.services = services;
    }

    public boolean getErrorFetchingMetrics() {
      return errorFetchingMetrics;
    }

    public String getErrorMsgFetchingMetrics() {
      return errorMsgFetchingMetrics;
    }

    /**
     * The flag and message are set in one call so they stay consistent; pass false and null to
     * clear an earlier error.
     */
    public void setErrorFetchingMetrics(boolean errorFetchingMetrics, String errorMsgFetchingMetrics) {
      this.errorFetchingMetrics = errorFetchingMetrics;
      this.errorMsgFetchingMetrics = errorMsgFetchingMetrics;
    }

    public Map<String, ApiTimeSeriesResponse> getMetrics() {
      return metrics;
    }

    public void setMetrics(Map<String, ApiTimeSeriesResponse> metrics) {
      Preconditions.checkNotNull(metrics);
      this.metrics = metrics;
    }

    public Map<String, ApiTimeSeriesResponse> getTimeSeries() {
      return timeSeries;
    }

    public void setTimeSeries(Map<String, ApiTimeSeriesResponse> timeSeries) {
      Preconditions.checkNotNull(timeSeries);
      this.timeSeries = timeSeries;
    }
  }

  /**
   * Service fields other than the two URLs are final and fixed by the ApiService passed to the
   * constructor.
   */
  public static class ServiceSummary {
    private final String name;
    private final String displayName;
    private final String type;
    private final ApiEntityStatus entityStatus;
    private String url;
    private String roleInstancesUrl;

    /**
     * url and roleInstancesUrl are copied as given and may be null here, even though setUrl
     * rejects null.
     */
    public ServiceSummary(ApiService service) {
      Preconditions.checkNotNull(service);
      name = service.getName();
      displayName = service.getDisplayName();
      type = service.getType();
      url = service.getServiceUrl();
      roleInstancesUrl = service.getRoleInstancesUrl();
      entityStatus = service.getEntityStatus();
    }

    public String getName() {
      return name;
    }

    public String getDisplayName() {
      return displayName;
    }

    public String getType() {
      return type;
    }

    public ApiEntityStatus getEntityStatus() {
      return entityStatus;
    }

    public String getUrl() {
      return url;
    }

    public void setUrl(String url) {
      Preconditions.checkNotNull(url);
      this.url = url;
    }

    public String getRoleInstancesUrl() {
      return roleInstancesUrl;
    }

    public void setRoleInstancesUrl(String roleInstancesUrl) {
      this.roleInstancesUrl = roleInstancesUrl;
    }
  }

  // A service summary together with its health details.
  public static class ServiceDetails {
    /**
     * All four fields are required non-null by the constructor; the lists are stored as passed,
     * not copied.
     */
    public final ServiceSummary summary;
    public final List<ApiHealthCheck> healthChecks;
    public final ServiceHostsHealthReport serviceHostsHealthReport;
    public final List<RoleTypeHealthReport> roleTypeHealthReports;

    public ServiceDetails(ServiceSummary summary, List<ApiHealthCheck> healthChecks,
                          ServiceHostsHealthReport serviceHostsHealthReport,
                          List<RoleTypeHealthReport> roleTypeHealthReports) {
      Preconditions.checkNotNull(summary);
      Preconditions.checkNotNull(healthChecks);
      Preconditions.checkNotNull(serviceHostsHealthReport);
      Preconditions.checkNotNull(roleTypeHealthReports);

      this.summary = summary;
      this.healthChecks = healthChecks;
      this.serviceHostsHealthReport = serviceHostsHealthReport;
      this.roleTypeHealthReports = roleTypeHealthReports;
    }
  }
}
