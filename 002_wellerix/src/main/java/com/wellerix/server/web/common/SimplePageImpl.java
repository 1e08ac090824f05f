/*
 * Fills the SimpleBaseImpl shell for a simple page: the title bar hook writes a TitleBar with the
 * page title, and the main element gets the page content as one HTML-escaped paragraph.
 */
package com.wellerix.server.web.common;

import com.wellerix.server.web.common.include.TitleBar;

import java.io.IOException;

public class SimplePageImpl extends SimpleBaseImpl
  implements SimplePage.Intf
{

  /**
   * There are no optional arguments at this level, so this only applies the parent's defaults.
   */
  protected static SimplePage.ImplData __jamon_setOptionalArguments(SimplePage.ImplData p_implData)
  {
    com.wellerix.server.web.common.SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public SimplePageImpl(org.jamon.TemplateManager p_templateManager, SimplePage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    pageTitle = p_implData.getPageTitle();
    pageContent = p_implData.getPageContent();
  }

  protected void child_render_2(java.io.Writer jamonWriter)
    throws IOException
  {
    // The content is escaped, so any markup in it appears as literal text inside the paragraph.
    jamonWriter.write("<p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(pageContent), jamonWriter);
    jamonWriter.write("</p>\n");
  }

  /**
   * Replaces the parent's empty hook, so the title bar appears just before the main element.
   */
  protected void __jamon_innerUnit__renderTitleBar(java.io.Writer jamonWriter)
    throws IOException
  {
    TitleBar titleBar = new TitleBar(getTemplateManager());

    titleBar.renderNoFlush(jamonWriter,pageTitle);
    jamonWriter.write("\n");
  }

  private final String pageTitle;

  private final String pageContent;
}
