/*
 * Writes the welcome step's HTML: a summary heading, an introduction paragraph, a warning box, and
 * a validation-error block. Headings and labels are HTML-escaped. The two message texts are
 * written with no escaping, so any markup in those translations reaches the page as is. The error
 * block is driven on the client by Knockout bindings over an errors() array, and it appears only
 * when that array is non-empty.
 */
package com.wellerix.server.web.cmf.wizard.service;

public class YarnImportMRWelcomeStepImpl
  extends com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl
  implements YarnImportMRWelcomeStep.Intf
{
  /**
   * The step adds no optional arguments, so it only lets the base class fill its defaults before
   * the data reaches the superclass constructor.
   */
  protected static YarnImportMRWelcomeStep.ImplData __jamon_setOptionalArguments(YarnImportMRWelcomeStep.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public YarnImportMRWelcomeStepImpl(org.jamon.TemplateManager p_templateManager, YarnImportMRWelcomeStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  protected void child_render_1 (final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.summary")), jamonWriter);
    jamonWriter.write("</h2>\n\n<p>");
    // Written unescaped, unlike the labels, so HTML inside this translated message is rendered
    // rather than shown as text.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.command.service.yarn.importMrConfigs.wizard.intro")), jamonWriter);
    jamonWriter.write("</p>\n<div class=\"alert alert-warning\">\n<p><strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.warning")), jamonWriter);
    jamonWriter.write("</strong></p>\n<p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.command.service.yarn.importMrConfigs.wizard.warning")), jamonWriter);
    // Everything from here to the closing ko comment is emitted on every render and is shown or
    // hidden in the browser by the errors() observable, not by Java logic.
    jamonWriter.write("</p>\n</div>\n\n<!-- ko if: errors().length > 0 -->\n<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.validationErrors")), jamonWriter);
    jamonWriter.write("</h2>\n<div class=\"alert alert-danger\">\n<ul>\n    <!-- ko foreach: errors -->\n    <li data-bind=\"text: $data\"></li>\n    <!-- /ko -->\n</ul>\n</div>\n<!-- /ko -->\n");
  }
}
