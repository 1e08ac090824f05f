/*
 * Writes the HTML for the S3 validation step. The page has an intro, a success list, an IAM-mode
 * caveat, a choice between UNSECURE and SECURE key distribution with each mode's caveats, warning
 * alerts and error lists. It ends with a script that starts a client-side ValidationStep module.
 * The sections use knockout bindings such as iamMode, isModeConfigurable, secureMode and
 * showErrors, so what shows is decided in the browser. The server side only supplies text and the
 * data passed into the script.
 */
package com.wellerix.server.web.cmf.wizard.service.aws_s3;

import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.common.objstore.RequirementCheckResults;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;

/**
 * Validation step for the add object store wizard.
 */
public class ValidationStepImpl
  extends org.jamon.AbstractTemplateImpl
  implements ValidationStep.Intf
{

    /**
     * The template has no optional arguments, so the data is returned unchanged.
     */
    protected static ValidationStep.ImplData __jamon_setOptionalArguments(ValidationStep.ImplData p_implData)
    {
      return p_implData;
    }

  public ValidationStepImpl(org.jamon.TemplateManager p_templateManager, ValidationStep.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // The three values are copied once here, and later changes to the ImplData do not reach this
    // instance.
    clusterName = p_implData.getClusterName();
    res = p_implData.getRes();
    isModeSupported = p_implData.getIsModeSupported();
  }

  private final String clusterName;
  private final RequirementCheckResults res;
  private final boolean isModeSupported;

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>");
    // The intro text is HTML-escaped before being written.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.common.objstore.validation.intro")), jamonWriter);
    jamonWriter.write("</p>\n\n<div data-bind=\"visible: showSuccesses\" class=\"alert alert-success\">\n  <ul class=\"list-unstyled unstyled\">\n    <!-- ko foreach: options.validationSuccesses -->\n    <li>\n      <i class=\"success fa fa-check\"></i>\n      <span data-bind=\"text: $data\"></span>\n    </li>\n    <!-- /ko -->\n  </ul>\n</div>\n\n<!-- ko if: iamMode -->\n<p>");
    // The IAM caveat is written without escaping and carries the same "s3CredentialsSecurity" help
    // link the controller adds to the mode caveats.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.service.aws_s3.validation.iamMode.caveats", CmfPath.Help.generateTinyUrlWithMajorMinor("s3CredentialsSecurity"))), jamonWriter);
    jamonWriter.write("</p>\n<!-- /ko -->\n\n<!-- ko ifnot: iamMode -->\n  <!-- ko if: isModeConfigurable -->\n  <h4>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("config.objectstore.s3.key_distribution_policy.display_name")), jamonWriter);
    jamonWriter.write("</h4>\n  <div class=\"radio\">\n    <label>\n      <input type=\"radio\" name=\"secure_mode\" data-bind=\"checked: secureMode\" value=\"UNSECURE\"/>\n      ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.objectstore.key_distribution_policy.unsecure")), jamonWriter);
    jamonWriter.write("\n    </label>\n  </div>\n\n  <div data-bind=\"slideVisible: secureMode() === 'UNSECURE'\">\n    <p class=\"help-block paragraph-md\">\n      ");
    // Writes each unsecure-mode caveat as is, including those the controller appended after the
    // checks ran. An empty list leaves the paragraph empty.
    for (String text : res.unsecureMode.caveats) {
    jamonWriter.write("\n        ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(text), jamonWriter);
    jamonWriter.write("\n      ");
  }
    jamonWriter.write("\n    </p>\n\n    <p data-bind=\"visible: options.secureModeErrors.length > 0\" class=\"help-block paragraph-md\">\n    ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.common.objstore.validation.secureNotAvail.notice")), jamonWriter);
    jamonWriter.write("\n    </p>\n  </div>\n\n  <div class=\"radio\">\n    <label>\n      <input type=\"radio\" name=\"secure_mode\" data-bind=\"checked: secureMode\" value=\"SECURE\"/>\n      ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.objectstore.key_distribution_policy.secure")), jamonWriter);
    jamonWriter.write("\n    </label>\n  </div>\n\n  <div data-bind=\"slideVisible: secureMode() === 'SECURE'\">\n    <p class=\"help-block paragraph-md\">\n      ");
    // Same as the unsecure loop, for the secure-mode caveats.
    for (String text : res.secureMode.caveats) {
    jamonWriter.write("\n        ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(text), jamonWriter);
    jamonWriter.write("\n      ");
  }
    jamonWriter.write("\n    </p>\n\n    <p data-bind=\"visible: options.secureModeErrors.length > 0\" class=\"help-block paragraph-md\">\n    ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.common.objstore.validation.secureNotAvail.error")), jamonWriter);
    // Secure-mode errors join the error list only when showSecureErrors is true. Each error is
    // shown through its message and link fields.
    jamonWriter.write("\n    </p>\n  </div>\n  <!-- /ko -->\n\n  <!-- ko if: !isModeConfigurable || secureMode() === 'SECURE' -->\n  <div data-bind=\"visible: showAlerts\" class=\"alert alert-warning\">\n    <ul class=\"list-unstyled unstyled\">\n      <!-- ko foreach: options.secureModeAlerts -->\n      <li>\n        <i class=\"warn fa fa-warning\"></i>\n        <span data-bind=\"text: $data\"></span>\n      </li>\n      <!-- /ko -->\n    </ul>\n  </div>\n  <!-- /ko -->\n<!-- /ko -->\n\n<div data-bind=\"visible: showErrors\" class=\"alert alert-danger\">\n  <ul class=\"list-unstyled unstyled\">\n    <!-- ko foreach: options.validationErrors -->\n    <li>\n      <i class=\"warn fa fa-warning\"></i>\n      <span data-bind=\"text: message\"></span> <ko-link params=\"link: link\"></ko-link>\n    </li>\n    <!-- /ko -->\n    <!-- ko if: showSecureErrors -->\n    <!-- ko foreach: options.secureModeErrors -->\n    <li>\n      <i class=\"error fa fa-exclamation-circle\"></i>\n      <span data-bind=\"text: message\"></span> <ko-link params=\"link: link\"></ko-link>\n    </li>\n    <!-- /ko -->\n    <!-- /ko -->\n  </ul>\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n  'cloudera/cmf/wizard/service/aws_s3/ValidationStep'\n], function(ValidationStep) {\n  jQuery(function($){\n    var module = new ValidationStep({\n      clusterName: '");
    // The cluster name is escaped for a JavaScript string, since it is placed inside single
    // quotes.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJSString(clusterName)), jamonWriter);
    jamonWriter.write("',\n      validationSuccesses: ");
    // Each result list is serialized to JSON and then escaped for JavaScript. It is placed
    // unquoted, so the script receives an array or object and not a string.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(res.validationSuccesses))), jamonWriter);
    jamonWriter.write(",\n      validationErrors: ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(res.validationErrors))), jamonWriter);
    jamonWriter.write(",\n      secureModeErrors: ");
    // The secure-mode errors and alerts come from the secureMode group. The unsecure group
    // contributes only the caveats written above.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(res.secureMode.errors))), jamonWriter);
    jamonWriter.write(",\n      secureModeAlerts: ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(res.secureMode.alerts))), jamonWriter);
    jamonWriter.write(",\n      isModeSupported: ");
    // Writes the boolean as the bare literal true or false in the script options.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(isModeSupported), jamonWriter);
    jamonWriter.write("\n    });\n  });\n});\n</script>\n");
  }

}
