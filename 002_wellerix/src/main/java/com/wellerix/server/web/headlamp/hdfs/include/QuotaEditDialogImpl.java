/*
 * Supplies the body, title and footer of the quota dialog; the dialog frame and buttons such as
 * cancel come from ModalDialogBaseImpl. The body is a form whose data-bind attributes expect a
 * client-side model with path, nsLimitSelection, nsLimitStr, dsLimitSelection, dsLimitStr,
 * dsLimitUnit and saveQuota. Each of its two radio groups chooses either no limit or a limit, and
 * the matching inputs are enabled only for "yes". By default the dialog has id "quotaEdit", starts
 * hidden and is not destroyed on close.
 */
package com.wellerix.server.web.headlamp.hdfs.include;

import com.wellerix.server.web.common.I18n;

public class QuotaEditDialogImpl extends com.wellerix.server.web.common.ModalDialogBaseImpl implements QuotaEditDialog.Intf
{
  /**
   * Copied once in the constructor, after the defaults below have been filled in.
   */
  private final boolean destroyOnClose;
  private final String id;
  private final boolean defaultVisible;

  /**
   * Sets this dialog's three defaults first and then lets the base fill in the rest. Each setter
   * marks its argument as set, so the base call that follows leaves these three values alone.
   */
  protected static QuotaEditDialog.ImplData __jamon_setOptionalArguments(QuotaEditDialog.ImplData p_implData)
  {
    if(! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    if(! p_implData.getId__IsNotDefault())
    {
      p_implData.setId("quotaEdit");
    }
    if(! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public QuotaEditDialogImpl(org.jamon.TemplateManager p_templateManager, QuotaEditDialog.ImplData p_implData)
  {
    // The base class receives ImplData with every default already applied, and the fields are read
    // only after that.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    destroyOnClose = p_implData.getDestroyOnClose();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
  }
  
  /**
   * Form body: the directory path, a file-count limit choice and a disk-space limit choice.
   */
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form class=\"form-inline\">\n    <div class=\"input\">\n        <label>\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.directory")) , jamonWriter);
    // The path is filled in on the client through the text binding, not on the server.
    jamonWriter.write(":\n            <b data-bind=\"text: path\"></b>\n        </label>\n    </div>\n\n    <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.quota.selectFileCountLimit")) , jamonWriter);
    jamonWriter.write(":</label>\n    <div class=\"control-group\">\n        <div class=\"controls\">\n            <label class=\"radio\">\n                <input type=\"radio\" id=\"nsLimitSelectionNo\" name=\"nsLimitSelection\" value=\"no\"\n                    data-bind=\"checked: nsLimitSelection\"/>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.quota.doNotLimitFileCount")) , jamonWriter);
    jamonWriter.write("\n            </label>\n\n            <br/>\n\n            <label class=\"radio\">\n                <input type=\"radio\" id=\"nsLimitSelectionYes\" name=\"nsLimitSelection\" value=\"yes\"\n                    data-bind=\"checked: nsLimitSelection\"/>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.quota.limitFileCountTo")) , jamonWriter);
    // The count field takes the number class and becomes enabled only while nsLimitSelection() is
    // "yes".
    jamonWriter.write("\n            </label>\n            <input type=\"text\" name=\"nsLimit\" class=\"input-small\"\n            data-bind=\"value: nsLimitStr, css: {number: nsLimitSelection() === 'yes', required: nsLimitSelection === 'yes'}, enable: nsLimitSelection() === 'yes'\"/>\n        </div>\n    </div>\n\n    <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.quota.selectDiskSpaceLimit")) , jamonWriter);
    jamonWriter.write(":</label>\n    <div class=\"control-group\">\n        <div class=\"controls\">\n            <label class=\"radio\">\n                <input type=\"radio\" id=\"dsLimitSelectionNo\" name=\"dsLimitSelection\" value=\"no\"\n                    data-bind=\"checked: dsLimitSelection\"/>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.quota.doNotLimitDiskSpace")) , jamonWriter);
    jamonWriter.write("\n            </label>\n\n            <br/>\n\n            <label class=\"radio\">\n                <input type=\"radio\" id=\"dsLimitSelectionYes\" name=\"dsLimitSelection\" value=\"yes\"\n                    data-bind=\"checked: dsLimitSelection\"/>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.quota.limitDiskSpaceTo")) , jamonWriter);
    // The disk-space field and the unit select are both enabled only while dsLimitSelection() is
    // "yes". Option values run from 4 for TB down to 0 for B, one step per unit, so choosing GB
    // sets dsLimitUnit to "3".
    jamonWriter.write("\n            </label>\n\n            <input type=\"text\" name=\"dsLimit\" class=\"input-mini\"\n                data-bind=\"value: dsLimitStr, css: {number: dsLimitSelection() === 'yes', required: dsLimitSelection === 'yes'}, enable: dsLimitSelection() === 'yes'\"/>\n            <select class=\"input-mini\" id=\"diskspaceUnit\" name=\"diskspaceUnit\"\n                data-bind=\"value: dsLimitUnit, enable: dsLimitSelection() === 'yes'\">\n                <option value=\"4\">TB</option>\n                <option value=\"3\">GB</option>\n                <option value=\"2\">MB</option>\n                <option value=\"1\">KB</option>\n                <option value=\"0\">B</option>\n            </select>\n        </div>\n    </div>\n</form>\n\n");
  }
  
  /**
   * Title text from I18n "ui.manageQuota", HTML-escaped.
   */
  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("ui.manageQuota")) , jamonWriter);
    jamonWriter.write("\n");
  }
  
  /**
   * An OK button bound to saveQuota, followed by the base template's cancel button.
   */
  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<button data-bind=\"click: saveQuota\" class=\"btn btn-primary\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.ok")) , jamonWriter);
    jamonWriter.write("</button>\n    ");
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n");
  }
}
