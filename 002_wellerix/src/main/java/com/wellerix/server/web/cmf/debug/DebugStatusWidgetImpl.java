/*
 * Renders the debug status widget as a landing-page layout holding a single status column, plus a
 * title bar with the translated home label. The constructor copies clusters and serviceCount from
 * ImplData into final fields, but the body does not pass them on: LandingPageStatus receives only
 * a fixed content id and true.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.include.LandingPageStatus;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.TitleBar;

import java.util.List;

public class DebugStatusWidgetImpl extends com.wellerix.server.web.cmf.debug.DebugBaseImpl
  implements DebugStatusWidget.Intf
{
  
  protected static DebugStatusWidget.ImplData __jamon_setOptionalArguments(DebugStatusWidget.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.debug.DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  /**
   * Fields are copied after super(...), so the parent's optional-argument defaults have already
   * run on the same ImplData.
   */
  public DebugStatusWidgetImpl(org.jamon.TemplateManager p_templateManager, DebugStatusWidget.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    clusters = p_implData.getClusters();
    serviceCount = p_implData.getServiceCount();
  }
  
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"LandingPage\">\n    <div class=\"row-fluid keep\">\n      <div class=\"col-xs-3 span3\">\n        ");
    LandingPageStatus _jamon_landingPageStatus = new LandingPageStatus(getTemplateManager());
    _jamon_landingPageStatus.renderNoFlush(jamonWriter, "landingPageClusterContent", true);
    jamonWriter.write("\n      </div>\n    </div>\n  </div>\n");
  }
  
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    TitleBar _jamon_titleBar = new TitleBar(getTemplateManager());
    // The caption is looked up through I18n.t on every render, so it follows the current locale
    // rather than a fixed string.
    _jamon_titleBar.renderNoFlush(jamonWriter, I18n.t("label.home"));
    jamonWriter.write("\n");
  }
  
  private final List<DbCluster> clusters;
  private final int serviceCount;
}
