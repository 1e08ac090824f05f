/*
 * Renders the body, title and footer of the modal dialog that edits a resource pool, inside the
 * frame drawn by ModalDialogBaseImpl. The markup carries Knockout bindings: the body is scoped to
 * the view model's queue, and the buttons call its onOK, enableOKButton and isSaving. The
 * constructor first fills in this dialog's default options and only then keeps the cluster's total
 * configured memory. The body writes that memory twice, once as an exact number in an attribute
 * and once in humanized form as text.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

/**
 * Renders the dialog that creates or edits a resource pool: its name, weight, scheduling policy,
 * running application limit and memory bounds, the memory shown against the cluster's total
 * configured memory. The body binds against the pool being edited.
 */
public class QueueDialogImpl
  extends ModalDialogBaseImpl
  implements QueueDialog.Intf
{
  /**
   * Read once at construction. Both the attribute value and the help text come from it.
   */
  private final long totalConfiguredMemory;

  public QueueDialogImpl(TemplateManager p_templateManager, QueueDialog.ImplData p_implData)
  {
    // The options are defaulted inside the super() argument, so the base constructor already sees
    // them. That is also why the helper must be static.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.totalConfiguredMemory = p_implData.getTotalConfiguredMemory();
  }

  /**
   * An option is set only when the caller left it at its default, so explicit values such as
   * another id survive. This dialog's defaults are filled in before the base class fills in its
   * own options.
   */
  protected static QueueDialog.ImplData __jamon_setOptionalArguments(QueueDialog.ImplData p_implData)
  {
    if (!p_implData.getDefaultVisible__IsNotDefault()) {
      p_implData.setDefaultVisible(false);
    }
    if (!p_implData.getTemplateId__IsNotDefault()) {
      p_implData.setTemplateId("tmpl-rman-queue-dialog");
    }
    if (!p_implData.getDialogClass__IsNotDefault()) {
      p_implData.setDialogClass("queue-dialog");
    }
    if (!p_implData.getId__IsNotDefault()) {
      p_implData.setId("queueDialog");
    }
    if (!p_implData.getDestroyOnClose__IsNotDefault()) {
      p_implData.setDestroyOnClose(false);
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    // The Knockout "with" comment scopes every binding up to the matching "/ko" comment to the
    // queue object. For example, "name" resolves to queue.name.
    jamonWriter.write("<form class=\"form-horizontal\">\n  <!-- ko with: queue -->\n");
    field(jamonWriter, "name", "text", "ui.rman.pool.name");
    field(jamonWriter, "weight", "text", "ui.rman.pool.weight");
    // The value binding writes the chosen option's value, "drf", "fair" or "fifo", into
    // schedulingPolicy.
    jamonWriter.write("  <div class=\"control-group\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.schedulingPolicy'\"></label>\n    <div class=\"controls\">\n      <select class=\"form-control\" data-bind=\"value: schedulingPolicy\">\n        <option value=\"drf\">DRF</option>\n        <option value=\"fair\">Fair</option>\n        <option value=\"fifo\">FIFO</option>\n      </select>\n    </div>\n  </div>\n");
    field(jamonWriter, "maxRunningApps", "text", "ui.rman.pool.maxRunningApps");
    field(jamonWriter, "minMemory", "text", "ui.rman.pool.minMemory");
    field(jamonWriter, "maxMemory", "text", "ui.rman.pool.maxMemory");
    jamonWriter.write("  <p class=\"help-block\" data-total-configured-memory=\"");
    // STRICT_HTML also escapes quote characters, which keeps the value inside the double-quoted
    // attribute. The text below needs only HTML escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(totalConfiguredMemory), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.humanizeBytes(totalConfiguredMemory)), jamonWriter);
    jamonWriter.write("</p>\n  <!-- /ko -->\n</form>\n");
  }

  /**
   * Writes one labelled text input bound to the given property, where "afterkeydown" updates the
   * model on each keystroke. The arguments go into the markup unescaped, and every call shown
   * passes fixed literals.
   */
  private void field(Writer jamonWriter, String property, String type, String labelKey)
    throws IOException
  {
    jamonWriter.write("  <div class=\"control-group\">\n    <label class=\"control-label\" data-bind=\"i18n: '" + labelKey
        + "'\"></label>\n    <div class=\"controls\">\n      <input type=\"" + type
        + "\" class=\"form-control\" data-bind=\"value: " + property
        + ", valueUpdate: 'afterkeydown'\"></input>\n    </div>\n  </div>\n");
  }

  /**
   * The title is translated on the client through its i18n key.
   */
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<span data-bind=\"i18n: 'ui.rman.pool.editPool'\"></span>\n");
  }

  /**
   * After the base class's cancel button comes the save button. It is clickable, and styled as
   * primary, only while enableOKButton is true, and its spinner turns while isSaving is true.
   */
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n<button class=\"btn btn-default\" data-bind=\"click: onOK, css: { 'btn-primary': enableOKButton }, enable: enableOKButton\">\n  <span data-bind=\"i18n: 'ui.rman.pool.save'\"></span>\n  <i data-bind=\"spinner: { spin: isSaving }\"></i>\n</button>\n");
  }
}
