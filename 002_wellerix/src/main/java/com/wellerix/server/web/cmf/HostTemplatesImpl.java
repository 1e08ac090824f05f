/*
 * Renders the host-templates page body: a stylesheet include, then one section per cluster with an
 * optional heading, a create button and a table of its host templates, then a side panel of three
 * help paragraphs and a script that reloads the page. The constructor fills in the default page
 * title, passes the ImplData up the HardwareHostsBaseImpl chain, and then copies pageTitle and
 * clusters into final fields. child_render_4 drives the output, calling renderTemplatesForCluster
 * for each cluster, which calls renderTemplateRow and renderGroupList for each template. Admin
 * authority, checked separately for each cluster, decides whether the create button, the action
 * menus and the extra column appear.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.server.web.cmf.hosttemplates.HostTemplateUtils;
import com.wellerix.server.web.cmf.menu.HostTemplateActionsMenuHelper;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.common.include.LinkListRenderer;
import com.wellerix.server.web.common.menu.MenuDropdown;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableMap;

import java.util.List;

public class HostTemplatesImpl
  extends com.wellerix.server.web.cmf.HardwareHostsBaseImpl
  implements HostTemplates.Intf
{

  /**
   * Sets the localized title only when the caller left pageTitle unset, then lets the parent apply
   * its own defaults; it returns the same object so it can be used inline as a constructor
   * argument.
   */
  protected static HostTemplates.ImplData __jamon_setOptionalArguments(final HostTemplates.ImplData p_implData)
  {
    if (!p_implData.getPageTitle__IsNotDefault())
    {
      p_implData.setPageTitle(I18n.t("label.hostTemplates"));
    }
    com.wellerix.server.web.cmf.HardwareHostsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public HostTemplatesImpl(org.jamon.TemplateManager p_templateManager, HostTemplates.ImplData p_implData)
  {
    // Defaults are applied inside the super() argument because Java allows no statement before
    // super(), and the parent constructor must already see the defaulted values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    pageTitle = p_implData.getPageTitle();
    clusters = p_implData.getClusters();
  }

  private final java.lang.String pageTitle;
  private final java.util.List<DbCluster> clusters;

  @Override
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Css css = new Css(getTemplateManager());
    css.renderNoFlush(jamonWriter, "/static/cms/css/HostTemplates.css");
    jamonWriter.write("\n\n    <div class=\"row-fluid keep\">\n        <div class=\"col-sm-8 span8\">\n            ");
    // Clusters are rendered in list order; an empty list leaves only the side panel, and a null
    // list throws NullPointerException here.
    for (final DbCluster cluster : clusters) {
      jamonWriter.write("\n            ");
      __jamon_innerUnit__renderTemplatesForCluster(jamonWriter, cluster);
      jamonWriter.write("\n            ");
    }
    jamonWriter.write("\n        </div><!-- col-sm-8 span8 -->\n        <div class=\"col-sm-4 span4\">\n            <div class=\"well\">\n                <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.hostTemplates.help1")), jamonWriter);
    jamonWriter.write("</p>\n                <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.hostTemplates.help2")), jamonWriter);
    jamonWriter.write("</p>\n                <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.hostTemplates.help3")), jamonWriter);
    // The script reloads the whole page each time a popupActionCompleted event is published.
    jamonWriter.write("</p>\n            </div>\n        </div><!-- col-sm-8 span8 -->\n    </div><!-- row-fluid keep -->\n\n<script type=\"text/javascript\">\n    require([ \"cloudera/Util\" ], function(Util) {\n        jQuery(function($) {\n            $.subscribe(\"popupActionCompleted\", function() {\n                Util.reloadPage();\n            });\n        });\n    });\n</script>\n");
  }

  /**
   * The action cell is added under the same hasAdminAuthority flag as the third header cell, so
   * each row has as many cells as the header.
   */
  private  void __jamon_innerUnit__renderTemplateRow(final java.io.Writer jamonWriter, final DbHostTemplate template, final boolean hasAdminAuthority)
    throws java.io.IOException
  {
    jamonWriter.write("<tr>\n    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( template.getName()), jamonWriter);
    jamonWriter.write("</td>\n    <td class=\"wrap\">");
    __jamon_innerUnit__renderGroupList(jamonWriter, template);
    jamonWriter.write("</td>\n    ");
    if (hasAdminAuthority) {
      jamonWriter.write("\n        <td class=\"alignRight\">\n            <div class=\"btn-group\">\n                ");
      // The helper builds the menu for this template, and the dropdown is rendered as a small
      // default button with no caret.
      final MenuItem menuItem = new HostTemplateActionsMenuHelper(template).getMenuItem();
      final MenuDropdown menuDropdown = new MenuDropdown(getTemplateManager());
      menuDropdown.setClazz("btn btn-default btn-sm");
      menuDropdown.setShowCaret(false);
      menuDropdown.renderNoFlush(jamonWriter, menuItem);
      jamonWriter.write("\n            </div>\n        </td>\n    ");
    }
    jamonWriter.write("\n</tr>\n");
  }

  private  void __jamon_innerUnit__renderGroupList(final java.io.Writer jamonWriter, final DbHostTemplate template)
    throws java.io.IOException
  {
    List<com.wellerix.server.web.common.Link> hostTemplateListLinks = HostTemplateUtils.getRCGLinkList(template);
    final LinkListRenderer linkListRenderer = new LinkListRenderer(getTemplateManager());
    // Passing the list size as the number to show asks the renderer for every link; for example,
    // three role config group links give a count of three.
    linkListRenderer.setNumberToShow(hostTemplateListLinks.size());
    linkListRenderer.renderNoFlush(jamonWriter, hostTemplateListLinks);
    jamonWriter.write("\n");
  }

  private  void __jamon_innerUnit__renderTemplatesForCluster(final java.io.Writer jamonWriter, final DbCluster cluster)
    throws java.io.IOException
  {
    // The create URL carries the cluster id as a query parameter; it is built for every cluster,
    // but it is written out only for admins.
    String createTemplateURL = CmfPath.Hosts.buildGetUrl("hosts/templates/create", ImmutableMap.of("clusterId", cluster.getId()));
    // Authority is checked per cluster, so one page can show admin controls for one cluster and
    // hide them for another.
    final boolean hasAdminAuthority = CurrentUser.hasAuthorityForCluster(cluster, "ROLE_ADMIN");
    // A heading appears only when there are several clusters; a list of one cluster renders no h3.
    if (clusters.size() > 1) {
      jamonWriter.write("\n    <h3>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cluster.getDisplayName()), jamonWriter);
      jamonWriter.write("</h3>\n    ");
    }
    jamonWriter.write("\n\n    ");
    if (hasAdminAuthority) {
      jamonWriter.write("\n    <div class=\"table-controls\">\n        <a href=\"");
      // STRICT_HTML escaping is used because the URL goes inside an attribute value.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( createTemplateURL), jamonWriter);
      jamonWriter.write("\" class=\"btn btn-primary AjaxLink\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.create")), jamonWriter);
      jamonWriter.write("</a>\n    </div>\n    ");
    }
    jamonWriter.write("\n\n    ");
    // A cluster with no host templates gets a message in place of an empty table.
    if (cluster.getHostTemplates().isEmpty()) {
      jamonWriter.write("\n    <p>");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.hostTemplates.noTemplates")), jamonWriter);
      jamonWriter.write("</p>\n    ");
    } else {
      jamonWriter.write("\n    <table class=\"table table-striped\">\n        <thead>\n            <tr>\n                <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.name")), jamonWriter);
      jamonWriter.write("</th>\n                <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.groups")), jamonWriter);
      jamonWriter.write("</th>\n                ");
      if (hasAdminAuthority) {
        jamonWriter.write("\n                <th></th>\n                ");
      }
      jamonWriter.write("\n            </tr>\n        </thead>\n        <tbody>\n            ");
      // Rows follow the order returned by getSortedHostTemplates, not the cluster's own collection
      // order.
      for (final DbHostTemplate template : HostTemplateUtils.getSortedHostTemplates(cluster.getHostTemplates())) {
        jamonWriter.write("\n                ");
        __jamon_innerUnit__renderTemplateRow(jamonWriter, template, hasAdminAuthority);
        jamonWriter.write("\n            ");
      }
      jamonWriter.write("\n        </tbody>\n    </table>\n    ");
    }
    jamonWriter.write("\n");
  }

}
