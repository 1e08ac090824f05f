/*
 * Writes the body of the wizard start page. It outputs a welcome heading carrying the product's
 * translated name and two translated tips. It then writes a form posting to start that submits the
 * full package choice through a hidden field, closed by the default wizard buttons. It keeps no
 * state of its own beyond what WizardBaseImpl takes from the ImplData.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.ProductState;
import com.wellerix.server.web.cmf.include.WizardButtons;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

/**
 * Template to select the service package to install.
 */
public class WizardStartImpl extends WizardBaseImpl implements
    WizardStart.Intf {

  protected static WizardStart.ImplData __jamon_setOptionalArguments(
      WizardStart.ImplData p_implData) {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public WizardStartImpl(org.jamon.TemplateManager p_templateManager,
      WizardStart.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  protected void child_render_4(Writer _jamon_finalWriter) throws IOException {
    _jamon_finalWriter.write("<h1>");
    // The product name id is translated first and the result is passed as the argument of the
    // welcome message, so both strings come from I18n.
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter
            .valueOf(I18n.t("message.welcomeToSCM", I18n.t(ProductState
                .getNameId()))), _jamon_finalWriter);
    _jamon_finalWriter.write("</h1>\n\n<p>");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("message.wizardStartTip1")), _jamon_finalWriter);
    _jamon_finalWriter.write("</p>\n<p>");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("message.wizardStartTip2")), _jamon_finalWriter);
    _jamon_finalWriter
        .write("</p>\n\n<form action=\"start\" method=POST>\n    <input type=hidden name=\"package\" value=\"");
    // The enum constant's toString() becomes the submitted package value, escaped for use inside
    // the quoted attribute.
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter
            .valueOf(com.wellerix.server.web.cmf.ExpressWizardController.Package.FULL
                .toString()), _jamon_finalWriter);
    _jamon_finalWriter.write("\" />\n    ");
    WizardButtons _jamon_0 = new WizardButtons(getTemplateManager());
    _jamon_0.renderNoFlush(_jamon_finalWriter);
    _jamon_finalWriter.write("\n</form>\n");
  }
}
