/*
 * Writes the outer HTML of the configuration table. This is a four-column DataTable whose header
 * labels come from I18n and are HTML-escaped, and a tbody whose content is delegated to the
 * abstract child_render_1. After the closing table tag it writes the output of
 * ListBuilderTemplate. ConfigTableImpl supplies the rows by implementing child_render_1.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.ListBuilderTemplate;

public abstract class ConfigTableBaseImpl
   extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.ConfigTableBase.Intf
{
  /**
   * No optional arguments exist at this level, so the holder passes through unchanged; subclass
   * versions call this first and then apply their own defaults.
   */
  protected static com.wellerix.server.web.cmf.include.ConfigTableBase.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.ConfigTableBase.ImplData p_implData)
  {
    return p_implData;
  }

  public ConfigTableBaseImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.ConfigTableBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The category column has the hidden class on both its col and its th, so it stays in the
    // markup but is marked hidden, unlike the name, value and description columns.
    jamonWriter.write("<table class=\"DataTable\" id=\"configTableBase\">\n\n    <col class=\"category hidden\">\n    <col class=\"name\">\n    <col class=\"value wrap\">\n    <col class=\"description wrap\">\n\n    <thead>\n        <tr class=\"headerRow\">\n            <th class=\"hidden category\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.category")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.property")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.value")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.description")), jamonWriter);
    jamonWriter.write("</th>\n        </tr>\n    </thead>\n\n    <tbody>\n        ");
    // The subclass writes the body rows here, between the tbody tags.
    child_render_1(jamonWriter);
    jamonWriter.write("\n    </tbody>\n\n</table>\n");
    // A new ListBuilderTemplate proxy on the same manager renders with no arguments right after
    // the table closes.
    ListBuilderTemplate listBuilderTemplate = new ListBuilderTemplate(getTemplateManager());
    listBuilderTemplate.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");
  }
  protected abstract void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException;
}
