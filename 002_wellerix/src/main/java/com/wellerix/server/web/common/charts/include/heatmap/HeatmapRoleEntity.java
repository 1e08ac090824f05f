/*
 * Adapts a single role to HeatmapEntity for the heatmap views: its URLs are built from the role,
 * while the roles listed and the version used come from the service it belongs to.
 */
package com.wellerix.server.web.common.charts.include.heatmap;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.Humanize;

import java.util.List;
import java.util.Map;

public class HeatmapRoleEntity implements HeatmapEntity {

  private final DbRole role;

  public HeatmapRoleEntity(DbRole role) {
    this.role = role;
  }

  public DbRole getRole() {
    return role;
  }

  @Override
  public List<DbRole> getRoles(String roleType) {
    return Humanize.sortRolesByRack(
        role.getService().getRolesWithType(roleType));
  }

  @Override
  public String buildGetUrl(String subpath, Map<String, Object> urlParams) {
    return CmfPath.Heatmap.buildGetUrl(role, subpath, urlParams);
  }

  @Override
  public long getVersion() {
    return role.getService().getServiceVersion().major();
  }

}
