/*
 * Renders a help paragraph and a per-cluster Kerberos status table. It counts the clusters mapped
 * to false, derives the enabled count as the map size minus that number, and picks one of four
 * messages from the two counts. The table is written only when the map has entries. Each row shows
 * the cluster's display name and either an enabled message, or a disabled message plus a link to
 * that cluster's Kerberos wizard redirect.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

import java.util.Map;

public class KerberosStatusTableImpl
  extends org.jamon.AbstractTemplateImpl
  implements KerberosStatusTable.Intf
{
  protected static KerberosStatusTable.ImplData __jamon_setOptionalArguments(KerberosStatusTable.ImplData p_implData)
  {
    return p_implData;
  }
  
  public KerberosStatusTableImpl(org.jamon.TemplateManager p_templateManager, KerberosStatusTable.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    kerberosStatusByCluster = p_implData.getKerberosStatusByCluster();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    int numClustersWithoutKerberos = 0;
    // Each value is unboxed by the negation, so a null value throws NullPointerException here.
    for (Map.Entry<DbCluster, Boolean> entry : kerberosStatusByCluster.entrySet()) {
      if (!entry.getValue()) {
        numClustersWithoutKerberos++;
      }
    }
    
    // Example: a map with three clusters, one of them false, gives numClustersWithoutKerberos 1
    // and numClustersWithKerberos 2.
    final int numClustersWithKerberos = kerberosStatusByCluster.size() - numClustersWithoutKerberos;
    
    // The four cases are: both counts zero gives noClustersFound, and none disabled gives the
    // finished help. All disabled gives the none help, and a mix gives the more help with the
    // enabled count. For example, 2 enabled and 1 disabled selects the more help with "2".
    if (numClustersWithoutKerberos == 0) {
      jamonWriter.write("\n    ");
      if (numClustersWithKerberos == 0) {
        jamonWriter.write("\n        <p>");
        // The help messages are written with Escaping.NONE, so any markup in the translated text
        // reaches the page unchanged.
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noClustersFound") ), jamonWriter);
        jamonWriter.write("</p>\n    ");
      } else {
        jamonWriter.write("\n        <p>");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.kerberos.cluster.count.finished.help") ), jamonWriter);
        jamonWriter.write("</p>\n    ");
      }
      jamonWriter.write("\n");
    } else {
      jamonWriter.write("\n    ");
      if (numClustersWithKerberos == 0) {
        jamonWriter.write("\n        <p>");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.kerberos.cluster.count.none.help") ), jamonWriter);
        jamonWriter.write("</p>\n    ");
      } else {
        jamonWriter.write("\n        <p>");
        // The enabled count is turned into a string before it is passed as the message argument.
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.kerberos.cluster.count.more.help", "" + numClustersWithKerberos) ), jamonWriter);
        jamonWriter.write("</p>\n    ");
      }
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n\n");
    // Both counts are zero only for an empty map, so this condition is the same as the map having
    // entries.
    if (numClustersWithoutKerberos != 0 || numClustersWithKerberos != 0) {
      jamonWriter.write("\n<table class=\"table table-striped\">\n    <thead>\n        <tr>\n            <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.cluster") ), jamonWriter);
      jamonWriter.write("</th>\n            <th>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.status") ), jamonWriter);
      jamonWriter.write("</th>\n        </tr>\n    </thead>\n    <tbody>\n        ");
      // A second pass over the entries, so rows appear in the map's own iteration order.
      for (Map.Entry<DbCluster,Boolean> entry : kerberosStatusByCluster.entrySet()) {
        jamonWriter.write("\n        <tr>\n            ");
        DbCluster cluster = entry.getKey();
        Boolean isKerberosEnabled = entry.getValue();
        jamonWriter.write("<td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cluster.getDisplayName() ), jamonWriter);
        jamonWriter.write("</td>\n            <td>\n                ");
        // The Boolean is unboxed here as well, so it must not be null.
        if (isKerberosEnabled) {
          jamonWriter.write("\n                    <span>");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.command.cluster.enableKerberos.success") ), jamonWriter);
          jamonWriter.write("</span>\n                ");
        } else {
          jamonWriter.write("\n                    <span>");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.kerberosIsDisabled") ), jamonWriter);
          jamonWriter.write("</span>\n                    <a class=\"btn btn-default AjaxLink\"\n                        href=\"");
          // The href is built from the cluster, the kerberos/wizardRedirect path and a null third
          // argument, and written with STRICT_HTML escaping.
          org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Cluster.buildGetUrl(cluster, "kerberos/wizardRedirect", null) ), jamonWriter);
          jamonWriter.write("\"\n                    >");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.command.cluster.enableKerberos.name") ), jamonWriter);
          jamonWriter.write("</a>\n                ");
        }
        jamonWriter.write("\n            </td>\n        </tr>\n        ");
      }
      jamonWriter.write("\n    </tbody>\n</table><!-- table showing clusters and kerberos status. -->\n");
    }
    jamonWriter.write("\n");
  }
  private final Map<DbCluster,Boolean> kerberosStatusByCluster;
}
