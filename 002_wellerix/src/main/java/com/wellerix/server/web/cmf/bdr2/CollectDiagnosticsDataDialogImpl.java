/*
 * Writes the content of the diagnostics dialog: a form with a privacy notice, an optional text
 * field, a comments box and a checkbox that chooses whether data is also sent, plus a title and a
 * footer whose primary button changes with that checkbox. Before anything is built, the
 * constructor fills in defaults for optional arguments the caller left unset, then hands the data
 * to ModalDialogBaseImpl, which draws the modal around these pieces. Page behaviour comes from
 * data-bind attributes that name view-model properties and a click handler defined outside this
 * class.
 */
package com.wellerix.server.web.cmf.bdr2;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class CollectDiagnosticsDataDialogImpl extends ModalDialogBaseImpl
  implements CollectDiagnosticsDataDialog.Intf
{

  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<form class=\"form-horizontal\">\n    <fieldset>\n        <p>\n            ");
    // No escaping is applied here, unlike the other messages, so the localized privacy text and
    // its inserted argument are emitted as markup rather than as literal characters.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.replication.diagnostics.privacy", "http://www.vendor.example/privacy-policy/")), jamonWriter);
    jamonWriter.write("\n        </p>\n        <hr>\n\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.sendDiagnostics.ticketNumber")), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <input type=\"text\" class=\"form-control input-medium custom\" placeholder=\"");
    // Strict escaping is used because this text goes inside a quoted attribute value rather than
    // into element content.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.optional")), jamonWriter);
    jamonWriter.write("\" data-bind=\"value: ticketNumber\"/>\n                <p class=\"help-block\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.sendDiagnostics.ticketNumber.details")), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.sendDiagnostics.comments")), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <textarea class=\"form-control custom\" data-bind=\"value: comments\"></textarea>\n                <p class=\"help-block\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.sendDiagnostics.comments.details")), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.replication.diagnostics.phoneHome")), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <div class=\"checkbox\">\n                    <label>\n                        <input type=\"checkbox\" class=\"custom\" data-bind=\"checked: phoneHome\">\n                        <span class=\"help-inline\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.replication.diagnostics.phoneHome.details")), jamonWriter);
    jamonWriter.write("</span>\n                    </label>\n                </div>\n            </div>\n        </div>\n    </fieldset>\n</form>\n");

  }


  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    // Both primary buttons call the same handler, and their visible bindings are opposites, so
    // exactly one shows: a checked box gives the collect-and-send label and an unchecked one gives
    // the collect-only label. The negated binding calls phoneHome() because negation needs the
    // current value, not the property itself.
    jamonWriter.write("\n    <button class=\"btn btn-primary\" data-bind=\"click: onCollectDiagnosticsHandler, visible: phoneHome\">\n        ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.collectAndSendDiagnosticData")), jamonWriter);
    jamonWriter.write("</button>\n    <button class=\"btn btn-primary\" data-bind=\"click: onCollectDiagnosticsHandler, visible: !phoneHome()\">\n        ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.collectDiagnosticData")), jamonWriter);
    jamonWriter.write("</button>\n");

  }


  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.sendDiagnosticDataToCloudera")), jamonWriter);
    jamonWriter.write("\n");

  }

  private final String dialogClass;
  private final boolean defaultVisible;
  private final boolean focusFooterButton;
  private final boolean destroyOnClose;
  /**
   * Sets a default only where the IsNotDefault flag is false, meaning the caller never set that
   * argument. For example, an unset dialogClass becomes modal-lg while a class the caller supplied
   * is kept. The base class then fills in its own defaults for the remaining optional arguments.
   */
  protected static CollectDiagnosticsDataDialog.ImplData __jamon_setOptionalArguments(CollectDiagnosticsDataDialog.ImplData p_implData)
  {
    if(! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if(! p_implData.getFocusFooterButton__IsNotDefault())
    {
      p_implData.setFocusFooterButton(false);
    }
    if(! p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-lg");
    }
    if(! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public CollectDiagnosticsDataDialogImpl(TemplateManager p_templateManager, CollectDiagnosticsDataDialog.ImplData p_implData)
  {
    // Defaults are applied inside the super call because the base constructor runs first and must
    // see the completed data; the four fields are read back only after the defaults are in place.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    defaultVisible = p_implData.getDefaultVisible();
    focusFooterButton = p_implData.getFocusFooterButton();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
}
