/*
 * Writes the list items of a top navigation menu: one entry per cluster, an add-cluster link for
 * permitted users, then the management service heading with any web UI links for its navigator
 * role. renderNoFlush drives the order. renderCluster looks up the cluster's ServicesMenuModel and
 * calls renderHeading, and renderMgmtService calls renderHeading with a null cluster.
 * LinkRenderer, ServiceLink and MenuList write nested markup to the same writer. All arguments are
 * fixed at construction from the proxy's ImplData.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.LinkRenderer;
import com.wellerix.server.web.common.menu.CompositeMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.wellerix.server.web.common.menu.MenuList;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ServicesMenuImpl
  extends org.jamon.AbstractTemplateImpl
  implements ServicesMenu.Intf
{
  private final Collection<DbCluster> clusters;
  private final DbService mgmtService;
  private final DbRole navigatorRole;
  private final Map<Long, ServicesMenuModel> serviceHelpersByClusterId;
  /**
   * Written into every data-event-category attribute and passed to the nested service and
   * navigator links, so all clicks from this menu report under one category.
   */
  final String dataEventCategory = "Top Nav Menu";
  
  public ServicesMenuImpl(org.jamon.TemplateManager p_templateManager, ServicesMenu.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    clusters = p_implData.getClusters();
    mgmtService = p_implData.getMgmtService();
    navigatorRole = p_implData.getNavigatorRole();
    serviceHelpersByClusterId = p_implData.getServiceHelpersByClusterId();
  }
  
  protected static ServicesMenu.ImplData __jamon_setOptionalArguments(ServicesMenu.ImplData p_implData)
  {
    return p_implData;
  }
  
  
  /**
   * Writes one anchor with a name span and a metadata small tag, choosing the text, CSS class and
   * click event by whether a cluster is given.
   */
  private void __jamon_innerUnit__renderHeading(final java.io.Writer jamonWriter, final DbCluster cluster, final String statusUrl, final boolean usingParcels)
    throws java.io.IOException
  {
     {
      final String dataEventCategory = this.dataEventCategory;
      // These defaults remain for the null case, so the management heading gets
      // data-cluster-name-for="" and an empty metadata tag.
      long clusterId = 0; String clusterMetadata = ""; String clusterName = "";
       String clusterDisplayName;
       String dataEvent;
       String className;
      // A null cluster stands for the management service heading
      if (cluster == null) {
        clusterDisplayName = I18n.t("common.service.type.mgmt");
        dataEvent = "Cloudera Management Service Clicked";
        className = "";
      } else {
        clusterId = cluster.getId();
        clusterName = cluster.getName();
        clusterDisplayName = cluster.getDisplayName();
        clusterMetadata = Util.getClusterMetadata(cluster);
        dataEvent = "Cluster Name Clicked";
        className = "cluster-name";
      }
      jamonWriter.write("<a role=\"menuitem\" class=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(className), jamonWriter);
      jamonWriter.write("\" href=\"");
      // The URL and cluster name use strict escaping, which also encodes quote characters inside
      // the attribute values.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(statusUrl), jamonWriter);
      jamonWriter.write("\" data-event-category=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(dataEventCategory), jamonWriter);
      jamonWriter.write("\" data-event=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(dataEvent), jamonWriter);
      jamonWriter.write("\">\n  <span data-cluster-name-for=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(clusterName), jamonWriter);
      jamonWriter.write("\" class=\"disabled nowrap\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(clusterDisplayName), jamonWriter);
      jamonWriter.write(" <small class=\"pull-right\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(clusterMetadata), jamonWriter);
      jamonWriter.write("</small></span>\n</a>\n");
    }
  }
  
  
  
  /**
   * Writes the management service heading, linked to the service's default path, and then one list
   * item per navigator web UI link.
   */
  private void __jamon_innerUnit__renderMgmtService(final java.io.Writer jamonWriter, final DbService service, final DbRole navigatorRole)
    throws java.io.IOException
  {
     {
      jamonWriter.write("<li role=\"presentation\">");
      __jamon_innerUnit__renderHeading(jamonWriter, null, CmfPath.to(CmfPath.Type.DEFAULT, service), false );
      jamonWriter.write("</li>\n");
      // Navigator links appear only when a navigator role was given and its process state equals
      // RUNNING; the null check comes first, so getProcessState is never called on a null role.
      if (navigatorRole != null && navigatorRole.getProcessState().equals(ProcessState.RUNNING)) {
        jamonWriter.write("\n  ");
         for (Link link : EntityLinkHelper.getWebUILinks(navigatorRole)) { 
          jamonWriter.write("\n  ");
          // Sets this menu's event category on each returned Link before it is rendered.
          link.setDataEventCategory(dataEventCategory);
          jamonWriter.write("<li role=\"presentation\">");
          LinkRenderer navigatorLinkRenderer = new LinkRenderer(getTemplateManager());
          navigatorLinkRenderer.renderNoFlush(jamonWriter
          , link
          );
          jamonWriter.write("</li>\n  ");
        }  // foreach
        jamonWriter.write("\n");
      }  // if
      jamonWriter.write("\n");
    }
  }
  
  
  
  /**
   * Writes one cluster's heading and, when a model exists for its id, a services cell and an
   * other-items cell. The cluster must not be null, because its id is read at once.
   */
  private void __jamon_innerUnit__renderCluster(final java.io.Writer jamonWriter, final DbCluster cluster)
    throws java.io.IOException
  {
     {
      long clusterId = cluster.getId();
      // The long id is boxed to a Long for the lookup; an id with no entry yields null, and the
      // defaults below then apply: empty lists and usingParcels true.
      ServicesMenuModel model = serviceHelpersByClusterId.get(clusterId);
       List<MenuItem> menuItems = ImmutableList.of(); 
       List<DbService> services = ImmutableList.of(); 
       boolean usingParcels = true; 
      if (model != null) {
        services = model.services;
        menuItems = model.menuItems;
        usingParcels = model.usingParcels;
      }  // if
      __jamon_innerUnit__renderHeading(jamonWriter, cluster, CmfPath.to(CmfPath.Type.DEFAULT, cluster), usingParcels );
      jamonWriter.write("\n");
      // With no model, only the heading is written and both cells are left out.
      if (model != null) {
        jamonWriter.write("\n<li role=\"presentation\" class=\"cell-container\">\n  <div class=\"cell\">\n    <ul class=\"cluster-inner-menu services\">\n      ");
        // For a cluster with no services, only users with ROLE_ADMIN on that cluster see the
        // add-services link; everyone else gets an empty list.
        if (services.isEmpty()) {
          jamonWriter.write("\n        ");
          if (CurrentUser.hasAuthorityForCluster(cluster, "ROLE_ADMIN")) {
            jamonWriter.write("\n        <li role=\"presentation\">");
            LinkRenderer addServicesLinkRenderer = new LinkRenderer(getTemplateManager());
            addServicesLinkRenderer.renderNoFlush(jamonWriter
            , EntityLinkHelper.getAddServicesLink(cluster)
            );
            jamonWriter.write("</li>\n        ");
          }  // if
          jamonWriter.write("\n      ");
        } else {
          jamonWriter.write("\n        ");
           for (DbService service : services) { 
            jamonWriter.write("\n          <li role=\"presentation\">");
            ServiceLink serviceLink = new ServiceLink(getTemplateManager());
            serviceLink.renderNoFlush(jamonWriter
            , service
            , dataEventCategory
            );
            jamonWriter.write("</li>\n        ");
          }  // foreach
          jamonWriter.write("\n      ");
        }  // if
        jamonWriter.write("\n    </ul>\n  </div>\n\n  <div class=\"cell\">\n    <ul class=\"cluster-inner-menu other\">\n      ");
        // A divider goes between non-empty groups, never before the first one
        boolean addedMenuItem = false;
         // Only CompositeMenuItem entries are rendered; any other item type is skipped. Example:
         // three composites with children A, B and C give A, divider, B, divider, C.
         for (MenuItem menuItem : menuItems) { 
          jamonWriter.write("\n        ");
          if (menuItem instanceof CompositeMenuItem) {
            jamonWriter.write("\n          ");
            CompositeMenuItem cmi = (CompositeMenuItem) menuItem;
            // addedMenuItem is set for every composite, including one with no children. A divider
            // is written only before a group that has children and comes after an earlier
            // composite.
            if (addedMenuItem && !cmi.getChildren().isEmpty()) {
              jamonWriter.write("\n          <li role=\"separator\" class=\"divider\"></li>\n          ");
            }  // if
            jamonWriter.write("\n          ");
            addedMenuItem = true;
            MenuList menuList = new MenuList(getTemplateManager());
            menuList.renderNoFlush(jamonWriter
            , cmi.getChildren()
            );
            jamonWriter.write("\n        ");
          }  // if
          jamonWriter.write("\n      ");
        }  // foreach
        jamonWriter.write("\n    </ul>\n  </div>\n</li>\n");
      }  // if
      jamonWriter.write("\n");
    }
  }
  
  
  /**
   * Output order is fixed: all clusters, then the add-cluster link, then the management section.
   */
  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
     {
       // clusters must not be null. Each cluster's markup, itself a series of list items, is
       // wrapped in an outer list item.
       for (DbCluster cluster : clusters) { 
        jamonWriter.write("\n  <li role=\"presentation\">");
        __jamon_innerUnit__renderCluster(jamonWriter, cluster);
        jamonWriter.write("</li>\n");
      }  // foreach
      jamonWriter.write("\n\n");
      // The add-cluster link depends on the global AUTH_CREATE_CLUSTER authority, not on rights to
      // any single cluster.
      if (CurrentUser.hasGlobalAuthority("AUTH_CREATE_CLUSTER")) {
        jamonWriter.write("\n<li role=\"presentation\">");
        LinkRenderer addClusterLinkRenderer = new LinkRenderer(getTemplateManager());
        addClusterLinkRenderer.renderNoFlush(jamonWriter
        , EntityLinkHelper.getAddClusterLink()
        );
        jamonWriter.write("</li>\n");
      }  // if
      jamonWriter.write("\n\n");
      // The management section is skipped entirely without a management service; navigatorRole may
      // still be null here.
      if (mgmtService != null) {
        jamonWriter.write("\n");
        __jamon_innerUnit__renderMgmtService(jamonWriter, mgmtService, navigatorRole);
        jamonWriter.write("\n");
      }  // if
      jamonWriter.write("\n\n");
    }
  }

}
