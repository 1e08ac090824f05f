/*
 * Renders the cloud setup step of the add-hosts wizard as an HTML form, followed by an inline
 * script that starts the client-side page module for that step. The constructor copies the wizard
 * mode and config id out of the ImplData, and child_render_3 then writes the whole body into the
 * writer in one pass. Localized text goes through HTML escaping, and values placed inside script
 * strings go through JavaScript escaping. Which panels show (progress, error, key download,
 * buttons) is decided in the browser by data-bind expressions. The server side decides only
 * whether the Quit button exists, and it does so from the mode.
 */
package com.wellerix.server.web.cmf.cloud;

import com.wellerix.server.web.cmf.AddHostsWizardControllerBase;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Supplies the body of a WizardBaseImpl page; all the base class needs from it is child_render_3.
 */
public class AddCloudHostsWizardSetupImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements AddCloudHostsWizardSetup.Intf
{
  /**
   * Read once in the constructor; only its canQuit() answer is used, to decide whether the Quit
   * button is emitted.
   */
  private final AddHostsWizardControllerBase.Mode mode;
  /**
   * Written into the key download link, the hidden form field and the script options, so all three
   * refer to the same cloud config.
   */
  private final int configId;
  
  /**
   * Lets the parent fill in its optional argument defaults, then hands back the same object so the
   * call can sit inline inside the super(...) call.
   */
  protected static AddCloudHostsWizardSetup.ImplData __jamon_setOptionalArguments(AddCloudHostsWizardSetup.ImplData jamonImplData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(jamonImplData);
    return jamonImplData;
  }
  
  public AddCloudHostsWizardSetupImpl(TemplateManager p_templateManager, AddCloudHostsWizardSetup.ImplData p_implData)
  {
    // Java requires super to come first, so the defaults are applied inside its argument list
    // rather than as a separate statement before it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.mode = p_implData.getMode();
    this.configId = p_implData.getConfigId();
  }
  
