/*
 * Renders the HTML body of the HDFS encryption wizard page as a Jamon template implementation
 * built on WizardBaseImpl. The constructor first fills unset optional arguments with defaults,
 * then copies the cluster, dependent KMS service and JavaScript options into final fields.
 * child_render_3 and the title-bar unit read those fields while writing markup. child_render_3
 * writes the KMS-type radio choices picked by the cluster's CDH version, a steps table whose rows
 * the browser fills from data-bind attributes, a tutorial dialog, and a script that hands the
 * JSON-serialised options to a client-side HdfsEncryptionWizard module.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs.encryption;

public class HdfsEncryptionWizardImpl
    extends com.wellerix.server.web.cmf.WizardBaseImpl
    implements HdfsEncryptionWizard.Intf
{

  /**
   * Fills the optional arguments the caller left unset: the side bar and footer both default to
   * false. The same data object then goes to the base class for its own defaults and is returned
   * so it can be passed straight into the super call.
   */
  protected static HdfsEncryptionWizard.ImplData __jamon_setOptionalArguments(
      HdfsEncryptionWizard.ImplData data)
  {
    if(!data.getShowSideBar__IsNotDefault())
    {
      data.setShowSideBar(false);
    }
    if(!data.getShowFooter__IsNotDefault())
    {
      data.setShowFooter(false);
    }
    // The subclass defaults are written before the base class applies its own defaults to the same
    // object.
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(data);
    return data;
  }

  public HdfsEncryptionWizardImpl(org.jamon.TemplateManager p_templateManager,
      HdfsEncryptionWizard.ImplData p_implData)
  {
    // Defaulting runs inside the super call, before any field below is read, so the getters return
    // defaulted values; for example, showFooter reads false when the caller never set it.
    super(
        p_templateManager,
        __jamon_setOptionalArguments(p_implData));
    // Copied after defaulting, so this is false unless the caller set it.
    showSideBar = p_implData.getShowSideBar();
    showFooter = p_implData.getShowFooter();
    cluster = p_implData.getCluster();
    dependentKMS = p_implData.getDependentKMS();
    jsOptions = p_implData.getJsOptions();
  }
  
  private final boolean showSideBar;
  private final boolean showFooter;
  /**
   * Its CDH version decides which KMS radio options are written, and its display name goes into
   * the title bar.
   */
  private final com.wellerix.cmf.model.DbCluster cluster;
  /**
   * Passed to TutorialDialog together with the Kerberos flag from jsOptions.
   */
  private final com.wellerix.cmf.model.DbService dependentKMS;
  /**
   * Supplies validateDataUrl for the completion message and isKerberosEnabled for the tutorial,
   * and is serialised whole to JSON for the client script.
   */
  private final HdfsEncryptionWizardOptions jsOptions;

  /**
   * Writes the wizard body in a fixed order: intro text, the KMS choice form, the steps table and
   * its row template, the tutorial dialog, and finally the script that builds the client module on
   * the container opened at the start.
   */
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      // Serves both as the container div's id and, JavaScript-escaped, as the '#' selector passed
      // to the client module, so the two always match.
      final java.lang.String id = "hdfsEncryptionWizard";
      // Help link substituted into the getting-started description message.
      final java.lang.String encryptionDocUrl = com.wellerix.server.web.cmf.CmfPath.Help.generateTinyUrlWithMajorMinor("cm-hdfs-encryption");
      jamonWriter.write("<div id=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
      jamonWriter.write("\">\n\n  <p>");
      // Escaping.NONE writes the translated message as raw HTML, so any markup in the message
      // text, such as a link built from encryptionDocUrl, reaches the page unchanged.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.desc", encryptionDocUrl)), jamonWriter);
      // The choice form starts hidden through inline display:none and becomes visible through its
      // visible: true binding, so it appears only once the client module applies bindings.
      jamonWriter.write("</p>\n\n  <div class=\"form-vertical well\" data-bind=\"visible: true\" style=\"display: none\">\n    <p>");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.choices")), jamonWriter);
      jamonWriter.write("</p>\n\n    ");
        // The options with values RANGER_KMS_KTS and RANGER_KMS_DB are written only when the
        // cluster version is at least CDH7_1_0. Both radios stay disabled while
        // hasKeyTrusteeFeature() is false on the client.
        if (cluster.getCdhVersion().atLeast(com.wellerix.cmf.version.CdhReleases.CDH7_1_0)) {
        jamonWriter.write("\n    <div class=\"radio\">\n      <label>\n      <input type=\"radio\" data-bind=\"checked: kmsType, attr: { disabled: !hasKeyTrusteeFeature(), value: RANGER_KMS_KTS }\" name=\"kmsType\"/>\n      <span class=\"bold\">\n        ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.choices.rangerKMSKTS")), jamonWriter);
        jamonWriter.write("\n      </span>\n      </label>\n      <span class=\"help-block\">\n        ");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.choices.rangerKMSKTS.help")), jamonWriter);
        jamonWriter.write("\n      </span>\n    </div>\n\n    <div class=\"radio\">\n      <label>\n      <input type=\"radio\" data-bind=\"checked: kmsType, attr: { disabled: !hasKeyTrusteeFeature(), value: RANGER_KMS_DB }\" name=\"kmsType\"/>\n      <span class=\"bold\">\n        ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.choices.rangerKMSDB")), jamonWriter);
        jamonWriter.write("\n      </span>\n      </label>\n      <span class=\"help-block\">\n        ");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.choices.rangerKMSDB.help")), jamonWriter);
        jamonWriter.write("\n      </span>\n    </div>\n    ");
        }
        jamonWriter.write("\n\n    ");
        // The KEYTRUSTEE option is written only when the cluster version is below CDH7_1_0, the
        // opposite test to the block above.
        if (cluster.getCdhVersion().lessThan(com.wellerix.cmf.version.CdhReleases.CDH7_1_0)) {
        jamonWriter.write("\n    <div class=\"radio\">\n      <label>\n      <input type=\"radio\" data-bind=\"checked: kmsType, attr: { disabled: !hasKeyTrusteeFeature(), value: KEYTRUSTEE }\" name=\"kmsType\"/>\n      <span class=\"bold\">\n        ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.choices.keytrustee")), jamonWriter);
        jamonWriter.write("\n      </span>\n      </label>\n      <span class=\"help-block\">\n        ");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.choices.keytrustee.help")), jamonWriter);
        // Only one of the two following help spans shows at a time: the license message when
        // hasKeyTrusteeFeature() is false, and the other one when it is true.
        jamonWriter.write("\n      </span>\n      <span data-bind=\"visible: !hasKeyTrusteeFeature()\" class=\"help-block text-error\">\n        ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.choices.keytrustee.license.help")), jamonWriter);
        jamonWriter.write("\n      </span>\n      <span data-bind=\"visible: hasKeyTrusteeFeature\" class=\"help-block\">\n        ");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.choices.keytrustee.help1")), jamonWriter);
        jamonWriter.write("\n      </span>\n    </div>\n    ");
        }
        // The KMS option has no disabled binding and no version check, so it is always written and
        // is never disabled by the license.
        jamonWriter.write("\n\n    <div class=\"radio\">\n      <label>\n      <input type=\"radio\" data-bind=\"checked: kmsType, attr: { value : KMS }\" name=\"kmsType\"/>\n      <span class=\"bold\">\n        ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.choices.kms")), jamonWriter);
        jamonWriter.write("\n      </span>\n      </label>\n      <span class=\"help-block\">\n        ");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.choices.kms.help")), jamonWriter);
        jamonWriter.write("\n      </span>\n    </div>\n\n    <p>");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.desc1")), jamonWriter);
        // The heading, the description below it and the steps table are shown only after a KMS
        // type is chosen on the client (isKMSTypeSelected).
        jamonWriter.write("</p>\n  </div>\n\n  <h3 data-bind=\"visible: isKMSTypeSelected\" style=\"display: none\">");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.desc2")), jamonWriter);
        jamonWriter.write("</h3>\n\n  <div class=\"alert alert-success alert-with-icon\" data-bind=\"visible: isComplete\" style=\"display: none\">\n    ");
        // jsOptions.validateDataUrl is substituted into the completion message, which shows once
        // isComplete becomes true.
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.describeCompletion", jsOptions.validateDataUrl)), jamonWriter);
        jamonWriter.write("\n  </div>\n\n  <p data-bind=\"visible: isKMSTypeSelected\" style=\"display: none\">");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.service.hdfs.encryption.gettingStarted.desc3")), jamonWriter);
        jamonWriter.write("</p>\n\n  <table class=\"table table-striped\" data-bind=\"visible: isKMSTypeSelected\" style=\"display: none\">\n    <thead>\n      <tr>\n        <th colspan=\"2\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.step")), jamonWriter);
        jamonWriter.write("</th>\n        <th>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.status")), jamonWriter);
        jamonWriter.write("</th>\n        <th>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.notes")), jamonWriter);
        // Each tbody renders one step list through the shared row template and is shown only while
        // its KMS type is in use. The template numbers rows from one via $index() + 1, so the
        // third step shows 3. An action link opens in a new tab when isActionExternal() and acts
        // as a modal toggle when isPopup().
        jamonWriter.write("</th>\n      </tr>\n    </thead>\n    <tbody data-bind=\"visible: isUsingRangerKMSDB, template: { name: 'hdfs-encryption-wizard-step', foreach: rangerKMSDBSteps }\"></tbody>\n    <tbody data-bind=\"visible: isUsingRangerKMSKTS, template: { name: 'hdfs-encryption-wizard-step', foreach: rangerKMSKTSSteps }\"></tbody>\n    <tbody data-bind=\"visible: isUsingKeyTrustee, template: { name: 'hdfs-encryption-wizard-step', foreach: keytrusteeSteps }\"></tbody>\n    <tbody data-bind=\"visible: isUsingJavaKMS, template: { name: 'hdfs-encryption-wizard-step', foreach: javaKMSSteps}\"></tbody>\n    <tbody data-bind=\"visible: isUsingThalesKMS, template: { name: 'hdfs-encryption-wizard-step', foreach: thalesKMSSteps}\"></tbody>\n    <tbody data-bind=\"visible: isUsingLunaKMS, template: { name: 'hdfs-encryption-wizard-step', foreach: lunaKMSSteps}\"></tbody>\n  </table>\n</div>\n\n<script type=\"text/html\" id=\"hdfs-encryption-wizard-step\">\n<tr>\n  <td data-bind=\"text: $index() + 1\"></td>\n  <td class=\"instruction nowrap\">\n    <span data-bind=\"text: description\"></span>\n    <a data-bind=\"visible: !isActionDisabled(), attr: { target : isActionExternal() ? '_blank' : '', href : actionUrl, role : isPopup() ? 'button' : null, 'data-toggle': isPopup() ? 'modal': null }\"><span data-bind=\"text: actionText\"></span><i class=\"externalLink\" data-bind=\"visible: isActionExternal\"></i></a>\n  </td>\n  <td class=\"state nowrap\">\n    <span data-bind=\"visible: isDone\">");
        // Writes the check icon just before the translated completed label inside the row
        // template's done span.
        __jamon_innerUnit__okIcon(jamonWriter);
        jamonWriter.write(" ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.completed")), jamonWriter);
        jamonWriter.write("</span>\n  </td>\n  <td class=\"reason\">\n    <span data-bind=\"safeHTML: reason\"></span>\n  </td>\n</tr>\n</script>\n\n");
        {
          // Renders the tutorial dialog in place with this template's manager, passing the
          // dependent KMS service and whether Kerberos is enabled.
          TutorialDialog tutorialDialog
            = new TutorialDialog(getTemplateManager());
          tutorialDialog.renderNoFlush(jamonWriter, dependentKMS, jsOptions.isKerberosEnabled);
        }
        jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([\n  \"cloudera/cmf/wizard/service/hdfs/encryption/HdfsEncryptionWizard\"\n], function(HdfsEncryptionWizard) {\n  jQuery(function($){\n    var data = ");
        // jsOptions is serialised to JSON, passed through escapeForJS, then written without
        // further escaping as the data literal handed to the module.
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.Util.escapeForJS(com.wellerix.enterprise.JsonUtil2.valueAsString(jsOptions))), jamonWriter);
        jamonWriter.write(";\n    var module = new HdfsEncryptionWizard(data, {\n      container: '#");
        // JAVASCRIPT escaping is used here because id lands inside a quoted script string, unlike
        // the STRICT_HTML escaping used when it went into the div attribute.
        org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
        jamonWriter.write("'\n    });\n    module.applyBindings();\n  });\n});\n</script>\n");
      }
    }

  /**
   * Inner unit that writes a check icon; it is called once, inside the step row template.
   */
  private void __jamon_innerUnit__okIcon(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<i class=\"fa fa-check success\"></i>\n");
  }
  /**
   * The title text is the translated wizard title with the cluster's display name as its argument,
   * written through the base class's wizard title bar unit.
   */
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      __jamon_innerUnit__renderWizardTitleBar(jamonWriter, com.wellerix.server.web.common.I18n.t("label.wizard.service.hdfs.encryption.for", cluster.getDisplayName()));
      jamonWriter.write("\n");
    }
  }
  /**
   * The empty override replaces whatever footer markup the base class would write for this unit.
   */
  protected void __jamon_innerUnit__renderWizardFooter(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // This wizard renders no footer.
    {
    }
  }

}
