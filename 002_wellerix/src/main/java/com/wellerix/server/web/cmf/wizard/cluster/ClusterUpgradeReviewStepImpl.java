/*
 * Renders the review step of the cluster upgrade wizard as HTML into a Writer. The output has two
 * alternative headings, a form with three upgrade-mode radio buttons, rolling-restart batch
 * settings with an expandable advanced section, and warning boxes tied to the chosen mode. Each
 * visible text is looked up through I18n.t and written between fixed markup chunks, so the page
 * order matches the order of the write calls. Every element is always written, and data-bind
 * attributes let a client-side view model decide visibility, enabling and validation state. That
 * model exposes supportsRollingUpgrade, isMajorUpgrade and upgradeMode.
 */
package com.wellerix.server.web.cmf.wizard.cluster;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Writes only the body of this step through child_render_1. Its optional arguments must be
 * defaulted while it is being built.
 */
public class ClusterUpgradeReviewStepImpl
  extends WizardStepBaseImpl
  implements ClusterUpgradeReviewStep.Intf
{
  /**
   * This step declares no optional arguments of its own, so it only delegates to the parent step's
   * defaults. It returns the same object so the constructor can use the call inline.
   */
  protected static ClusterUpgradeReviewStep.ImplData __jamon_setOptionalArguments(ClusterUpgradeReviewStep.ImplData p_implData)
  {
    WizardStepBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ClusterUpgradeReviewStepImpl(TemplateManager p_templateManager, ClusterUpgradeReviewStep.ImplData p_implData)
  {
    // The defaults are applied inside the super call because Java allows no statement before
    // super(...).
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  /**
   * If the writer throws an IOException, rendering stops and the markup already written stays in
   * the writer.
   */
  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    // The two headings are mutually exclusive. The first shows only for a major upgrade without
    // rolling support, and the second shows in every other case. For example, a major upgrade that
    // supports rolling gets the second heading and the form.
    jamonWriter.write("<h2 data-bind=\"visible: !supportsRollingUpgrade() && isMajorUpgrade()\">");
    // Escaping.HTML escapes the translated text as it is written, so a character such as < in a
    // message shows literally.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.review.shutdownCluster")), jamonWriter);
    jamonWriter.write("</h2>\n<h2 data-bind=\"visible: supportsRollingUpgrade() || !isMajorUpgrade()\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.review.upgradeMode")), jamonWriter);
    // All three radios share the name upgradeReviewMode and bind checked to upgradeMode. Each
    // radio's value comes from a model constant, so selecting one stores that constant in
    // upgradeMode. The rolling radio is hidden when supportsRollingUpgrade is false.
    jamonWriter.write("</h2>\n\n<form class=\"well\" data-bind=\"visible: supportsRollingUpgrade() || !isMajorUpgrade()\">\n  <div class=\"controls-group\">\n    <div class=\"controls\">\n      <div class=\"radio\" data-bind=\"visible: supportsRollingUpgrade\">\n        <label>\n        <input type=\"radio\" name=\"upgradeReviewMode\" data-bind=\"checked: upgradeMode, attr: { value : ROLLING_RESTART_MODE }\" />\n        ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.review.upgradeMode.rollingRestart")), jamonWriter);
    jamonWriter.write("\n        </label>\n      </div>\n        <div class=\"help-block\" data-bind=\"visible: supportsRollingUpgrade\">\n          ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.review.rollingUpgrade.text")), jamonWriter);
    // The batch-size group gets the error class whenever isSlaveBatchSizeValid() is false. Its
    // message asks for a positive number, while the sleep and threshold fields below accept zero.
    jamonWriter.write("<br/>\n\n          <div class=\"form-horizontal\">\n            <div class=\"control-group\" data-bind=\"css: {error: !isSlaveBatchSizeValid()}\">\n              <label class=\"control-label\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.batchSize")), jamonWriter);
    // The enable binding makes the field editable only in rolling mode. afterkeydown pushes each
    // keystroke into the model, so validation reacts while typing. The inline error starts as
    // display none so it stays hidden until the bindings run.
    jamonWriter.write("</label>\n              <div class=\"controls\">\n                <input class=\"form-control input-mini number alignRight\" type=\"text\"\n                data-bind=\"enable: rollingRestartSelected, value: slaveBatchSize, valueUpdate: 'afterkeydown'\" />\n                <span class=\"help-inline\" style=\"display: none\" data-bind=\"visible: !isSlaveBatchSizeValid()\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.positiveNumericValueRequired")), jamonWriter);
    jamonWriter.write("</span>\n                <span class=\"help-block\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.rollingRestartHelp.batchSize")), jamonWriter);
    // Clicking flips showAdvanced. The chevron then gets the down class, and slideVisible reveals
    // the sleep and failure-threshold fields.
    jamonWriter.write("</span>\n              </div>\n            </div>\n\n            <a href=\"#\" class=\"Toggler\" data-bind=\"click: toggleShowAdvanced\">\n              <i class=\"cui-chevron\" data-bind=\"css: {'cui-chevron-down': showAdvanced}\"></i>\n              ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.advancedOptions")), jamonWriter);
    jamonWriter.write("\n            </a>\n\n            <div data-bind=\"slideVisible: showAdvanced\">\n\n              <div class=\"control-group\" data-bind=\"css: {error: !isSleepSecondsValid()}\">\n                <label class=\"control-label\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.sleepBetweenBatches")), jamonWriter);
    jamonWriter.write("</label>\n                <div class=\"controls\">\n                  <input class=\"form-control input-mini number alignRight\" type=\"text\"\n                  data-bind=\"enable: rollingRestartSelected, value: sleepSeconds, valueUpdate: 'afterkeydown'\" />\n                  <span class=\"help-inline\" style=\"display: none\" data-bind=\"visible: !isSleepSecondsValid()\">");
    // This field uses the non-negative message, so a sleep of 0 seconds between batches passes
    // validation.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.nonNegativeNumericValueRequired")), jamonWriter);
    jamonWriter.write("</span>\n                  <span class=\"help-block\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.rollingRestartHelp.sleepSeconds")), jamonWriter);
    jamonWriter.write("</span>\n                </div>\n              </div>\n\n              <div class=\"control-group\" data-bind=\"css: {error: !isSlaveFailCountThresholdValid()}\">\n                <label class=\"control-label\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.failedThreshold")), jamonWriter);
    jamonWriter.write("</label>\n                <div class=\"controls\">\n                  <input class=\"form-control input-mini number alignRight\" type=\"text\"\n                  data-bind=\"enable: rollingRestartSelected, value: slaveFailCountThreshold, valueUpdate: 'afterkeydown'\" />\n                  <span class=\"help-inline\" style=\"display: none\" data-bind=\"visible: !isSlaveFailCountThresholdValid()\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.nonNegativeNumericValueRequired")), jamonWriter);
    jamonWriter.write("</span>\n                  <span class=\"help-block\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.rollingRestartHelp.failedThreshold")), jamonWriter);
    // The regular-restart radio has no visibility binding, so it shows whenever the form does.
    jamonWriter.write("</span>\n                </div>\n              </div>\n            </div><!-- slideVisible: showAdvanced -->\n          </div><!-- rollingRestartSelected -->\n        </div>\n\n      <div class=\"radio\">\n        <label>\n        <input type=\"radio\" name=\"upgradeReviewMode\" data-bind=\"checked: upgradeMode, attr: { value : REGULAR_RESTART_MODE }\" />\n        ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.review.upgradeMode.regularRestart")), jamonWriter);
    jamonWriter.write("\n        </label>\n        <span class=\"help-inline\">(");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.review.regularRestart.text")), jamonWriter);
    // The manual-upgrade-only choice is offered only when isMajorUpgrade() is false.
    jamonWriter.write(")</span>\n      </div>\n\n      <div class=\"radio\" data-bind=\"visible: !isMajorUpgrade()\">\n        <label>\n        <input type=\"radio\" name=\"upgradeReviewMode\" data-bind=\"checked: upgradeMode, attr: { value : MANUAL_UPGRADE_ONLY_MODE }\"/>\n        ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.review.manualUpgradeOnly")), jamonWriter);
    jamonWriter.write("\n        <span class=\"help-inline bold\">(");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.review.manualUpgradeOnly.text")), jamonWriter);
    jamonWriter.write(")</span>\n        </label>\n        <p class=\"help-block\">");
    // Escaping.NONE writes the translation unchanged, so any markup inside the message renders as
    // markup instead of escaped text.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.review.skipRestart")), jamonWriter);
    jamonWriter.write("</p>\n      </div>\n    </div>\n  </div><!-- controls-group -->\n</form>\n\n<div class=\"alert alert-block\" data-bind=\"visible: isUpgradeAndSkipRestart\">\n  <p><i class=\"warn fa fa-warning\"></i> ");
    // The help link built from the "cm-upgrade" topic is passed to I18n.t as a formatting argument
    // of the message. The box shows only while isUpgradeAndSkipRestart is true.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.review.skipRestart2", CmfPath.Help.generateTinyUrlWithMajor("cm-upgrade"))), jamonWriter);
    // This warning and the next compare upgradeMode() strictly with different constants, so at
    // most one of them shows. Manual-upgrade-only mode shows neither.
    jamonWriter.write("</p>\n</div>\n\n<div class=\"alert alert-block\" data-bind=\"visible: upgradeMode() === ROLLING_RESTART_MODE\">\n  <p><i class=\"warn fa fa-warning\"></i> <span>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.review.rolling.text")), jamonWriter);
    jamonWriter.write("</span></p>\n</div>\n\n<div class=\"alert alert-block\" data-bind=\"visible: upgradeMode() === REGULAR_RESTART_MODE\">\n  <p><i class=\"warn fa fa-warning\"></i> <span>");
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.command.cluster.upgrade.serviceWarning")), jamonWriter);
    jamonWriter.write("</span></p>\n</div>\n");
  }
}
