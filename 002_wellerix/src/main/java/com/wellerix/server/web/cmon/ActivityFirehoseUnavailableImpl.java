/*
 * Builds the body of the firehose-unavailable page: a localized message that links to the
 * activity-monitoring role, and a title bar labelled as a server error. Both values are copied
 * from the proxy's ImplData when the object is built, and ClustersBaseImpl drives the rendering
 * through the two overridden sections.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.ClustersBaseImpl;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

public class ActivityFirehoseUnavailableImpl
  extends com.wellerix.server.web.cmf.ClustersBaseImpl
  implements com.wellerix.server.web.cmon.ActivityFirehoseUnavailable.Intf
{

  /**
   * This template adds no optional arguments of its own, so only the parent's defaults are filled
   * in.
   */
  protected static ActivityFirehoseUnavailable.ImplData __jamon_setOptionalArguments(ActivityFirehoseUnavailable.ImplData p_implData)
  {
    ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final Throwable e;
  private final DbRole activityMonitoringRole;
  public ActivityFirehoseUnavailableImpl(org.jamon.TemplateManager p_templateManager, ActivityFirehoseUnavailable.ImplData p_implData)
  {
    // Defaults are filled before the parent constructor reads the ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    e = p_implData.getE();
    activityMonitoringRole = p_implData.getActivityMonitoringRole();
  }
  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"ExceptionReport\">\n        ");
    
        // A null role, which the controller passes when its lookup fails, still yields the
        // message, with an empty path and name.
        String path = "";
        String roleName = "";
        if (activityMonitoringRole != null) {
          path = CmfPath.to(CmfPath.Type.DEFAULT, activityMonitoringRole);
          roleName = escapeHtml(activityMonitoringRole.getDisplayName());
        }
      
    jamonWriter.write("<p>");
    // Written without escaping because the localized message carries markup built around the role
    // link. The path goes in unescaped too; the display name is HTML-escaped above.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.activityFirehoseUnavailable", path, roleName) ), jamonWriter);
    jamonWriter.write("</p>\n    </div>\n\n");
  }
  /**
   * Null passes through; otherwise the text goes through Jamon's HTML escaping, so "a<b" becomes
   * "a&lt;b".
   */
  private static String escapeHtml(String s)
    throws java.io.IOException
  {
    if (s == null) {
      return null;
    }
    java.io.StringWriter w = new java.io.StringWriter();
    org.jamon.escaping.Escaping.HTML.write(s, w);
    return w.toString();
  }
  /**
   * Replaces the parent's title bar with one carrying the localized server-error label.
   */
  @Override
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.TitleBar __jamon_include_titleBar = new com.wellerix.server.web.common.include.TitleBar(getTemplateManager());
    __jamon_include_titleBar.renderNoFlush(jamonWriter, I18n.t("label.serverError") );
    jamonWriter.write("\n");
  }

}
