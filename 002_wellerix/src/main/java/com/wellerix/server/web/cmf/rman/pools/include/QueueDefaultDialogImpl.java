/*
 * Renders the dialog for default queue settings on top of the modal dialog base. It supplies
 * defaults for five optional arguments, plus a form body, a title and a footer as overrides of the
 * base template's sections. The static defaulting step runs on the argument data before the
 * superclass constructor sees it, and then the constructor copies the resolved values into final
 * fields. The form binds to observables on the Knockout root: a scheduling-policy choice, numeric
 * limits with validity checks, and preemption settings shown and enabled only when preemption is
 * on.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

public class QueueDefaultDialogImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements QueueDefaultDialog.Intf
{


  /**
   * Fills a default only where the caller left the argument unset; for example, an id set to "x"
   * stays "x", otherwise it becomes "queueDefaultDialog". Unless told otherwise, the dialog starts
   * hidden and is not destroyed on close.
   */
  protected static QueueDefaultDialog.ImplData __jamon_setOptionalArguments(QueueDefaultDialog.ImplData p_implData)
  {
    if(!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if(!p_implData.getTemplateId__IsNotDefault())
    {
      p_implData.setTemplateId("tmpl-rman-default-dialog");
    }
    if(!p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("queue-default-dialog modal-lg");
    }
    if(!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("queueDefaultDialog");
    }
    if(!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    // The base's own defaulting runs last, after this template's values are in place, and receives
    // the same data object.
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public QueueDefaultDialogImpl(org.jamon.TemplateManager p_templateManager, QueueDefaultDialog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Read after defaulting, so these fields hold either caller values or the defaults set above.
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    templateId = p_implData.getTemplateId();
    destroyOnClose = p_implData.getDestroyOnClose();
  }

  /**
   * Writes the form body. The three radio inputs share one name and one checked binding, so
   * choosing one sets the policy observable to drf, fair or fifo. Each numeric group gets the
   * error class whenever its validity function returns false, and inputs with valueUpdate
   * afterkeydown revalidate on every keystroke.
   */
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The help link appears only when preemption is off and at least one help link exists; its
    // click handler hides the dialog and returns true so Knockout lets the browser follow the
    // link. The three preemption fields are both hidden and disabled when preemption is off.
    jamonWriter.write("<form class=\"form-horizontal\">\n  <!-- ko with: $root -->\n  <div class=\"control-group\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.defaultQueueSchedulingPolicy'\"></label>\n    <div class=\"controls\">\n      <div class=\"radio\">\n        <label>\n        <input type=\"radio\" name=\"defaultQueueSchedulingPolicy\" value=\"drf\" data-bind=\"checked: defaultQueueSchedulingPolicy\"/>\n        <span>DRF:</span>\n        <span data-bind=\"i18n: 'ui.rman.pool.schedulePolicy.drf.desc'\"></span>\n        </label>\n      </div>\n      <div class=\"radio\">\n        <label>\n        <input type=\"radio\" name=\"defaultQueueSchedulingPolicy\" value=\"fair\" data-bind=\"checked: defaultQueueSchedulingPolicy\"/>\n        <span>FAIR:</span>\n        <span data-bind=\"i18n: 'ui.rman.pool.schedulePolicy.fair.desc'\"></span>\n        </label>\n      </div>\n      <div class=\"radio\">\n        <label>\n        <input type=\"radio\" name=\"defaultQueueSchedulingPolicy\" value=\"fifo\" data-bind=\"checked: defaultQueueSchedulingPolicy\"/>\n        <span>FIFO:</span>\n        <span data-bind=\"i18n: 'ui.rman.pool.schedulePolicy.fifo.desc'\"></span>\n        </label>\n      </div>\n      <span class=\"help-inline\" data-bind=\"i18n: 'ui.rman.pool.message.defaultQueueSchedulingPolicy'\"></span>\n    </div>\n  </div>\n\n  <div class=\"control-group\" data-bind=\"css: { error: !isQueueMaxAppsDefaultValid() }\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.queueMaxAppsDefault'\"></label>\n    <div class=\"controls\">\n      <input type=\"text\" class=\"form-control input-mini number\" min=\"0\" pattern=\"[0-9]+\" data-bind=\"value: queueMaxAppsDefault, valueUpdate: 'afterkeydown'\"></input>\n      <p class=\"help-inline\" data-bind=\"i18n: 'ui.rman.pool.message.queueMaxAppsDefault'\"></p>\n    </div>\n  </div>\n\n  <div class=\"control-group\" data-bind=\"css: { error: !isQueueMaxAMShareDefaultValid() }\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.queueMaxAMShareDefault'\"></label>\n    <div class=\"controls\">\n      <input type=\"text\" class=\"form-control input-mini number\" min=\"0\" data-bind=\"value: queueMaxAMShareDefault, valueUpdate: 'afterkeydown'\"></input>\n      <p class=\"help-inline\" data-bind=\"i18n: 'ui.rman.pool.message.queueMaxAMShareDefault'\"></p>\n    </div>\n  </div>\n  <!-- /ko -->\n\n  <div class=\"control-group\" data-bind=\"visible: !$root.isFairsharePreemptionEnabled()\">\n    <!-- ko if: $root.helpLinks().length > 0 -->\n      <a class=\"AjaxLink\" data-bind=\"click: function() { hide(); return true; }, attr: {href: $root.helpLinks()[0].url}, text: $root.helpLinks()[0].text\"></a>\n    <!-- /ko -->\n    </span>\n  </div>\n\n  <!-- ko with: $root -->\n  <div class=\"control-group\" data-bind=\"visible: $root.isFairsharePreemptionEnabled(), css: { error: !isDefaultFairSharePreemptionThresholdValid() }\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.defaultFairSharePreemptionThreshold'\"></label>\n    <div class=\"controls\">\n      <input type=\"text\" class=\"form-control input-mini number\" data-bind=\"value: defaultFairSharePreemptionThreshold, valueUpdate: 'afterkeydown', disable: !isFairsharePreemptionEnabled()\"></input>\n      <span class=\"help-inline\" data-bind=\"i18n: 'ui.rman.pool.message.defaultFairSharePreemptionThreshold'\"></span>\n    </div>\n  </div>\n\n  <div class=\"control-group\" data-bind=\"visible: $root.isFairsharePreemptionEnabled(), css: { error: !isDefaultFairSharePreemptionTimeoutValid() }\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.defaultFairSharePreemptionTimeout'\"></label>\n    <div class=\"controls\">\n      <input type=\"text\" class=\"form-control input-mini number\" data-bind=\"value: defaultFairSharePreemptionTimeout, valueUpdate: 'afterkeydown', disable: !isFairsharePreemptionEnabled()\"></input>\n      <span class=\"help-inline\" data-bind=\"i18n: 'ui.rman.pool.seconds'\"></span>\n      <span class=\"help-inline\" data-bind=\"i18n: 'ui.rman.pool.message.defaultFairSharePreemptionTimeout'\"></span>\n    </div>\n  </div>\n\n  <div class=\"control-group\" data-bind=\"visible: $root.isFairsharePreemptionEnabled(), css: { error: !isDefaultMinSharePreemptionTimeoutValid() }\">\n    <label class=\"control-label\" data-bind=\"i18n: 'ui.rman.pool.defaultMinSharePreemptionTimeout'\"></label>\n    <div class=\"controls\">\n      <input type=\"text\" class=\"form-control input-mini number\" data-bind=\"textInput: defaultMinSharePreemptionTimeout, disable: !isFairsharePreemptionEnabled()\"></input>\n      <span class=\"help-inline\" data-bind=\"i18n: 'ui.rman.pool.seconds'\"></span>\n      <span class=\"help-inline\" data-bind=\"i18n: 'ui.rman.pool.message.defaultMinSharePreemptionTimeout'\"></span>\n    </div>\n  </div>\n\n  <!-- /ko -->\n</form>\n\n");
  }

  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Title text comes from an i18n key resolved on the client.
    jamonWriter.write("<span data-bind=\"i18n: 'ui.rman.pool.defaultFSSettings'\"></span>\n");
  }

  /**
   * Emits the base's cancel button before the save button, so cancel comes first in the footer.
   */
  protected void __jamon_innerUnit__footer(java.io.Writer jamonWriter)
    throws java.io.IOException
  {

    __jamon_innerUnit__cancelButton(jamonWriter);
    // The save button is enabled and styled as primary only while enableOKButton is true, and its
    // spinner turns while isSaving is true.
    jamonWriter.write("\n  <button class=\"btn btn-default\" data-bind=\"css: { 'btn-primary': enableOKButton, }, click: onOK, enable: enableOKButton\"><span data-bind=\"i18n: 'ui.rman.pool.save'\"></span>\n    <i data-bind=\"spinner: { spin: isSaving }\"></i>\n  </button>\n");
    return;
  }

  final private String dialogClass;

  final private String id;

  final private boolean defaultVisible;

  final private String templateId;

  final private boolean destroyOnClose;

}
