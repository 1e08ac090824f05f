/*
 * Adapts a single DbHost to the heatmap entity interface. It builds URLs for that host, has no
 * roles and reports no version.
 */
package com.wellerix.server.web.common.charts.include.heatmap;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.CmfPath;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Heatmap entity wrapper for a host
 */
public class HeatmapHostEntity implements HeatmapEntity {

  private final DbHost host;

  public HeatmapHostEntity(DbHost host) {
    this.host = host;
  }

  public DbHost getHost() {
    return host;
  }

  @Override
  public List<DbRole> getRoles(String roleType) {
    // Always empty for any role type, since host heatmaps chart hosts rather than roles.
    return Collections.emptyList();
  }

  @Override
  public String buildGetUrl(String subpath, Map<String, Object> entityParams) {
    // Delegates URL building to CmfPath.Heatmap with this host, the subpath and the parameters.
    return CmfPath.Heatmap.buildGetUrl(host, subpath, entityParams);
  }

  @Override
  public long getVersion() {
    // No version is tracked for hosts.
    return -1;
  }
}
