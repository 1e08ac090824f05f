/*
 * Serves dashboards from the views held in the injected ViewsDao, turning each View into an
 * ApiDashboard that carries the view's name and the whole View serialized to JSON. Listing uses
 * only what getUserCustomizedViews returns, while single lookups go by name through getView.
 * Creation and deletion both go through getDashboard, so a name with no stored view ends in a
 * NotFoundException.
 */
package com.wellerix.api.v6.impl;

import com.wellerix.api.model.ApiDashboard;
import com.wellerix.api.model.ApiDashboardList;
import com.wellerix.api.v6.DashboardsResource;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.components.ViewsDao;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.NotFoundException;

/**
 * Dashboards are the user's stored chart views, kept by the views DAO.
 */
public class DashboardsResourceImpl implements DashboardsResource {

  private final ViewsDao viewsDao;

  public DashboardsResourceImpl(ViewsDao viewsDao) {
    this.viewsDao = viewsDao;
  }

  private static ApiDashboard toDashboard(View view) {
    return new ApiDashboard(view.getName(), JsonUtil.valueAsString(view));
  }

  @Override
  public ApiDashboardList getDashboards() {
    List<ApiDashboard> dashboards = Lists.newArrayList();
    for (View view : viewsDao.getUserCustomizedViews()) {
      dashboards.add(toDashboard(view));
    }
    return new ApiDashboardList(dashboards);
  }

  @Override
  public ApiDashboard getDashboard(String dashboardName) {
    View view = viewsDao.getView(dashboardName);
    // A null from the DAO means no view has this name, and it becomes an HTTP 404.
    if (view == null) {
      throw new NotFoundException("No dashboard named " + dashboardName);
    }
    return toDashboard(view);
  }

  @Override
  @RolesAllowed("AUTH_DASHBOARDS")
  public ApiDashboardList createDashboards(ApiDashboardList dashboardList) {
    Preconditions.checkArgument(dashboardList != null, "Dashboards must be provided.");
    // The views are written first and then read back by name below, so the reply shows what the
    // DAO stored; a name that can't be read back fails the call after the write.
    viewsDao.createViews(dashboardList);
    List<ApiDashboard> created = Lists.newArrayList();
    for (ApiDashboard dashboard : dashboardList.getDashboards()) {
      created.add(getDashboard(dashboard.getName()));
    }
    return new ApiDashboardList(created);
  }

  @Override
  @RolesAllowed("AUTH_DASHBOARDS")
  public ApiDashboard deleteDashboard(String dashboardName) {
    // Reading first lets the removed dashboard be returned, and a missing name fails before
    // removeView runs.
    ApiDashboard dashboard = getDashboard(dashboardName);
    viewsDao.removeView(dashboardName);
    return dashboard;
  }
}
