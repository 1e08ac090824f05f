/*
 * Renders the HTML for the federation and high-availability region of an HDFS service page: a
 * heading, an add-nameservice button for administrators, and a table with one row per nameservice.
 * The constructor copies the service, the nameservice list, the service handler and the
 * role-status map out of the template's ImplData, and renderNoFlush reads them while writing
 * straight to the given Writer. One HdfsConnector is created per render and shared by every row,
 * both for the automatic-failover check and for the actions menu. Each row links its roles through
 * a new RoleLink template and, for administrators, ends with a dropdown built by
 * NameserviceActionsMenuHelper.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsConnector;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.include.RoleHelper;
import com.wellerix.server.web.cmf.include.RoleLink;
import com.wellerix.server.web.cmf.menu.NameserviceActionsMenuHelper;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.menu.MenuItem;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

public class NameservicesRegionImpl
    extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.hdfs.NameservicesRegion.Intf
{
    /**
     * Render inputs, fixed at construction; roles supplies the status shown after each role link,
     * and a role missing from it is looked up as null.
     */
    private final DbService service;
    private final List<NameserviceInfo> nameservices;
    private final ServiceHandler serviceHandler;
    private final Map<DbRole, RoleStatus> roles;

    /**
     * Returns the data unchanged; the constructor passes its argument through this before the
     * superclass receives it.
     */
    protected static com.wellerix.server.web.cmf.hdfs.NameservicesRegion.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.hdfs.NameservicesRegion.ImplData p_implData)
    {
      return p_implData;
    }

  public NameservicesRegionImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.hdfs.NameservicesRegion.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        service = p_implData.getService();
      nameservices = p_implData.getNameservices();
      serviceHandler = p_implData.getServiceHandler();
      roles = p_implData.getRoles();
      }

  /**
   * Writes the region without flushing. When nameservices is null or empty, only the heading and,
   * for administrators, the add button are written, and no connector is created.
   */
  public void renderNoFlush(final java.io.Writer jamonWriterOuter)
    throws java.io.IOException
  {
    final java.io.Writer jamonWriter = jamonWriterOuter;
    // Passed to every RoleLink in the table, so all of their links share one event category.
    final String dataEventCategory = "Nameservices Region";
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hdfs.federationAndHA")), jamonWriter);
    jamonWriter.write("</h2>\n\n");
 // The same ROLE_ADMIN check guards the add button, the empty header cell and each row's actions
 // cell, which keeps the header and row column counts equal.
 if (CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN")) 
{ jamonWriter.write("\n<div class=\"table-controls\">\n  <a class=\"btn btn-default\" href=\"");
    // URLs go through STRICT_HTML because they are written into an href attribute, while visible
    // text uses HTML escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.AddRoleWizard2.buildAddNameserviceUrl(service, "index", null)), jamonWriter);
    jamonWriter.write("\"><span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hdfs.addNameservice")), jamonWriter);
    jamonWriter.write("</span></a>\n</div>\n");
}

    jamonWriter.write("\n\n");
 if (nameservices != null && !nameservices.isEmpty()) { 
    jamonWriter.write("\n");

  // Created once per render and reused by every row, both for isAutoFailoverEnabled and for the
  // actions menu.
  HdfsConnector hdfsSH = serviceHandler.createConnector(HdfsConnector.TYPE, service);
  // Mount points are only shown unless there is a single, highly available nameservice
  boolean showMountPoints = nameservices.size() != 1 || !Iterables.getLast(nameservices).isHAEnabled();

    jamonWriter.write("<form class=\"form-inline currentModeOnly\" id=\"nameservices\">\n    <table class=\"table table-striped\">\n        <thead>\n            <tr>\n                <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.name")), jamonWriter);
    jamonWriter.write("</th>\n            ");
 // The header column and each row's cell are dropped by the same flag. For example, one
 // nameservice with HA enabled gives false, while two nameservices give true whatever their HA
 // state.
 if (showMountPoints) { 
    jamonWriter.write("\n                <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hdfs.nameservice.mountPoints")), jamonWriter);
    jamonWriter.write("</th>\n            ");
} 
    jamonWriter.write("\n                <th><div class=\"alignCenter\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hdfs.highlyAvailable")), jamonWriter);
    jamonWriter.write("</div></th>\n                <th><div class=\"alignCenter\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hdfs.automaticFailover")), jamonWriter);
    jamonWriter.write("</div></th>\n                <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.humanizeRoleType(HdfsServiceHandler.RoleNames.NAMENODE.name())), jamonWriter);
    jamonWriter.write("</th>\n                <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.humanizeRoleType(HdfsServiceHandler.RoleNames.SECONDARYNAMENODE.name())), jamonWriter);
    jamonWriter.write("</th>\n                ");
 if (CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN")) { 
    jamonWriter.write("\n                <th class=\"widthMin\"></th>\n                ");
} 
    jamonWriter.write("\n            </tr>\n        </thead>\n        <tbody>\n            ");
 // One row per nameservice, in list order; nameserviceName is also the key passed to the
 // connector's failover check.
 for (NameserviceInfo nsi : nameservices) { 
    jamonWriter.write("\n            ");

      final String nameserviceName = nsi.getName();

    jamonWriter.write("<tr>\n                <td>\n                    <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(nameserviceName), jamonWriter);
    jamonWriter.write("</span>\n                </td>\n                ");
 if (showMountPoints) { 
    jamonWriter.write("\n                <td>\n                    <ul class=\"list-unstyled unstyled\">\n                    ");
 // An empty mount-point list still writes an empty list element in the cell.
 for (String mountPoint : nsi.getMountPoints()) { 
    jamonWriter.write("\n                        <li>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(mountPoint), jamonWriter);
    jamonWriter.write("</li>\n                    ");
} 
    jamonWriter.write("\n                    </ul>\n                </td>\n                ");
} 
    jamonWriter.write("\n                <td class=\"alignCenter\">\n                    ");
 // There are three outcomes. HA gives Yes; no HA but a getAnn role gives No plus an enable link
 // that carries that role's id as roleId; when neither holds, the cell stays empty.
 if (nsi.isHAEnabled()) { 
    jamonWriter.write("\n                    <span class=\"nowrap\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.yes")), jamonWriter);
    jamonWriter.write("</span>\n                    ");
} else if (nsi.getAnn() != null) { 
    jamonWriter.write("\n                    ");

                      final Map<String, ?> parameters = ImmutableMap.of("roleId", nsi.getAnn().getId());
                      final String haUrl = CmfPath.AddRoleWizard2.buildEnableHAUrl(service, "index", parameters);

    jamonWriter.write("<span class=\"nowrap\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.no")), jamonWriter);
    jamonWriter.write("</span>\n                    <br/>\n                    (<a href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(haUrl), jamonWriter);
    jamonWriter.write("\"><span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.enable")), jamonWriter);
    jamonWriter.write("</span></a>)\n                    ");
} 
    jamonWriter.write("\n                </td>\n                <td class=\"alignCenter\">\n                ");
 // The connector is asked about failover only for HA nameservices; any other row shows the
 // not-applicable label.
 if (nsi.isHAEnabled()) { 
    jamonWriter.write("\n                    ");
 if (hdfsSH.isAutoFailoverEnabled(nameserviceName)) { 
    jamonWriter.write("\n                    <span class=\"nowrap\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.yes")), jamonWriter);
    jamonWriter.write("</span>\n                    ");
} else { 
    jamonWriter.write("\n                    <span class=\"nowrap\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.no")), jamonWriter);
    jamonWriter.write("</span>\n                    <br/>\n                    ");
} 
    jamonWriter.write("\n                ");
} else { 
    jamonWriter.write("\n                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.na")), jamonWriter);
    jamonWriter.write("\n                ");
} 
    jamonWriter.write("\n                </td>\n                <td>\n                    ");
 // The list wrapper is written only if getAnn or getSbn is set, so a row with neither gets an
 // empty cell.
 if (nsi.getAnn() != null || nsi.getSbn() != null) { 
    jamonWriter.write("\n                    <ul class=\"list-unstyled unstyled\">\n                        ");
 if (nsi.getAnn() != null) { 
    jamonWriter.write("\n                        <li>");

                          // Each link is a new RoleLink with its icon hidden, followed by the
                          // active state that RoleHelper derives from the role and its entry in
                          // roles.
                          RoleLink link = new RoleLink(getTemplateManager());
                          link.setShowIcon(false);
                          link.renderNoFlush(jamonWriter, nsi.getAnn(), dataEventCategory);

    jamonWriter.write("\n                        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(RoleHelper.getActiveState(roles.get(nsi.getAnn()), nsi.getAnn())), jamonWriter);
    jamonWriter.write("\n                        </li>\n                        ");
} 
    jamonWriter.write("\n                        ");
 if (nsi.getSbn() != null) { 
    jamonWriter.write("\n                        <li>");

                          RoleLink link = new RoleLink(getTemplateManager());
                          link.setShowIcon(false);
                          link.renderNoFlush(jamonWriter, nsi.getSbn(), dataEventCategory);

    jamonWriter.write("\n                        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(RoleHelper.getActiveState(roles.get(nsi.getSbn()), nsi.getSbn())), jamonWriter);
    jamonWriter.write("\n                        </li>\n                        ");
} 
    jamonWriter.write("\n                    </ul>\n                    ");
} 
    jamonWriter.write("\n                </td>\n                <td>\n                    ");
 if (nsi.getSnn() != null) { 
    jamonWriter.write("\n                    <ul class=\"list-unstyled unstyled\">\n                        <li>");

                          // Unlike the links above, this one keeps RoleLink's default icon setting
                          // and is not followed by an active state.
                          RoleLink link = new RoleLink(getTemplateManager());
                          link.renderNoFlush(jamonWriter, nsi.getSnn(), dataEventCategory);

    jamonWriter.write("</li>\n                    </ul>\n                    ");
} 
    jamonWriter.write("\n                </td>\n                ");
 if (CurrentUser.hasAuthorityForService(service, "ROLE_ADMIN")) { 
    jamonWriter.write("\n                <td>\n                    <div class=\"actionCommands currentModeOnly btn-group alignRight\">\n                        ");

                          // The menu is built for each nameservice from the shared connector and
                          // rendered as a dropdown styled as a default button.
                          final MenuItem menuItem = new NameserviceActionsMenuHelper(service, hdfsSH, nsi).getMenuItem();
                          new com.wellerix.server.web.common.menu.MenuDropdown(getTemplateManager()).setClazz("btn btn-default").renderNoFlush(jamonWriter, menuItem);

    jamonWriter.write("\n                    </div>\n                </td>\n                ");
} 
    jamonWriter.write("\n            </tr>\n            ");
} 
    jamonWriter.write("\n        </tbody>\n    </table>\n</form>\n");
} 
    jamonWriter.write("\n");
  }


}
