/*
 * Implementation side of the no-stacks page: its constructor takes the two URLs from the proxy's
 * ImplData, and it then writes the page body and the title bar. The body is two paragraphs, each a
 * localized sentence followed by a link. The title bar is delegated to the shared TitleBar
 * template, with a localized title.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

public
class NoStacksLogImpl
  extends com.wellerix.server.web.cmf.ClustersBaseImpl
  implements com.wellerix.server.web.cmf.NoStacksLog.Intf
{

  /**
   * Runs inside the super call, so ClustersBaseImpl's handling of optional arguments is applied to
   * the data before the parent constructor receives it; this template adds no optional arguments
   * of its own.
   */
  protected static com.wellerix.server.web.cmf.NoStacksLog.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.NoStacksLog.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public NoStacksLogImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.NoStacksLog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    stacksConfigsURL = p_implData.getStacksConfigsURL();
    agentLogURL = p_implData.getAgentLogURL();
  }

  private final String stacksConfigsURL;
  private final String agentLogURL;

  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Localized text uses HTML escaping, while the URLs use strict HTML escaping, which also
    // escapes quotes so a URL cannot end the href attribute early.
    jamonWriter.write("<p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noStacksLogBody1") ), jamonWriter);
    // Only the stacks-configuration link carries the AjaxLink class; the agent-log link below is a
    // plain link.
    jamonWriter.write(" <a class=\"AjaxLink\" href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( stacksConfigsURL ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noStacksStacksConfigsLink") ), jamonWriter);
    jamonWriter.write("</a></p>\n<p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noStacksLogBody2") ), jamonWriter);
    jamonWriter.write(" <a href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( agentLogURL ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noStacksAgentLogLink") ), jamonWriter);
    jamonWriter.write("</a></p>\n");
    return;
  }

  @Override
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      // A fresh TitleBar proxy shares this page's template manager and receives the localized
      // title as its only argument.
      com.wellerix.server.web.common.include.TitleBar _jamon_0tmpl = new com.wellerix.server.web.common.include.TitleBar(
        getTemplateManager());
      _jamon_0tmpl.renderNoFlush(
        jamonWriter
        , I18n.t("message.noStacksLogTitle")
        );
      jamonWriter.write("\n");
    }
    return;
  }

}
