/*
 * Renders the SSH credentials step of the add-hosts wizard as one multipart form posted to
 * "install". The form holds a hidden step-0 block embedding the CDH selection template, the step-1
 * SSH block, bottom buttons with hidden host inputs, a help dialog, and a script that binds a
 * Knockout view model to the form. Argument values are copied from ImplData into final fields at
 * construction, and each inner unit reads those fields. The server always writes both steps, and
 * chosenStep() decides in the browser which one shows. Localized text is escaped by context: HTML
 * for element text, JAVASCRIPT inside script string literals, and none in the help dialog.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;

public class AddHostsWizardSSHImpl
  extends WizardBaseImpl
  implements AddHostsWizardSSH.Intf
{
  /**
   * References copied from ImplData for this instance's single render. hosts and existingHosts
   * must be non-null, because renderButtons iterates them with a for-each loop.
   */
  private final List<String> hosts;
  private final List<String> existingHosts;
  private final String errorMessage;
  private final AddHostsWizardControllerBase.Mode mode;
  /**
   * Static because it runs inside the super(...) argument, before this object exists. This
   * template declares no optional arguments of its own, so it only passes the data to the
   * WizardBaseImpl version for the optional arguments declared higher up.
   */
  protected static AddHostsWizardSSH.ImplData __jamon_setOptionalArguments(AddHostsWizardSSH.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public AddHostsWizardSSHImpl(TemplateManager p_templateManager, AddHostsWizardSSH.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    hosts = p_implData.getHosts();
    existingHosts = p_implData.getExistingHosts();
    errorMessage = p_implData.getErrorMessage();
    mode = p_implData.getMode();
  }
  
  /**
   * Body this template supplies to the parent layout chain. The form uses multipart/form-data
   * because the SSH block contains a private key file input. Both step blocks start with
   * display:none and are revealed by Knockout's visible binding.
   */
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<form class=\"form-horizontal\" id=\"mainForm\" action=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf("install"), jamonWriter);
    jamonWriter.write("\" enctype=\"multipart/form-data\" method=\"POST\">\n    <div id=\"Main\">\n        <div class=\"Wizard container\">\n            <div style=\"display:none\" data-bind=\"visible: chosenStep() === 0\">\n                ");
    
    // The CDH selection template gets its own proxy on the same TemplateManager and is given false
    // and this template's hosts list.
    AddHostsWizardCDHSelection cdhSelection = new AddHostsWizardCDHSelection(getTemplateManager());
    cdhSelection.renderNoFlush(jamonWriter, false, hosts);
    
    jamonWriter.write("\n            </div>\n            ");
    __jamon_innerUnit__renderSSH(jamonWriter);
    jamonWriter.write("\n        </div>\n    </div><!-- end of Main -->\n    ");
    __jamon_innerUnit__renderButtons(jamonWriter);
    jamonWriter.write("\n    ");
    __jamon_innerUnit__renderHelp(jamonWriter);
    jamonWriter.write("\n    ");
    __jamon_innerUnit__renderScript(jamonWriter);
    jamonWriter.write("\n</form>\n\n");
    return;
  }
  
  /**
   * Bottom toolbar. Continue shows only at step 0 and calls continueCDHClicked. The submit button
   * shows only at step 1, and enableContinueForSSH() decides whether it is enabled.
   */
  private void __jamon_innerUnit__renderButtons(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div id=\"bottomButtons\" class=\"toolbar\">\n        <div class=\"container\">\n            <div class=\"row-fluid\">\n                <div class=\"span6\">\n                    <a tabIndex=\"-1\" class=\"btn\" href=\"#\" data-bind=\"click: backClicked\"><i class=\"icon-step-backward\"></i>");
    
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.back")), jamonWriter);
    jamonWriter.write("</a>\n                </div>\n                <div class=\"span6 alignRight\">\n                    <a class=\"btn btn-primary\"\n                        href=\"#\"\n                        data-bind=\"visible: chosenStep() == 0, click: continueCDHClicked\"\n                        style=\"display: none\"\n                    >");
    
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.continue")), jamonWriter);
    jamonWriter.write("</a>\n\n                    <button class=\"btn-primary\" type=\"submit\" name=\"submit\"\n                        data-bind=\"visible: chosenStep() == 1, enable: enableContinueForSSH()\"\n                        style=\"display: none\"\n                    >");
    
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.startInstallation")), jamonWriter);
    jamonWriter.write("</button>\n                </div>\n            </div>\n        </div>\n    </div>\n\n    ");
    // Writes one hidden input per host, each named host, so the POST carries the list as repeated
    // parameters. For example, hosts [a, b] yields two host fields, and an empty list writes none.
    // STRICT_HTML escaping keeps a quote in a host name from ending the value attribute.
    for (String host : hosts)
    {
      jamonWriter.write("\n        <input type=\"hidden\" name=\"host\" value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(host), jamonWriter);
      jamonWriter.write("\" />\n    ");
    }
    jamonWriter.write("\n    ");
    // Same pattern for hosts that already exist, sent under the name existingHost, so the server
    // receives both lists from one submission.
    for (String host : existingHosts)
    {
      jamonWriter.write("\n        <input type=\"hidden\" name=\"existingHost\" value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(host), jamonWriter);
      jamonWriter.write("\" />\n    ");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * Loads the page module through require, builds its options from localized messages, and applies
   * Knockout bindings only to #mainForm, leaving other parts of the page unbound. An exception
   * during setup is logged to the console instead of propagating.
   */
  private void __jamon_innerUnit__renderScript(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/AddHostsWizardSSH\"\n], function(AddHostsWizardSSH) {\n    jQuery (function($) {\n        try {\n            var options = {\n                messages: {\n                    continueWithoutPasswordPrompt : \"");
    
    // JAVASCRIPT escaping is used because each message lands inside a double-quoted string
    // literal, where a quote or newline in a translation would otherwise end the literal.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.addHostsSSH.continueWithoutPasswordPrompt")), jamonWriter);
    jamonWriter.write("\",\n                    continueWithoutPassphrasePrompt : \"");
    
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.addHostsSSH.continueWithoutPassphrasePrompt")), jamonWriter);
    jamonWriter.write("\",\n                    passwordDontMatch: \"");
    
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.addHostsSSH.passwordDontMatch")), jamonWriter);
    jamonWriter.write("\",\n                    passphraseDontMatch: \"");
    
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.addHostsSSH.passphraseDontMatch")), jamonWriter);
    jamonWriter.write("\",\n                    usernameNotEntered: \"");
    
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.addHostsSSH.usernameNotEntered")), jamonWriter);
    jamonWriter.write("\",\n                    missingPrivateKey: \"");
    
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(I18n.t("message.addHostsSSH.missingPrivateKey")), jamonWriter);
    jamonWriter.write("\"\n                }\n            };\n            var page = new AddHostsWizardSSH(options);\n            ko.applyBindings(page, $(\"#mainForm\")[0]);\n        } catch (ex) {\n            console.log(ex);\n        }\n    });\n});\n</script>\n");
    return;
  }
  
  /**
   * Contents of the hidden help dialog. The two help messages are written with NONE escaping, so
   * any markup they contain renders as HTML. The wizardHelpBoilerplate unit from the parent chain
   * follows them.
   */
  private void __jamon_innerUnit__renderHelp(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n                <p>");
    
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.help.addHostsWizardSSH.ssh")), jamonWriter);
    jamonWriter.write("</p>\n                <p>");
    
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.help.addHostsWizardSSH.auth")), jamonWriter);
    jamonWriter.write("</p>\n                ");
    
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n");
    return;
  }
  
  private void __jamon_innerUnit__renderSSH(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<!-- SSH portion -->\n    <div style=\"display:none\" data-bind=\"visible: chosenStep() === 1\">\n        <h1 id=\"sshTitle\">");
    
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepSSHDesc")), jamonWriter);
    jamonWriter.write("</h1>\n\n        <div class=\"well\">\n        ");
    // When errorMessage is null, no alert box is written. Otherwise its text is HTML-escaped into
    // the alert.
    if (errorMessage != null)
    {
      jamonWriter.write("\n            <div class=\"alert alert-error\">");
      org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(errorMessage), jamonWriter);
      jamonWriter.write("</div>\n        ");
    }
    jamonWriter.write("\n\n        <p>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepSSHRoot")), jamonWriter);
    jamonWriter.write("</p>\n\n        <!-- root or another user. -->\n        <div class=\"control-group\">\n            <label>\n                ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepSSHAllHosts")), jamonWriter);
    // Two inputs share the name username. The hidden one carrying root is enabled only while
    // isRoot() is 'true', because disabled inputs are left out of a form submission. isRoot holds
    // the radio's string value, hence the comparisons to 'true' and 'false'.
    jamonWriter.write("\n            </label>\n\n            <div class=\"controls\">\n                <label class=\"radio\">\n                    <input type=\"radio\" name=\"isRoot\" value=\"true\" data-bind=\"checked: isRoot\" /> root\n                </label>\n                <input type=\"hidden\" name=\"username\" value=\"root\" data-bind=\"enable: isRoot() === 'true'\" />\n\n                <label class=\"radio\">\n                    <input type=\"radio\" name=\"isRoot\" value=\"false\" data-bind=\"checked: isRoot\" />\n                    ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.anotherUser")), jamonWriter);
    jamonWriter.write(":\n                </label>\n\n                <input type=\"text\" name=\"username\" class=\"span2 inline\"\n                    data-bind=\"value: username, visible: isRoot() === 'false'\" />\n                <span class=\"help-inline\"\n                    data-bind=\"text: usernameError, visible: isRoot() === 'false'\"></span>\n                <p class=\"help-block\" data-bind=\"visible: isRoot() === 'false'\">\n                    ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepSSHSingleUser")), jamonWriter);
    jamonWriter.write("\n                </p>\n            </div>\n        </div>\n\n        <!-- password or passphrase -->\n        <p>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepSSHPasswordOrKey")), jamonWriter);
    jamonWriter.write("</p>\n        <div class=\"control-group\">\n            <label>\n                ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.authMethod")), jamonWriter);
    jamonWriter.write(":\n            </label>\n            <div class=\"controls\">\n                <label class=\"radio\">\n                    <input type=\"radio\" name=\"usePassword\" value=\"true\" data-bind=\"checked: usePassword\" />\n                    ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepSSHPassword")), jamonWriter);
    jamonWriter.write("\n                </label>\n                <label class=\"radio\">\n                    <input type=\"radio\" name=\"usePassword\" value=\"false\" data-bind=\"checked: usePassword\" />\n                    ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.stepSSHKey")), jamonWriter);
    // The password fields show only when usePassword() is 'true'. The key and passphrase block
    // tests !== 'true', so it also shows before either radio is chosen.
    jamonWriter.write("\n                </label>\n            </div>\n        </div>\n\n        <!-- password and confirmation -->\n        <div data-bind=\"visible: usePassword() === 'true'\">\n            <div class=\"control-group\">\n                <label>\n                    ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.enterPassword")), jamonWriter);
    jamonWriter.write(":\n                </label>\n                <div class=\"controls\">\n                    <input type=\"password\" name=\"password\" class=\"span2\" data-bind=\"value: password\" />\n                </div>\n            </div>\n            <div class=\"control-group\">\n                <label>\n                    ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.confirmPassword")), jamonWriter);
    jamonWriter.write(":\n                </label>\n                <div class=\"controls\">\n                    <input type=\"password\" name=\"passwordConfirm\" class=\"span2\" data-bind=\"value: passwordConfirm\" />\n                    <span class=\"help-inline\" data-bind=\"text: passwordError\"></span>\n                </div>\n            </div>\n        </div>\n\n        <!-- passphrase and confirmation -->\n        <div data-bind=\"visible: usePassword() !== 'true'\">\n            <div class=\"control-group\">\n                <label>\n                    ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.privateKeyFile")), jamonWriter);
    // The privateKey file input has no binding, so its content reaches the server only through the
    // multipart post.
    jamonWriter.write(":\n                </label>\n                <div class=\"controls\">\n                    <input type=\"file\" class=\"span3\" name=\"privateKey\" />\n                    <span class=\"help-inline\" data-bind=\"text: privateKeyError\"></span>\n                </div>\n            </div>\n            <div class=\"control-group\">\n                <label>\n                    ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.enterPassphrase")), jamonWriter);
    jamonWriter.write(":\n                </label>\n                <div class=\"controls\">\n                    <input type=\"password\" class=\"span2\" name=\"passphrase\" data-bind=\"value: passphrase\" />\n                </div>\n            </div>\n            <div class=\"control-group\">\n                <label>\n                    ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.confirmPassphrase")), jamonWriter);
    jamonWriter.write(":\n                </label>\n                <div class=\"controls\">\n                    <input type=\"password\" class=\"span2\" name=\"passphraseConfirm\" data-bind=\"value: passphraseConfirm\" />\n                    <span class=\"help-inline\" data-bind=\"text: passphraseError\"></span>\n                </div>\n            </div>\n        </div>\n        \n        <!-- port -->\n        <div class=\"control-group\">\n            <label>\n                ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.sshPort")), jamonWriter);
    jamonWriter.write(":\n            </label>\n            <div class=\"controls\">\n                <input type=\"text\" name=\"sshPort\" class=\"span1\" value=\"");
    // Pre-fills the port field with 22, which the user can edit before submitting.
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(22), jamonWriter);
    jamonWriter.write("\" />\n            </div>\n        </div>\n\n        <!-- Number of parallel installs -->\n        <div class=\"control-group\">\n            <label>\n                ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.parallelInstallCount")), jamonWriter);
    jamonWriter.write(":\n            </label>\n            <div class=\"controls\">\n                <input type=\"text\" name=\"parallelInstallCount\" class=\"span1\" value=\"");
    // Pre-fills 10 parallel installs. The field is plain text, so the server receives whatever the
    // user types.
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(10), jamonWriter);
    jamonWriter.write("\" />\n\t            <p class=\"help-block\">\n\t                ");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.wizard.parallelInstallCount")), jamonWriter);
    jamonWriter.write("\n\t            </p>\n            </div>\n        </div>\n        </div>\n    </div><!-- renderSSH -->\n");
    return;
  }
}
