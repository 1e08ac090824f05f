/*
 * Adapts a service to HeatmapEntity: URLs are built from the service, roles of a type are taken
 * from it sorted by rack, and the version is the service's major version number.
 */
package com.wellerix.server.web.common.charts.include.heatmap;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.Humanize;

import java.util.List;
import java.util.Map;

public class HeatmapServiceEntity implements HeatmapEntity {

  private final DbService service;

  public HeatmapServiceEntity(DbService service) {
    this.service = service;
  }

  public DbService getService() {
    return service;
  }

  @Override
  public List<DbRole> getRoles(String roleType) {
    return Humanize.sortRolesByRack(
        service.getRolesWithType(roleType));
  }

  @Override
  public String buildGetUrl(String subpath, Map<String, Object> urlParams) {
    return CmfPath.Heatmap.buildGetUrl(service, subpath, urlParams);
  }

  @Override
  public long getVersion() {
    // Only the major part counts, so descriptors are matched per major version.
    return service.getServiceVersion().major();
  }

}
