package com.wellerix.server.web.common.charts.include.heatmap;

import com.wellerix.cmf.model.DbRole;

import java.util.List;
import java.util.Map;

/**
 * Interface for entities that are supported by the heatmap.
 */
public interface HeatmapEntity {

  /**
   * Returns the roles of 'roleType' for the given entity.
   */
  public List<DbRole> getRoles(String roleType);

  /**
   * Returns the url path for the AJAX GET request URLs handled by the HeatmapDataController.
   *
   * @param request Request name e.g. "data".
   * @param entityParams CmfPath specific parameters.
   * @return Url path.
   */
  public String buildGetUrl(String request, Map<String, Object> entityParams);

  /**
   * Returns the version that this entity last changed.
   */
  public long getVersion();
}
