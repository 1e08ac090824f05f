/*
 * Writes the ZooKeeper service summary as one HTML table. The table holds an optional zxid row,
 * then a row listing each role with its server mode, then the generic service rows from
 * GenericServiceSummaryRows. The arguments come from the proxy's ImplData and are copied into
 * final fields once, in the constructor. renderNoFlush writes only whitespace when the summary is
 * null. Otherwise showZooKeeperSummary builds the table and calls renderLinks once for each role.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.firehose.status.ServerStatus;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.firehose.nozzle.AvroZooKeeperSummary;
import com.wellerix.cmon.kaiser.zookeeper.ZooKeeperServerMode;
import com.wellerix.server.web.common.I18n;

import java.util.Map;

public class ZooKeeperServiceSummaryImpl
  extends org.jamon.AbstractTemplateImpl
  implements ZooKeeperServiceSummary.Intf
{
  
  /**
   * This template has no optional arguments, so the holder passes through unchanged.
   */
  protected static ZooKeeperServiceSummary.ImplData __jamon_setOptionalArguments(ZooKeeperServiceSummary.ImplData p)
  {
    return p;
  }
  
  public ZooKeeperServiceSummaryImpl(org.jamon.TemplateManager p_templateManager, ZooKeeperServiceSummary.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    // The values are copied once here, so later changes to the ImplData do not reach this
    // instance.
    service = p_implData.getService();
    sh = p_implData.getSh();
    zooKeeperSummary = p_implData.getZooKeeperSummary();
    serverStatus = p_implData.getServerStatus();
    zxidInfo = p_implData.getZxidInfo();
  }
  
  private final DbService service;
  private final ServiceHandler sh;
  private final AvroZooKeeperSummary zooKeeperSummary;
  private final Map<DbRole, ServerStatus> serverStatus;
  private final String zxidInfo;
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The summary's contents are never read; it only decides whether the table appears at all.
    if (zooKeeperSummary != null)
    {
      
      jamonWriter.write("\n    ");
      showZooKeeperSummary(jamonWriter);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n\n");
  }
  
  private void showZooKeeperSummary(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"table\">\n    <tbody>\n    ");
    
    // Summary of top line stats
    if (zxidInfo != null)
    {
      
      jamonWriter.write("\n        <tr>\n            <td class=\"field-label\">\n                ");
      // The label and the value both pass through HTML escaping, so markup characters in the zxid
      // text show as literal text.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.zookeeper.zxid") ), jamonWriter);
      jamonWriter.write("\n            </td>\n            <td class=\"field-value\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( zxidInfo ), jamonWriter);
      jamonWriter.write("</td>\n        </tr>\n    ");
    }
    jamonWriter.write("\n    ");
    
    // An empty map leaves out the whole status row.
    if (!serverStatus.isEmpty())
    {
      
      jamonWriter.write("\n        <tr>\n            <td class=\"field-label\">\n                ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.zookeeper.server.status") ), jamonWriter);
      jamonWriter.write("\n            </td>\n            <td class=\"field-value\">\n            ");
      
      // Roles appear in the map's own key order; nothing here sorts them.
      for (DbRole r : serverStatus.keySet())
      {
        
        jamonWriter.write("\n               <div>");
        
        // A key mapped to a null status would throw here, because the status is dereferenced to
        // read its mode.
        renderLinks(jamonWriter, r, serverStatus.get(r).getZooKeeperServerMode());
        
        jamonWriter.write("</div>\n            ");
      }
      jamonWriter.write("\n            </td>\n        </tr>\n    ");
    }
    jamonWriter.write("\n    ");
    
    // load generic rows for the service
    GenericServiceSummaryRows genericServiceSummaryRows = new GenericServiceSummaryRows(getTemplateManager());
    // A fresh child template on the same manager writes the service's generic rows into this table
    // body before it is closed.
    genericServiceSummaryRows.renderNoFlush(jamonWriter, service, sh);
    jamonWriter.write("\n    </tbody>\n</table>\n");
  }
  
  /**
   * Renders a link for a particular role followed by its server mode,
   * emphasized when the role is leader or in leader election.
   */
  private void renderLinks(final java.io.Writer jamonWriter, final DbRole role,
    final ZooKeeperServerMode serverMode)
    throws java.io.IOException
  {
    // The translated mode text T becomes " (T)" after the link; serverMode must be non-null
    // because its resourceId is read.
    String stateStr = " (" + I18n.t(serverMode.resourceId) + ")";
    // Only the two replicated-leader modes are emphasized; every other mode is written plain.
    boolean emphasize =
        serverMode == ZooKeeperServerMode.REPLICATED_LEADER
            || serverMode == ZooKeeperServerMode.REPLICATED_LEADER_ELECTION;
    if (emphasize) {
      jamonWriter.write("\n<strong>");
      // Both branches build the link the same way, with no icon and the same context string; only
      // the surrounding strong tags differ.
      RoleLink emphasizedRoleLink = new RoleLink(getTemplateManager());
      emphasizedRoleLink.setShowIcon(false);
      emphasizedRoleLink.renderNoFlush(jamonWriter, role, "ZooKeeper Service Summary");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stateStr ), jamonWriter);
      jamonWriter.write("</strong>\n");
    } else {
      jamonWriter.write("\n");
      RoleLink roleLink = new RoleLink(getTemplateManager());
      roleLink.setShowIcon(false);
      roleLink.renderNoFlush(jamonWriter, role, "ZooKeeper Service Summary");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stateStr ), jamonWriter);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
  
}
