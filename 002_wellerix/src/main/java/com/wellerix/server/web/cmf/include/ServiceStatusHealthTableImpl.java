/*
 * Renders an HTML table of a service's roles, with one row for each role type in roleTypes that
 * has roles in any display status, plus a small script. renderNoFlush walks roleTypes, statusRow
 * writes the label cell and one entry per display status, and roleDisplayStatus writes the icon
 * and link for one set of roles. For the four role types that treatRolesAsIndividuals names, every
 * role gets its own entry; other types get one entry per status with a role count and a popup
 * link. All inputs are copied from ImplData in the constructor and only read while rendering.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.RoleHealthAndState;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jamon.emit.StandardEmitter;
import org.joda.time.Instant;

public class ServiceStatusHealthTableImpl extends
    org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.ServiceStatusHealthTable.Intf
{
    /**
     * Set once in the constructor from ImplData and never reassigned, so repeated renders of one
     * instance see the same inputs.
     */
    private final DbService service;
    private final ServiceHandler serviceHandler;
    private final List<String> roleTypes;
    private final RoleHealthAndState roleHealthAndState;
    private final Instant instant;
    private final boolean currentMode;
    private final String key;
    
  // Roles of these types are shown one by one instead of being grouped per status
  boolean treatRolesAsIndividuals(final String roleType)
{
    // Compares the role type string with the enum names of four role types. A true result makes
    // statusRow pass each role as a one-element set, which sends it down the single-role branch
    // with a direct link and its active state.
    return HdfsServiceHandler.RoleNames.NAMENODE.toString().equals(roleType) ||
        HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.toString().equals(roleType) ||
        com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames.FAILOVERCONTROLLER.toString().equals(roleType) ||
        com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler.RoleNames.JOBTRACKER.toString().equals(roleType);
}

  /**
   * Returns the data unchanged: this template fills in no defaults for optional arguments.
   */
  protected static ServiceStatusHealthTable.ImplData __jamon_setOptionalArguments(ServiceStatusHealthTable.ImplData implData)
  {
    return implData;
  }
  
  public ServiceStatusHealthTableImpl(org.jamon.TemplateManager p_templateManager, ServiceStatusHealthTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    serviceHandler = p_implData.getServiceHandler();
    roleTypes = p_implData.getRoleTypes();
    roleHealthAndState = p_implData.getRoleHealthAndState();
    instant = p_implData.getInstant();
    currentMode = p_implData.getCurrentMode();
    key = p_implData.getKey();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"DataTable noStripe serviceStatusHealthTable wrap\">\n    <tbody>\n    ");
    // Rows follow the order of roleTypes. A type whose status map is empty writes no row, only
    // whitespace.
    for (final String roleType: roleTypes) {
      jamonWriter.write("\n        ");
      // Each key of the map becomes one entry in the row's value cell, in the map's iteration
      // order.
      final Map<DisplayStatus, Set<DbRole>> rolesByDisplayStatus = roleHealthAndState.getRolesByDisplayStatus(roleType);
      if (!rolesByDisplayStatus.isEmpty()) {
        jamonWriter.write("\n            ");
        __jamon_innerUnit__statusRow(jamonWriter, rolesByDisplayStatus, roleType, key);
        jamonWriter.write("\n        ");
      }
      jamonWriter.write("\n    ");
    }
    // After the table, a script runs on page ready over every AjaxLink anchor in the table and
    // sets each href to its current value.
    jamonWriter.write("\n    </tbody>\n</table>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/Util\",\n], function(Util) {\n    jQuery(function($){\n        $(\".serviceStatusHealthTable\").find(\"a.AjaxLink\").each(function (i, link) {\n            var $link = $(link);\n            var href = $link.attr(\"href\");\n            $link.attr(\"href\", href);\n        });\n    });\n});\n</script>\n\n");
  }
  
  /**
   * Writes one inline block for one display status: an icon-only status mark, then a link whose
   * text is the status plus an optional count. An empty role set takes the popup branch, with
   * roleCount=0 in the URL.
   */
  private void __jamon_innerUnit__roleDisplayStatus(final java.io.Writer jamonWriter, final DisplayStatus displayStatus, final Set<DbRole> roles, final String roleType)
    throws java.io.IOException
  {
    String linkHref;
    String activeState;
    {
      linkHref = null;
      activeState = "";
      final int rolesSize = roles.size();
      // A single role links straight to its page; several roles link to a popup listing them
      if (rolesSize == 1)
      {
        // getOnlyElement cannot fail here because the size was just checked to be 1.
        final DbRole role = Iterables.getOnlyElement(roles);
        // Only a single role gets an active state; for several roles it stays empty, and the
        // length check below leaves it out.
        activeState = RoleHelper.getActiveState(roleHealthAndState, role);
        linkHref = CmfPath.to(CmfPath.Type.DEFAULT, role);
      }
      else
      {
        // The popup URL carries every filter as a query parameter. For example, 3 roles, millis
        // 1000, currentMode true, type T and status S give
        // "?timestamp=1000&roleCount=3&currentMode=true&filterRoleType=T&filterDisplayStatus=S".
        // The values are concatenated without URL encoding; only HTML escaping is applied when the
        // link is written.
        linkHref = CmfPath.to(CmfPath.Type.SERVICE_STATUS_HEALTH_TABLE_POPUP,
            service)
            + "?timestamp=" + instant.getMillis() + "&roleCount="
            + String.valueOf(rolesSize) + "&currentMode=" + currentMode
            + "&filterRoleType=" + roleType + "&filterDisplayStatus="
            + displayStatus.toString();
      }
      // Singleton role types pass a null count, so no number is shown. For other types the count
      // is the number of roles in the set, for example 3.
      final Integer displayCount = serviceHandler.getRoleHandler(roleType).isSingleton()
          ? null
          : Integer.valueOf(rolesSize);
      {
        jamonWriter.write("<div class=\"inlineBlock nowrap\">\n");
        // This first instance draws only the icon; the link below reuses the same status with text
        // only, so the icon is not drawn twice.
        final DisplayStatusAndIcon displayStatusAndIcon = new DisplayStatusAndIcon(getTemplateManager());
        displayStatusAndIcon.setShowText(false);
        displayStatusAndIcon.renderNoFlush(jamonWriter, displayStatus);
      }
      jamonWriter.write("\n");
      if (rolesSize == 1)
      {
        jamonWriter.write("\n<a href=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(
        StandardEmitter.valueOf(linkHref), jamonWriter);
        jamonWriter.write("\">");
        final DisplayStatusAndIcon roleLinkStatus = new DisplayStatusAndIcon(getTemplateManager());
        roleLinkStatus.setCount(displayCount);
        roleLinkStatus.setShowIcon(false);
        roleLinkStatus.renderNoFlush(jamonWriter, displayStatus);
        // The active state is written only when non-empty, after a space, with plain HTML
        // escaping. The href uses the stricter escaping.
        if (activeState.length() > 0)
        {
          jamonWriter.write(" ");
          org.jamon.escaping.Escaping.HTML.write(
        StandardEmitter.valueOf(activeState), jamonWriter);
        }
        jamonWriter.write("</a>\n");
      }
      else
      {
        // The AjaxLink class is the marker the trailing script selects. Only multi-role popup
        // links carry it.
        jamonWriter.write("\n<a class=\"AjaxLink\" href=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(
        StandardEmitter.valueOf(linkHref), jamonWriter);
        jamonWriter.write("\">");
        final DisplayStatusAndIcon popupLinkStatus = new DisplayStatusAndIcon(getTemplateManager());
        popupLinkStatus.setCount(displayCount);
        popupLinkStatus.setShowIcon(false);
        popupLinkStatus.renderNoFlush(jamonWriter, displayStatus);
        jamonWriter.write("<span class=\"popupLink\"></span></a>\n");
      }
      jamonWriter.write("\n</div>\n");
    }
  }
  
  /**
   * Writes one table row for a role type: the humanized type name in the label cell, then the
   * status entries in the value cell.
   */
  private void __jamon_innerUnit__statusRow(final java.io.Writer jamonWriter, final Map<DisplayStatus, Set<DbRole>> rolesByDisplayStatus, final String roleType, final String key)
    throws java.io.IOException
  {
    jamonWriter.write("<tr>\n        <td class=\"field-label\">");
    org.jamon.escaping.Escaping.HTML.write(
        StandardEmitter.valueOf(Humanize.humanizeRoleType(roleType)), jamonWriter);
    jamonWriter.write("</td>\n        <td class=\"field-value\">\n            ");
    for (final Map.Entry<DisplayStatus, Set<DbRole>> entry: rolesByDisplayStatus.entrySet()) {
      jamonWriter.write("\n                ");
      // The test depends only on roleType, so every entry in this row takes the same branch.
      if (treatRolesAsIndividuals(roleType))
      {
        jamonWriter.write("\n                    ");
        for (final DbRole role: entry.getValue()) {
          jamonWriter.write("\n                        ");
          // Wrapping the role in a one-element set forces the single-role branch, so each role
          // links to its own page.
          __jamon_innerUnit__roleDisplayStatus(jamonWriter, entry.getKey(), ImmutableSet.of(role), roleType);
          jamonWriter.write("\n                    ");
        }
        jamonWriter.write("\n                ");
      }
      else
      {
        jamonWriter.write("\n                    ");
        __jamon_innerUnit__roleDisplayStatus(jamonWriter, entry.getKey(), entry.getValue(), roleType);
        jamonWriter.write("\n                ");
      }
      jamonWriter.write("\n            ");
    }
    jamonWriter.write("\n        </td>\n    </tr>\n");
  }
  
}
