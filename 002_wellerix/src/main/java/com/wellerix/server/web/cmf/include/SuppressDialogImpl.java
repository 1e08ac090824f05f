/*
 * Renders a Bootstrap modal that suppresses or unsuppresses a health test, trigger or
 * configuration validation, with Knockout bindings that read state from the page's view model. The
 * constructor fills in defaults for any optional argument the caller did not set, then copies the
 * values into final fields. The three render methods read those fields to pick which labels to
 * emit. They write the dialog body, the title and the footer. Every translated label passes
 * through HTML escaping before it is written.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

public class SuppressDialogImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements SuppressDialog.Intf
{

  /**
   * Fills in this dialog's own defaults first and only then the base dialog's defaults. Each check
   * tests the ImplData "not default" flag, so a value the caller set explicitly, even false, is
   * kept. For example, if nothing was set, dialogClass becomes "modal-lg" and forValidation
   * becomes false. Because these run before the base call, a base default for the same argument
   * can only apply where its own flag check still finds the value unset.
   */
  protected static SuppressDialog.ImplData __jamon_setOptionalArguments(SuppressDialog.ImplData p_implData)
  {
    if (! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    if (! p_implData.getTemplateId__IsNotDefault())
    {
      p_implData.setTemplateId("template-suppress-modal");
    }
    if (! p_implData.getTopLevelModal__IsNotDefault())
    {
      p_implData.setTopLevelModal(true);
    }
    if (! p_implData.getDialogClass__IsNotDefault())
    {
      p_implData.setDialogClass("modal-lg");
    }
    if (! p_implData.getShowModalObservable__IsNotDefault())
    {
      p_implData.setShowModalObservable("modalNotification");
    }
    if (! p_implData.getForValidation__IsNotDefault())
    {
      p_implData.setForValidation(false);
    }
    if (! p_implData.getForHealthTest__IsNotDefault())
    {
      p_implData.setForHealthTest(false);
    }
    // The base defaults must still run, because arguments such as showCloseButton or id have no
    // default in this class.
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  /**
   * The defaults are applied inside the super argument, so by the time the fields below read
   * ImplData it already holds the resolved values.
   */
  public SuppressDialogImpl(org.jamon.TemplateManager p_templateManager, SuppressDialog.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Copied once at construction; later changes to ImplData do not reach this instance.
    dialogClass = p_implData.getDialogClass();
    showModalObservable = p_implData.getShowModalObservable();
    templateId = p_implData.getTemplateId();
    defaultVisible = p_implData.getDefaultVisible();
    topLevelModal = p_implData.getTopLevelModal();
    forValidation = p_implData.getForValidation();
    forHealthTest = p_implData.getForHealthTest();
  }
  
  private final String dialogClass;
  private final String showModalObservable;
  private final String templateId;
  private final boolean defaultVisible;
  private final boolean topLevelModal;
  private final boolean forValidation;
  private final boolean forHealthTest;
  /**
   * Writes the dialog body as a form. Each control group binds to view-model members such as
   * suppressionConfig, message, configSuppressed, hasContainerConfig and comment, which the page
   * must supply for the bindings to resolve.
   */
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form class=\"form-horizontal\">\n<div class=\"control-group\">\n  <label class=\"control-label\">\n    ");
    // forHealthTest and forValidation are independent. If both are false the first label is empty,
    // and if both are true the two label texts appear side by side. The health-test branch defers
    // the trigger-or-test choice to the browser through the isTrigger binding.
    if (forHealthTest)
    {
      jamonWriter.write("\n      <!-- ko if: isTrigger -->");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        I18n.t("label.trigger")
        ), jamonWriter);
      jamonWriter.write("<!-- /ko -->\n      <!-- ko ifnot: isTrigger -->");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        I18n.t("label.healthTest")
        ), jamonWriter);
      jamonWriter.write("<!-- /ko -->\n    ");
    }
    jamonWriter.write("\n    ");
    if (forValidation)
    {
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        I18n.t("label.actionables.validation")
        ), jamonWriter);
    }
    // The current-message row is hidden while message is empty, using the underscore-style isEmpty
    // helper, which must be present in the page.
    jamonWriter.write("\n  </label>\n  <div class=\"controls\">\n    <div class=\"help-block\" data-bind=\"text: suppressionConfig.displayName\"></div>\n  </div>\n</div>\n\n<div class=\"control-group\" data-bind=\"visible: !_.isEmpty(message)\">\n  <label class=\"control-label\">\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
      I18n.t("label.currentMessage")
      ), jamonWriter);
    // The suppress and unsuppress rows start with display:none, so neither shows before Knockout
    // applies its visible bindings. After that, exactly one is shown depending on
    // configSuppressed.
    jamonWriter.write("\n  </label>\n  <div class=\"controls\">\n    <div class=\"help-block\" data-bind=\"text: message\"></div>\n  </div>\n</div>\n\n<div class=\"control-group\" data-bind=\"visible: !configSuppressed()\" style=\"display: none;\">\n  <label class=\"control-label\">\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
      I18n.t("label.suppressFor")
      ), jamonWriter);
    // The container checkbox appears only when hasContainerConfig holds. It reuses the "suppress
    // for" label and adds the container's own label text after it.
    jamonWriter.write("\n  </label>\n  <div class=\"controls\">\n    <div class=\"help-block\" data-bind=\"text: suppressionConfig.configDetails.label\"></div>\n    <!-- ko if: hasContainerConfig -->\n    <div class=\"checkbox field-label\"><label><input type=\"checkbox\" data-bind=\"checked: suppressForContainer\"/>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
      I18n.t("label.suppressFor")
      ), jamonWriter);
    jamonWriter.write(" <!-- ko text: suppressionConfig.containerConfigDetails.label --><!-- /ko --></label></div>\n    <!-- /ko -->\n  </div>\n</div>\n\n<div class=\"control-group\" data-bind=\"visible: configSuppressed\" style=\"display: none;\">\n  <label class=\"control-label\">\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
      I18n.t("label.unsuppressFor")
      ), jamonWriter);
    // When suppressed, the row shows the container label only if a container config exists and its
    // value() is truthy; otherwise it shows the plain config label.
    jamonWriter.write("\n  </label>\n  <div class=\"controls\">\n    <!-- ko if: !hasContainerConfig || !suppressionConfig.containerConfigDetails.value() -->\n    <div class=\"help-block\" data-bind=\"text: suppressionConfig.configDetails.label\"></div>\n    <!-- /ko -->\n    <!-- ko if: hasContainerConfig && suppressionConfig.containerConfigDetails.value() -->\n    <div class=\"help-block\" data-bind=\"text: suppressionConfig.containerConfigDetails.label\"></div>\n    <!-- /ko -->\n  </div>\n</div>\n\n<div class=\"control-group\">\n  <label class=\"control-label\">\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
      I18n.t("label.comment")
      ), jamonWriter);
    jamonWriter.write("\n  </label>\n  <div class=\"controls\">\n    <textarea rows=\"3\" data-bind=\"textInput: comment\" class=\"form-control input-block-level\"></textarea>\n  </div>\n</div>\n</form>\n\n");
  }
  /**
   * Emits two Knockout blocks, one for the unsuppressed state and one for the suppressed state.
   * Each repeats the same flag checks as the body, so the title switches between suppress and
   * unsuppress wording without a re-render.
   */
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<!-- ko ifnot: configSuppressed -->\n  ");
    if (forHealthTest)
    {
      jamonWriter.write("\n    <!-- ko if: isTrigger -->");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        I18n.t("label.suppressTrigger")
        ), jamonWriter);
      jamonWriter.write("<!-- /ko -->\n    <!-- ko ifnot: isTrigger -->");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        I18n.t("label.suppressHealthTest")
        ), jamonWriter);
      jamonWriter.write("<!-- /ko -->\n  ");
    }
    jamonWriter.write("\n  ");
    if (forValidation)
    {
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        I18n.t("label.suppressConfigurationValidation")
        ), jamonWriter);
    }
    jamonWriter.write("\n  <!-- /ko -->\n  <!-- ko if: configSuppressed -->\n  ");
    if (forHealthTest)
    {
      jamonWriter.write("\n    <!-- ko if: isTrigger -->");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        I18n.t("label.unsuppressTrigger")
        ), jamonWriter);
      jamonWriter.write("<!-- /ko -->\n    <!-- ko ifnot: isTrigger -->");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        I18n.t("label.unsuppressHealthTest")
        ), jamonWriter);
      jamonWriter.write("<!-- /ko -->\n  ");
    }
    jamonWriter.write("\n  ");
    if (forValidation)
    {
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
        I18n.t("label.unsuppressConfigurationValidation")
        ), jamonWriter);
    }
    jamonWriter.write("\n  <!-- /ko -->\n");
  }
  /**
   * The spinner is bound to loading. Cancel and Confirm call onSuppressionModalClose and
   * onSuppressionModalOk on the view model, so the actual suppression request is made by script
   * rather than by this class.
   */
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"pull-left\" data-bind=\"spinner: { spin: loading, size: 'sm' }\"></div>\n  <div class=\"pull-right override-buttons\">\n    <button class=\"btn btn-link\" data-bind=\"click: onSuppressionModalClose\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
      I18n.t("label.cancel")
      ), jamonWriter);
    jamonWriter.write("</button>\n    <button class=\"btn btn-primary\" data-bind=\"click: onSuppressionModalOk\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(
      I18n.t("label.confirm")
      ), jamonWriter);
    jamonWriter.write("</button>\n  </div>\n");
  }
}
