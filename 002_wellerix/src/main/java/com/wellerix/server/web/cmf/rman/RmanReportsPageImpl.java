/*
 * Implementation of the reports page: it copies the cluster from ImplData after the base defaults
 * are applied, and its child_render_4 writes nothing, so the page shows only what the base layout
 * renders around it.
 */
package com.wellerix.server.web.cmf.rman;

public class RmanReportsPageImpl
  extends com.wellerix.server.web.cmf.rman.RmanBaseImpl implements RmanReportsPage.Intf
{
  private final com.wellerix.cmf.model.DbCluster cluster;
  
  protected static RmanReportsPage.ImplData __jamon_setOptionalArguments(RmanReportsPage.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.rman.RmanBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public RmanReportsPageImpl(org.jamon.TemplateManager p_templateManager, RmanReportsPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    cluster = p_implData.getCluster();
  }
  
  protected void child_render_4(java.io.Writer jamonWriter) {}
}