  /**
   * Writes the page body in document order: form and headline, progress area, error panel, key
   * download panel, toolbar buttons, then the script block.
   */
  @Override
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<form class=\"form-horizontal\" id=\"mainForm\" action=\"");
    
    // The form posts multipart data to the relative path install-final, which resolves against the
    // current wizard URL.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf("install-final"), jamonWriter);
    jamonWriter.write("\" enctype=\"multipart/form-data\" method=\"POST\">\n    <div id=\"Main\">\n        <div class=\"Wizard container\">\n            <h1 id=\"installHeadline\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.stepCloudSetupDesc")), jamonWriter);
    jamonWriter.write("</h1>\n            <div data-bind=\"visible: !setupDone()\">\n                <span class=\"icon-exclamation-sign\"></span>\n                ");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.stepCloudSetup.warningText")), jamonWriter);
    // The progress text starts as the localized "preparing" message; once bindings apply,
    // data-bind="text: progressText" replaces it.
    jamonWriter.write("\n            </div>\n            <p class=\"verticalSpace\">\n               <span id=\"status\" class=\"IconSpinner16x16\"></span>\n               <span id=\"progressText\" data-bind=\"text: progressText\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.cloud.configurator.progress.preparing")), jamonWriter);
    // The inline display:none keeps the error panel hidden until the bindings run and setupError()
    // becomes true, so it never flashes on load.
    jamonWriter.write("</span>\n            </p> \n            <div class=\"progress\">\n                <div id=\"progressBar\" class=\"bar\"></div>\n            </div>\n            <div style=\"display: none\" class=\"alert alert-error verticalSpace\" data-bind=\"visible: setupError()\">\n                <span id=\"status\" class=\"IconError16x16\"></span>\n                <span><b>");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.error")), jamonWriter);
    jamonWriter.write("</b></span>\n                <div class=\"verticalSpace\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.stepCloudSetup.error.causeTitle")), jamonWriter);
    // Only one of the next two paragraphs is visible at a time: the instancesExist() warning, or
    // the instancesNotExist message when it is false.
    jamonWriter.write("</div>\n                <pre id=\"errorCauseText\" data-bind=\"text: errorCauseText\"></pre>\n                <br/>\n                <p style=\"display: none\" data-bind=\"visible: instancesExist()\">\n                    <span id=\"status\" class=\"IconWarning16x16\"></span>\n                    <b>");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.stepCloudSetup.error.instancesExistTitle")), jamonWriter);
    jamonWriter.write("</b>\n                    ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.stepCloudSetup.error.instancesExistDesc")), jamonWriter);
    jamonWriter.write("\n                </p>\n                <p style=\"display: none\" data-bind=\"visible: !instancesExist()\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.stepCloudSetup.error.instancesNotExist")), jamonWriter);
    jamonWriter.write("</p>\n                <p>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.stepCloudSetup.error.goBack")), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n            <p style=\"display: none\" data-bind=\"visible: showKey()\"><b>");
    
    // The heading, the well and the download button are each bound to showKey() and each start
    // hidden, so they appear together.
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.stepCloudSetup.privateKeyDesc")), jamonWriter);
    jamonWriter.write("</b></p>\n            <div style=\"display: none\" class=\"well\" data-bind=\"visible: showKey()\">\n                <a class=\"btn btn-large btn-primary\" style=\"display: none\" data-bind=\"visible: showKey()\" href=\"");
    // Since configId is an int, the link always has the form download-key?configId=<digits>; for
    // example, 42 gives download-key?configId=42.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf("download-key?configId=" + this.configId), jamonWriter);
    jamonWriter.write("\">\n                     ");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.stepCloudSetup.downloadPrivateKey")), jamonWriter);
    jamonWriter.write("</a>\n                <p class=\"verticalSpace\">\n                    <span class='icon-exclamation-sign'></span>&nbsp;");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.stepCloudSetup.privateKeyWarning")), jamonWriter);
    jamonWriter.write("\n                </p>\n        \t</div>\n            <input type=\"hidden\" value=\"");
    // The hidden field named "id" sends configId back with the form when it is submitted to
    // install-final.
    Escaping.HTML.write(StandardEmitter.valueOf(this.configId), jamonWriter);
    jamonWriter.write("\" name=\"id\" />\n        </div>\n    </div>\n    <div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"row-fluid\">\n                <div class=\"span4\">\n                    ");
    // Only the Quit button depends on the mode; the Back button below is always written, and the
    // browser hides it until setupDone().
    if (this.mode.canQuit()) {
      jamonWriter.write("\n                    <button class=\"btn\" type=\"button\" style=\"display: none\" tabindex=\"-1\" id=\"quitButton\" data-bind=\"visible: setupDone(), click: quitClick\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.quit")), jamonWriter);
      jamonWriter.write("</button>\n                    ");
    }
    jamonWriter.write("\n                    <button class=\"btn\" style=\"display: none\" data-bind=\"click: backClick, visible: setupDone()\"><i class=\"icon-step-backward\"></i>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.backCloud")), jamonWriter);
    jamonWriter.write("</button>\n                    &nbsp;\n                </div>\n                <div class=\"span4 alignCenter\">\n                    ");
    
    __jamon_innerUnit__renderFakePagination2(jamonWriter, 5, 9);
    // Submitting stays disabled in the browser until setupSuccessful() is true.
    jamonWriter.write("\n                </div>\n                <div class=\"span4 alignRight\">     \n                    <button class=\"btn btn-primary\" type=\"submit\" name=\"submit\"\n                        data-bind=\"enable: setupSuccessful()\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.continueInstall")), jamonWriter);
    jamonWriter.write("</button>\n                </div>\n            </div>\n        </div>\n    </div>\n</form>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/cloud/AddCloudHostsWizardSetup\"\n], function(AddCloudHostsWizardSetup) {\n    jQuery (function($) {\n        var options = {\n            cloudSetupProgressUrl: \"");
    // These values sit inside double-quoted JavaScript string literals, so they use JavaScript
    // escaping rather than HTML escaping.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("cloud-setup.json"), jamonWriter);
    jamonWriter.write("\",\n            cloudTerminateUrl: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("cloud-terminate-confirm"), jamonWriter);
    jamonWriter.write("\",\n            exitUrl: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/hardware/hosts"), jamonWriter);
    jamonWriter.write("\",\n            quitTerminate: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("label.quitCloud")), jamonWriter);
    jamonWriter.write("\",\n            backTerminate: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("label.backCloud")), jamonWriter);
    jamonWriter.write("\",\n            terminateAjaxErrorMsg: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.addCloudHostsWizard.stepCloudSetup.ajaxError")), jamonWriter);
    jamonWriter.write("\",\n            configId: ");
    // configId is written unquoted, so the page module receives a JavaScript number; being an int,
    // it can only produce digits and a possible minus sign.
    Escaping.HTML.write(StandardEmitter.valueOf(this.configId), jamonWriter);
    // The options object is built inside the jQuery ready callback, after require has loaded the
    // module; the page is constructed and applyBindings is called there, so the form markup above
    // exists before binding starts.
    jamonWriter.write(",\n            container: \"#mainForm\"\n        };\n        var page = new AddCloudHostsWizardSetup(options);\n        page.applyBindings();\n    });\n});\n</script>\n");
  }
}
