/*
 * Renders a knockout-bound modal for editing a directory quota. The file-count and disk-space
 * limits are each a "no limit" or "limit to" radio pair, and a value input shows only when "yes"
 * is selected. The constructor first fills in defaults for the id, visibility and destroy options,
 * then hands the data to the base dialog. The base then calls child_render_1 for the body, and the
 * title and footer units for the header and buttons. Localized labels are HTML-escaped, and the
 * byte-unit list is written as JSON inside a component attribute.
 */
package com.wellerix.server.web.cmf.reports.diskUsage.include;

import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

public class QuotaEditDialog3Impl
  extends ModalDialogBaseImpl
  implements QuotaEditDialog3.Intf
{
  /**
   * These fields hold the option values after the defaults below have been applied.
   */
  private final String id;
  private final boolean defaultVisible;
  private final boolean destroyOnClose;
  
  /**
   * A default is set only when the caller did not supply that argument. For example, no id gives
   * "quotaEditDialog3", while an explicit id is kept. The base defaults run last, after this
   * template's own values are in place.
   */
  protected static QuotaEditDialog3.ImplData __jamon_setOptionalArguments(QuotaEditDialog3.ImplData p_implData)
  {
    
    if (! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("quotaEditDialog3");
    }
    if (! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public QuotaEditDialog3Impl(org.jamon.TemplateManager p_templateManager, QuotaEditDialog3.ImplData p_implData)
  {
    // The defaults must be filled in before the base constructor sees the data, which is why the
    // static call sits inside the super arguments.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
  
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    
    // JSON list of byte units and their scales, passed to the units input component
    String units = JsonUtil2.valueAsString(ParamUnits.BYTES.getRelatedUnitsWithScales());
    // Every data-bind in the form resolves against viewModel because of this ko with block, and it
    // must be closed by the /ko comment at the end.
    jamonWriter.write("<!-- ko with: viewModel -->\n<form class=\"form-horizontal\">\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.fileSearch.quota.filecount")), jamonWriter);
    // The "no limit" file-count option is disabled when isRoot is true, so a root directory always
    // keeps a file-count limit choice.
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <div class=\"radio\">\n        <label>\n        <input type=\"radio\" value=\"no\" data-bind=\"checked: nsLimitSelection, disable: isRoot\"/>\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.quota.doNotLimitFileCount")), jamonWriter);
    // data-pass-focus-to names the text input inside .nsLimitContainer, so renaming that class
    // breaks the focus hand-off.
    jamonWriter.write("\n        </label>\n      </div>\n\n      <div class=\"radio\">\n        <label>\n        <input type=\"radio\" value=\"yes\"\n        data-pass-focus-to=\".nsLimitContainer input\"\n        data-bind=\"checked: nsLimitSelection\"/>\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.quota.limitFileCountTo")), jamonWriter);
    // The count input is shown only while nsLimitSelection() equals 'yes', and the number css
    // class is added under that same condition.
    jamonWriter.write("\n        </label>\n      </div>\n\n      <div class=\"nsLimitContainer\" data-bind=\"visible: nsLimitSelection() === 'yes'\">\n        <input type=\"text\" class=\"form-control input-medium\"\n          data-bind=\"value: nsLimit, css: {number: nsLimitSelection() === 'yes', required: nsLimitSelection === 'yes'}\"/>\n      </div>\n    </div>\n  </div>\n\n  <div class=\"control-group\">\n    <label class=\"control-label\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.fileSearch.quota.disk")), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"controls\">\n      <div class=\"radio\">\n      <label>\n        <input type=\"radio\" value=\"no\" data-bind=\"checked: dsLimitSelection\"/>\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.quota.doNotLimitDiskSpace")), jamonWriter);
    jamonWriter.write("\n      </label>\n      </div>\n\n      <div class=\"radio\">\n      <label>\n        <input type=\"radio\" value=\"yes\"\n        data-pass-focus-to=\".dsLimitContainer input\"\n        data-bind=\"checked: dsLimitSelection\"/>\n        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.quota.limitDiskSpaceTo")), jamonWriter);
    // The component evaluates defaultScale as 1024*1024*1024 = 1073741824, so a bare number
    // entered into dsLimit is scaled as gibibytes by default.
    jamonWriter.write("\n      </label>\n      </div>\n\n      <div class=\"dsLimitContainer form-inline\" data-bind=\"visible: dsLimitSelection() === 'yes'\">\n        <ko-input-with-units params=\"value: dsLimit, defaultScale: 1024*1024*1024, units: ");
    // STRICT_HTML also escapes the quote characters in the JSON, which keeps it from ending the
    // params attribute early.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(units), jamonWriter);
    jamonWriter.write("\"></ko-input-with-units>\n      </div>\n    </div>\n  </div>\n</form>\n<!-- /ko -->\n\n");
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
    // The footer renders the inherited cancel button first. Save stays disabled until enableOK is
    // true, and its spinner runs while saving is true.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n<button data-bind=\"click: saveQuota, enable: enableOK\" class=\"btn btn-primary\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.save")), jamonWriter);
    jamonWriter.write("\n  <i data-bind=\"spinner: { spin: saving }\"></i>\n</button>\n");
  }
  
}
