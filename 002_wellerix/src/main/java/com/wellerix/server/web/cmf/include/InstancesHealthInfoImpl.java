/*
 * Renders the validation and staleness section of a service page as HTML with Knockout data
 * bindings. The constructor copies the service and the error and warning collections out of the
 * ImplData. renderNoFlush writes its output in this order: a suppress dialog, two client-side
 * templates, a validation container when any message exists, and a staleness banner unless the
 * config is FRESH. It ends with a script that builds the InstancesHealthInfo view model from JSON
 * of both collections and binds it to the container.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.config.ValidationMessage;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;

import java.util.Collection;

public class InstancesHealthInfoImpl extends
    org.jamon.AbstractTemplateImpl
    implements InstancesHealthInfo.Intf
{
  /**
   * Returns the ImplData unchanged, because this template declares no optional arguments and so
   * has no defaults to fill in.
   */
  protected static InstancesHealthInfo.ImplData __jamon_setOptionalArguments(InstancesHealthInfo.ImplData p_implData)
  {
    return p_implData;
  }
  
  public InstancesHealthInfoImpl(org.jamon.TemplateManager p_templateManager, InstancesHealthInfo.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The three values are read once here, so changes made to the ImplData after construction do
    // not reach this instance.
    service = p_implData.getService();
    validationErrors = p_implData.getValidationErrors();
    validationWarnings = p_implData.getValidationWarnings();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The suppress dialog is switched to validation mode before it renders, and it is written
    // ahead of everything else in the section.
    SuppressDialog suppressDialog = new SuppressDialog(getTemplateManager());
    suppressDialog.setForValidation(true);
    suppressDialog.renderNoFlush(jamonWriter);
    // The two text/html script blocks are not displayed by the browser. They define Knockout
    // templates by id, and the bindings in the container below instantiate them, each time with a
    // different data object.
    jamonWriter.write("\n\n<script type=\"text/html\" id=\"template-suppression-toggle\">\n  <div class=\"toggle-suppressed\" data-bind=\"fadeVisible: { value: count() > 0, speed: 'normal' }\" style=\"display:none;\">\n    <a href=\"#\" data-bind=\"click: function() { showingSuppressed(true) },\n      numericI18nText : {\n        singleKey: showI18nKey,\n        multipleKey: showI18nKey,\n        value: count\n      },\n      visible: !showingSuppressed()\"></a>\n    <a href=\"#\" data-bind=\"click: function() { showingSuppressed(false) }, visible: showingSuppressed, text: hideLabel\"></a>\n  </div>\n</script>\n\n<script type=\"text/html\" id=\"template-notification-list\">\n  <div class=\"cmf-alert-panel alert\"  data-bind=\"css: { 'alert-warning': !isError, 'alert-danger' : isError}, visible: activeNotifications().length > 0\" style=\"display: none;\">\n    <i class=\"fa\" data-bind=\"css: { 'error fa-exclamation-circle' : isError, 'warn fa-warning' : !isError }\"></i>\n\n    <strong data-bind=\"numericI18nText : {\n      singleKey: oneI18nKey,\n      multipleKey: multipleI18nKey,\n      value: activeNotifications().length\n    }\"></strong>\n\n    <ul data-bind=\"foreach: activeNotifications\">\n      <li><i class=\"suppressed-warning-icon fa fa-eye-slash\" data-bind=\"visible: suppressed\" title=\"");
    // The suppressed label is written with Escaping.NONE into the title attribute, so the
    // translated text goes out unchanged. The hide labels further down are HTML-escaped instead.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.suppressed") ), jamonWriter);
    jamonWriter.write("\"></i> <span data-bind=\"text: message\"></span><div class=\"notification-controls\" data-bind=\"component: {name: 'ko-notification-controls', params: { notification: $data, instantSuppression: true } }\"></div></li>\n    </ul>\n  </div>\n</script>\n\n");
    // The container, which is the element applyBindings targets later, is written only when at
    // least one error or warning exists.
    if (!validationErrors.isEmpty() || !validationWarnings.isEmpty())
    {
      // The toggle template is used twice, once with error observables and keys and once with
      // warning ones. Each hide label sits inside a single-quoted string within the data-bind
      // attribute.
      jamonWriter.write("\n<div class=\"validation-message-container\">\n\n  <div data-bind=\"template: {\n    name: 'template-suppression-toggle',\n    data: {\n      count: suppressedErrorCount,\n      showingSuppressed: showingSuppressedErrors,\n      showI18nKey: 'ui.showNSuppressedErrors',\n      hideLabel: '");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hideSuppressedErrors") ), jamonWriter);
      jamonWriter.write("'\n    }\n  }\"></div>\n\n  <div data-bind=\"template: {\n    name: 'template-suppression-toggle',\n    data: {\n      count: suppressedWarningCount,\n      showingSuppressed: showingSuppressedWarnings,\n      showI18nKey: 'ui.showNSuppressedWarnings',\n      hideLabel: '");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hideSuppressedWarnings") ), jamonWriter);
      // Errors and warnings share one list template. The isError flag chooses between the
      // alert-danger and alert-warning styles and picks the matching icon.
      jamonWriter.write("'\n    }\n  }\"></div>\n\n  <div data-bind=\"template: {\n    name: 'template-notification-list',\n    data: {\n      isError: true,\n      activeNotifications: activeErrors,\n      oneI18nKey: 'ui.oneValidationError',\n      multipleI18nKey: 'ui.nValidationErrors'\n    }\n  }\"></div>\n\n  <div data-bind=\"template: {\n    name: 'template-notification-list',\n    data: {\n      isError: false,\n      activeNotifications: activeWarnings,\n      oneI18nKey: 'ui.oneValidationWarning',\n      multipleI18nKey: 'ui.nValidationWarnings'\n    }\n  }\"></div>\n</div>\n");
    }
    jamonWriter.write("\n\n");
     // Every status other than FRESH shows the outdated-config banner. Only STALE_REFRESHABLE and
     // STALE add a link, so any other non-fresh status shows the banner with no link.
     if (service.getConfigStalenessStatus() != ConfigStalenessStatus.FRESH) {
      jamonWriter.write("\n<div class=\"cmf-alert-panel alert alert-warning\">\n    <strong>\n        ");
      // The service's details URL is passed to the staleness link helper as the current page.
      String currentUrl = CmfPath.to(CmfPath.Type.DETAILS, service);
      jamonWriter.write("<i class=\"warn fa fa-warning\"></i>\n        ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.outdatedConfig") ), jamonWriter);
      jamonWriter.write("\n    </strong>\n\n        ");
      // Both branches link to the same staleness view URL and differ only in the link text:
      // refresh for STALE_REFRESHABLE, restart for STALE.
      if (service.getConfigStalenessStatus() == ConfigStalenessStatus.STALE_REFRESHABLE) {
        jamonWriter.write("\n        <a href=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( EntityLinkHelper.getStalenessViewLinkForService(service, currentUrl).getUrl() ), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.refreshService") ), jamonWriter);
        jamonWriter.write("</a>\n        ");
      } else if (service.getConfigStalenessStatus() == ConfigStalenessStatus.STALE) {
        jamonWriter.write("\n        <a href=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( EntityLinkHelper.getStalenessViewLinkForService(service, currentUrl).getUrl() ), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.restartService") ), jamonWriter);
        jamonWriter.write("</a>\n        ");
      }
      jamonWriter.write("\n</div>\n");
    }
    jamonWriter.write("\n\n");
    // ProdScript is rendered with the same module path that the inline require call loads just
    // below.
    ProdScript prodScript = new ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/include/InstancesHealthInfo");
    jamonWriter.write("\n<script type=\"text/javascript\">\n  require([ 'cloudera/cmf/include/InstancesHealthInfo' ], function(InstancesHealthInfo) {\n    jQuery(function($) {\n      var viewModel = new InstancesHealthInfo({\n        validationErrors: ");
    // Each collection is serialized to JSON, passed through Util.escapeForJS and written with no
    // HTML escaping as a value in the object literal. Both are passed even when they are empty.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(JsonUtil2.valueAsString(validationErrors)) ), jamonWriter);
    jamonWriter.write(",\n        validationWarnings: ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(JsonUtil2.valueAsString(validationWarnings)) ), jamonWriter);
    // Bindings are applied only to the validation container, and only once jQuery reports the DOM
    // is ready.
    jamonWriter.write(",\n      });\n\n      viewModel.applyBindings('.validation-message-container');\n    });\n  });\n</script>\n");
  }
  /**
   * The service is read only for its staleness status and to build URLs.
   */
  private final DbService service;
  private final Collection<ValidationMessage> validationErrors;
  private final Collection<ValidationMessage> validationWarnings;
}
