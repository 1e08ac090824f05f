/*
 * Renders the export page's content inside ContentBaseImpl: a tab-less header titled with the
 * export label, followed by an explanatory message and two links to /cmf/exportCLI.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.include.tabs.NoTabs;
import com.wellerix.server.web.common.ContentBaseImpl;
import com.wellerix.server.web.common.I18n;

public class ExportImpl
  extends ContentBaseImpl
  implements Export.Intf
{

  protected static Export.ImplData __jamon_setOptionalArguments(Export.ImplData p_implData)
  {
    ContentBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ExportImpl(org.jamon.TemplateManager p_templateManager, Export.ImplData p_implData)
  {
    // There are no fields to copy, because Export.ImplData carries no arguments.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  protected void child_render_2(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    NoTabs c_noTabs = new NoTabs(getTemplateManager());
    // The path must be set before renderNoFlush, which receives the localized export title.
    c_noTabs.setPath("/cmf/export");
    c_noTabs.renderNoFlush(jamonWriter,  I18n.t("label.export") );
    jamonWriter.write("\n\n<div class=\"Traditional\">\n    <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.howtoExportDatabase") ), jamonWriter);
    // Both links open in the frame named cmf_content. The first link, which has no parameter, is
    // the download link.
    jamonWriter.write("</p>\n    \n    <div class=\"LinkActions\">\n        <a target=cmf_content href=\"/cmf/exportCLI\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.downloadConfigScript") ), jamonWriter);
    // The parameter download=false requests the display variant of the same script.
    jamonWriter.write("</a><br/>\n        <a target=cmf_content href=\"/cmf/exportCLI?download=false\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.displayConfigScript") ), jamonWriter);
    jamonWriter.write("</a>\n    </div>\n</div>\n");
  }

}
