/*
 * Writes an HTML fragment for the cluster status area, made of two hidden spans and then the
 * cluster table. The spans hold the smon and hmon request-failed flags as the text true or false.
 * The constructor copies the three arguments out of ImplData into final fields. renderNoFlush
 * writes them and hands the cluster to ClusterStatusTableContent for the table markup.
 */
package com.wellerix.server.web.cmf.include;

public class ClusterStatusContentImpl
extends org.jamon.AbstractTemplateImpl
implements com.wellerix.server.web.cmf.include.ClusterStatusContent.Intf
{
  protected static ClusterStatusContent.ImplData __jamon_setOptionalArguments(ClusterStatusContent.ImplData p_implData)
  {
    return p_implData;
  }
  
  
  public ClusterStatusContentImpl(org.jamon.TemplateManager p_templateManager, ClusterStatusContent.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    smonRequestFailed = p_implData.getSmonRequestFailed();
    hmonRequestFailed = p_implData.getHmonRequestFailed();
    cluster = p_implData.getCluster();
  }
  
  private final boolean smonRequestFailed;
  private final boolean hmonRequestFailed;
  private final com.wellerix.server.web.cmf.AggregateStatusController.ClusterModel cluster;
  
  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Each flag goes through StandardEmitter.valueOf and HTML escaping, so the span body is
    // exactly true or false.
    jamonWriter.write("<span class=\"hidden smon-request-failed-state\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(smonRequestFailed)
      , jamonWriter);
    jamonWriter.write("</span>\n<span class=\"hidden hmon-request-failed-state\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(hmonRequestFailed)
      , jamonWriter);
    jamonWriter.write("</span>\n\n");
    // A new table proxy is built on each render, sharing this template's manager. Its
    // renderNoFlush stores the cluster, renders, and resets itself, so nothing carries over
    // between renders.
    com.wellerix.server.web.cmf.include.ClusterStatusTableContent clusterStatusTableContent = null;
    clusterStatusTableContent = new com.wellerix.server.web.cmf.include.ClusterStatusTableContent(getTemplateManager());
    clusterStatusTableContent.renderNoFlush(jamonWriter, cluster);
    jamonWriter.write("\n");
  }
}
