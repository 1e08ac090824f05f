/*
 * Renders the body, title and footer of a modal dialog that asks which mode to use when a parcel
 * change needs services restarted. The HTML carries Knockout bindings that read the
 * parcelRestartInfo view model, and every translated string passes through HTML escaping before it
 * is written. The static defaults method runs inside the constructor's super call, so the base
 * dialog and the cached fields both see the filled-in optional arguments. The base dialog calls
 * the three rendering methods to fill its slots: the body, the title and the footer with its
 * buttons.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ParcelRestartInfoDialogImpl
  extends ModalDialogBaseImpl
  implements ParcelRestartInfoDialog.Intf
{
  
  /**
   * Fills each optional argument the caller left unset with this dialog's own default: hidden at
   * first, kept after close, and a fixed CSS class and id. It then passes the same ImplData to the
   * base class so that it can default its own arguments. It returns the same object, which lets it
   * be used inline as the super-constructor argument.
   */
  protected static ParcelRestartInfoDialog.ImplData __jamon_setOptionalArguments(ParcelRestartInfoDialog.ImplData p_implData)
  {
    if(!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if(!p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("parcel-restart-info-dialog modal-lg");
    }
    if(!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("parcelRestartInfoDialog");
    }
    if(!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    // Runs after this dialog's defaults are set, so the base class sees the values chosen here
    // rather than its own for these arguments.
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  /**
   * Each of these holds either the caller's value or the default above, because they are read only
   * after the defaults have been applied.
   */
  final private String dialogClass;
  final private String id;
  final private boolean defaultVisible;
  final private boolean destroyOnClose;
  
  public ParcelRestartInfoDialogImpl(TemplateManager p_manager, ParcelRestartInfoDialog.ImplData p_implData)
  {
    // The defaults must be applied inside the super call, which is the only place they can run
    // before the base constructor uses the ImplData.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    dialogClass = p_implData.getDialogClass();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
    destroyOnClose = p_implData.getDestroyOnClose();
  }
  
  @Override
  protected void child_render_1(Writer jamonWriter) throws IOException
  {
    // Inside the "with" block every binding resolves against parcelRestartInfo. When
    // servicesToRestart is empty, only the plain confirmation paragraph is shown; otherwise the
    // service list and the mode choices are shown.
    jamonWriter.write("<!-- ko with: parcelRestartInfo -->\n<p data-bind=\"visible: servicesToRestart().length == 0\">\n  ");
    // HTML escaping makes characters such as < or & in a translation appear as text rather than
    // markup.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.areYouSure")), jamonWriter);
    jamonWriter.write("\n</p>\n\n<div data-bind=\"visible: servicesToRestart().length > 0\">\n  <div data-bind=\"visible: servicesToRestart().length > 0\">\n    <p >");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.parcel.servicesRequireRestart")), jamonWriter);
    // All three radios share the name parcelRestartMode and bind to the same observable, so
    // exactly one value among rollingRestart, restart and activateOnly is selected. The rolling
    // option and its settings appear only when rollingRestartVisible is true.
    jamonWriter.write("</p>\n    <ul class=\"list-unstyled unstyled list-inline inline\">\n      <!-- ko foreach: serviceDisplayNames -->\n      <li data-bind=\"text: $data\"></li>\n      <!-- /ko -->\n    </ul>\n  </div>\n\n  <br/>\n\n  <div class=\"control-group\">\n    <div class=\"controls\">\n      <!-- ko if: rollingRestartVisible -->\n      <div class=\"radio\">\n        <label>\n          <input type=\"radio\" name=\"parcelRestartMode\" data-bind=\"checked: parcelRestartMode\" value=\"rollingRestart\"/> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.rollingRestart")), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n\n      <div class=\"form-horizontal\">\n        <div class=\"control-group\" data-bind=\"css: {error: !isSlaveBatchSizeValid()}\">\n          <label class=\"control-label\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.batchSize")), jamonWriter);
    // The settings inputs stay disabled unless rolling restart is selected. The afterkeydown
    // option updates the observable on each keystroke, so the error style and help text follow
    // validity while the user types.
    jamonWriter.write("</label>\n          <div class=\"controls\">\n            <input class=\"form-control input-mini number alignRight\" type=\"text\"\n            data-bind=\"enable: rollingRestartSelected, value: slaveBatchSize, valueUpdate: 'afterkeydown'\" />\n            <span class=\"help-inline\" style=\"display: none\" data-bind=\"visible: !isSlaveBatchSizeValid()\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.positiveNumericValueRequired")), jamonWriter);
    jamonWriter.write("</span>\n            <span class=\"help-block\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.rollingRestartHelp.batchSize")), jamonWriter);
    jamonWriter.write("</span>\n          </div>\n        </div>\n\n        <div class=\"control-group\" data-bind=\"css: {error: !isSleepSecondsValid()}\">\n          <label class=\"control-label\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.sleepBetweenBatches")), jamonWriter);
    jamonWriter.write("</label>\n          <div class=\"controls\">\n            <input class=\"form-control input-mini number alignRight\" type=\"text\"\n            data-bind=\"enable: rollingRestartSelected, value: sleepSeconds, valueUpdate: 'afterkeydown'\" />\n            <span class=\"help-inline\" style=\"display: none\" data-bind=\"visible: !isSleepSecondsValid()\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.nonNegativeNumericValueRequired")), jamonWriter);
    jamonWriter.write("</span>\n            <span class=\"help-block\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.rollingRestartHelp.sleepSeconds")), jamonWriter);
    jamonWriter.write("</span>\n          </div>\n        </div>\n\n        <div class=\"control-group\" data-bind=\"css: {error: !isSlaveFailCountThresholdValid()}\">\n          <label class=\"control-label\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.failedThreshold")), jamonWriter);
    jamonWriter.write("</label>\n          <div class=\"controls\">\n            <input class=\"form-control input-mini number alignRight\" type=\"text\"\n            data-bind=\"enable: rollingRestartSelected, value: slaveFailCountThreshold, valueUpdate: 'afterkeydown'\" />\n            <span class=\"help-inline\" style=\"display: none\" data-bind=\"visible: !isSlaveFailCountThresholdValid()\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.nonNegativeNumericValueRequired")), jamonWriter);
    jamonWriter.write("</span>\n            <span class=\"help-block\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.rollingRestartHelp.failedThreshold")), jamonWriter);
    // The plain restart option has its own visibility flag, independent of the rolling one.
    jamonWriter.write("</span>\n          </div>\n        </div>\n      </div><!-- .form-horizontal -->\n      <!-- /ko -->\n\n      <!-- ko if: restartVisible -->\n      <div class=\"radio\"><label><input type=\"radio\" name=\"parcelRestartMode\" data-bind=\"checked: parcelRestartMode\" value=\"restart\"/> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.restart")), jamonWriter);
    // The activate-only radio appears when either restart option is shown. Its label switches
    // between activate and deactivate wording according to isActivate, while the submitted value
    // stays activateOnly.
    jamonWriter.write("</label></div>\n      <!-- /ko -->\n\n      <!-- ko if: rollingRestartVisible() || restartVisible() -->\n      <div class=\"radio\">\n        <label>\n          <input type=\"radio\" name=\"parcelRestartMode\" data-bind=\"checked: parcelRestartMode\" value=\"activateOnly\"/>\n            <span data-bind=\"visible: isActivate\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.activateOnly")), jamonWriter);
    jamonWriter.write("</span>\n            <span data-bind=\"visible: !isActivate()\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.deactivateOnly")), jamonWriter);
    jamonWriter.write("</span>\n        </label>\n      </div>\n      <!-- /ko -->\n    </div>\n  </div>\n</div>\n<!-- /ko -->\n\n");
  }
  
  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    // The title text comes from the view model's title observable, so the same dialog can show a
    // different heading for each action.
    jamonWriter.write("<span data-bind=\"text: title\"></span>\n");
  }
  
  @Override
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    // The error span is shown only while errorMessage holds a non-empty value.
    jamonWriter.write("<!-- ko with: parcelRestartInfo -->\n<span class=\"error\" data-bind=\"visible: errorMessage, text: errorMessage\"></span>\n<!-- /ko -->\n\n");
    __jamon_innerUnit__cancelButton(jamonWriter);
    // There is one OK button per mode, and each is visible only when its mode is selected (and,
    // for the two restart modes, available). So at most one OK button shows at a time, and it
    // calls the matching click handler. These bindings sit outside the "with" block, so they name
    // parcelRestartInfo explicitly. Only the rolling-restart button is also disabled until isValid
    // passes.
    jamonWriter.write("\n\n<button class=\"btn btn-primary\" data-bind=\"enable: parcelRestartInfo.isValid(), visible: parcelRestartInfo.rollingRestartAvailable() && parcelRestartInfo.rollingRestartSelected(), click: onClickRollingRestart\">\n");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.ok")), jamonWriter);
    // Each button repeats the spinner bound to isRunning, so whichever button is visible shows
    // progress.
    jamonWriter.write("\n<!-- ko with: parcelRestartInfo -->\n  <i data-bind=\"spinner: { spin: isRunning }\"></i>\n<!-- /ko -->\n</button>\n\n<button class=\"btn btn-primary\" data-bind=\"visible: parcelRestartInfo.restartAvailable() && parcelRestartInfo.restartSelected(), click: onClickRestart\">\n");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.ok")), jamonWriter);
    jamonWriter.write("\n<!-- ko with: parcelRestartInfo -->\n  <i data-bind=\"spinner: { spin: isRunning }\"></i>\n<!-- /ko -->\n</button>\n\n<button class=\"btn btn-primary\" data-bind=\"visible: parcelRestartInfo.activateOnlySelected(), click: onClickActivateOnly\">\n");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.ok")), jamonWriter);
    jamonWriter.write("\n<!-- ko with: parcelRestartInfo -->\n  <i data-bind=\"spinner: { spin: isRunning }\"></i>\n<!-- /ko -->\n</button>\n");
  }
  
}
