/*
 * Renders an alternative form of the quota-editing modal for QuotaEditDialog.Intf that uses plain
 * HTML inputs. It shows the directory path, a file-count radio pair with a number input, and a
 * disk-space radio pair with a number input plus a unit select. Bindings are resolved directly
 * against the dialog's knockout context without a with block. Option defaults are applied in the
 * constructor before the base dialog receives the data. The base then calls child_render_1, title
 * and footer to produce the body, header and OK and cancel buttons.
 */
package com.wellerix.server.web.cmf.reports.diskUsage.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

public class QuotaEditDialogImpl
  extends ModalDialogBaseImpl
  implements QuotaEditDialog.Intf
{
  private final String id;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;
  
  /**
   * Defaults apply only to arguments the caller left unset. For example, the id falls back to
   * "quotaEdit", while a supplied id or a defaultVisible of true is kept. The base dialog's
   * defaults are applied afterwards.
   */
  protected static QuotaEditDialog.ImplData __jamon_setOptionalArguments(QuotaEditDialog.ImplData p_implData)
  {
    
    if (! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("quotaEdit");
    }
    if (! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public QuotaEditDialogImpl(org.jamon.TemplateManager p_templateManager, QuotaEditDialog.ImplData p_implData)
  {
    // The static default step runs inside the super call so the base constructor already sees
    // completed data. The fields below are read after it, so they hold the resolved values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
  
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<form class=\"form-vertical\">\n    <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.directory")), jamonWriter);
    // The directory is shown through a text binding, which inserts path as text rather than
    // markup.
    jamonWriter.write(": <b data-bind=\"text: path\"></b></p>\n\n    <div class=\"control-group\">\n        <label class=\"control-label\">\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.quota.selectFileCountLimit")), jamonWriter);
    // The shared name attribute groups each radio pair so only one can be chosen. As in the other
    // dialog, "no limit" on file count is disabled for root.
    jamonWriter.write("\n        </label>\n\n        <div class=\"controls\">\n            <div class=\"radio\">\n              <label>\n                <input type=\"radio\" id=\"nsLimitSelectionNo\" name=\"nsLimitSelection\" value=\"no\"\n                    data-bind=\"checked: nsLimitSelection, disable: isRoot\"/>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.quota.doNotLimitFileCount")), jamonWriter);
    // Focus is passed to the element with id nsLimit, so that id must stay matched with the input
    // below.
    jamonWriter.write("\n              </label>\n            </div>\n\n            <div class=\"radio\">\n              <label>\n                <input type=\"radio\" id=\"nsLimitSelectionYes\" name=\"nsLimitSelection\" value=\"yes\"\n                    data-pass-focus-to=\"#nsLimit\"\n                    data-bind=\"checked: nsLimitSelection\"/>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.quota.limitFileCountTo")), jamonWriter);
    // The number input is enabled only when "yes" is chosen, and min="1" stops the browser's
    // stepper going below 1. The value is bound to nsLimitStr as a string.
    jamonWriter.write("\n              </label>\n            </div>\n            <input type=\"number\" id=\"nsLimit\" name=\"nsLimit\" min=\"1\" class=\"form-control input-medium\"\n            data-bind=\"value: nsLimitStr, css: {number: nsLimitSelection() === 'yes', required: nsLimitSelection === 'yes'}, enable: nsLimitSelection() === 'yes'\"/>\n        </div>\n    </div>\n\n    <div class=\"control-group\">\n        <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.quota.selectDiskSpaceLimit")), jamonWriter);
    jamonWriter.write(":</label>\n        <div class=\"controls\">\n            <div class=\"radio\">\n              <label>\n                <input type=\"radio\" id=\"dsLimitSelectionNo\" name=\"dsLimitSelection\" value=\"no\"\n                    data-bind=\"checked: dsLimitSelection\"/>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.quota.doNotLimitDiskSpace")), jamonWriter);
    // Focus here goes to #dsLimit, which ties this radio to the input id written next.
    jamonWriter.write("\n              </label>\n            </div>\n\n            <div class=\"radio\">\n              <label>\n                <input type=\"radio\" id=\"dsLimitSelectionYes\" name=\"dsLimitSelection\" value=\"yes\"\n                    data-pass-focus-to=\"#dsLimit\"\n                    data-bind=\"checked: dsLimitSelection\"/>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.quota.limitDiskSpaceTo")), jamonWriter);
    // The unit select binds into dsLimitUnit with option values from 0 for B up to 4 for TB, one
    // step per label. Like the size input, it is enabled only when dsLimitSelection() is 'yes'.
    jamonWriter.write("\n              </label>\n            </div>\n\n            <div class=\"form-inline\">\n              <input type=\"number\" id=\"dsLimit\" name=\"dsLimit\" min=\"1\" class=\"form-control input-mini\"\n                data-bind=\"value: dsLimitStr, css: {number: dsLimitSelection() === 'yes', required: dsLimitSelection === 'yes'}, enable: dsLimitSelection() === 'yes'\"/>\n              <select class=\"form-control input-mini\" id=\"diskspaceUnit\" name=\"diskspaceUnit\"\n                data-bind=\"value: dsLimitUnit, enable: dsLimitSelection() === 'yes'\">\n                <option value=\"4\">TB</option>\n                <option value=\"3\">GB</option>\n                <option value=\"2\">MB</option>\n                <option value=\"1\">KB</option>\n                <option value=\"0\">B</option>\n              </select>\n            </div>\n        </div>\n    </div>\n</form>\n\n");
  }
  
  protected void __jamon_innerUnit__title(final Writer jamonWriter)
    throws IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("ui.manageQuota")), jamonWriter);
    jamonWriter.write("\n");
  }
  
  protected void __jamon_innerUnit__footer(final Writer jamonWriter)
    throws IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    // Unlike the enableOK-gated Save button in the other dialog, this OK button has no enable
    // binding, so saveQuota can be clicked at any time.
    jamonWriter.write("\n    <button data-bind=\"click: saveQuota\" class=\"btn btn-primary\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.ok")), jamonWriter);
    jamonWriter.write("</button>\n");
  }
  
}
