/*
 * Writes the body of the SSH credentials step. It covers the login account (root or another user)
 * and the authentication method (password, or private key with passphrase). It also covers the SSH
 * port and the number of parallel installs, plus a block of hidden localized messages. The class
 * only overrides child_render_1 from WizardStepBaseImpl; markup outside that method belongs to the
 * base. Every branch is written to the page at once. Knockout bindings on the client model
 * (isRoot, usePassword, password, privateKeyData and others) decide which parts show and supply
 * the error texts. The input name attributes are the field names a form submission carries.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.cmf.wizard.WizardStepBaseImpl;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.FirefoxPasswordFormFix;

public class HostCredentialsStepImpl
   extends WizardStepBaseImpl
   implements HostCredentialsStep.Intf
{

  /**
   * Applies WizardStepBaseImpl's defaults first, because this ImplData also holds the base
   * template's arguments. This step adds none of its own.
   */
  protected static HostCredentialsStep.ImplData __jamon_setOptionalArguments(final HostCredentialsStep.ImplData jamonImplData)
  {
    WizardStepBaseImpl.__jamon_setOptionalArguments(jamonImplData);
    return jamonImplData;
  }
  
  public HostCredentialsStepImpl(org.jamon.TemplateManager p_manager, HostCredentialsStep.ImplData p_implData)
  {
    // Defaults are applied inside the super(...) argument so the base constructor already sees
    // them.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
  }
  
  
  /**
   * Output order matters only for layout. Each localized string is HTML-escaped as it is written
   * between fixed markup pieces.
   */
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepSSHDesc")), jamonWriter);
    jamonWriter.write("</h2>\n\n<div class=\"well form-horizontal\">\n    <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepSSHRoot")), jamonWriter);
    jamonWriter.write("</label>\n\n    <!-- root or another user. -->\n    <div class=\"control-group\">\n        <label class=\"control-label\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepSSHAllHosts")), jamonWriter);
    // The radio values are the strings 'true' and 'false', which is why the bindings compare
    // isRoot() against strings rather than booleans. The hidden username input with the fixed
    // value root is enabled only when isRoot() is 'true'. A disabled input is left out of form
    // submission.
    jamonWriter.write("\n        </label>\n\n        <div class=\"controls\">\n            <div class=\"radio\">\n              <label>\n                <input type=\"radio\" name=\"isRoot\" value=\"true\" data-bind=\"checked: isRoot\" /> root\n              </label>\n            </div>\n            <input type=\"hidden\" name=\"username\" value=\"root\" data-bind=\"enable: isRoot() === 'true'\" />\n\n            <div class=\"radio\">\n              <label>\n                <input type=\"radio\" name=\"isRoot\" value=\"false\" data-bind=\"checked: isRoot\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.anotherUser")), jamonWriter);
    // The free-text username box and its error span are displayed only when isRoot() is 'false'.
    // The error text comes from the model's usernameError.
    jamonWriter.write("\n              </label>\n            </div>\n\n            <input type=\"text\" name=\"username\" class=\"form-control input-large inline\" data-bind=\"value: username, visible: isRoot() === 'false'\" />\n            <span class=\"help-inline\"\n                data-bind=\"text: usernameError, visible: isRoot() === 'false'\"></span>\n            <span class=\"help-inline\" data-bind=\"visible: isRoot() === 'false'\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepSSHSingleUser")), jamonWriter);
    jamonWriter.write("\n            </span>\n        </div>\n    </div>\n\n    <!-- password or passphrase -->\n    <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepSSHPasswordOrKey")), jamonWriter);
    jamonWriter.write("</label>\n    <div class=\"control-group\">\n        <label class=\"control-label\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.authMethod")), jamonWriter);
    // The usePassword radios also carry the string values 'true' and 'false', and they switch
    // between the two credential blocks below.
    jamonWriter.write(":\n        </label>\n        <div class=\"controls\">\n            <div class=\"radio\">\n              <label>\n                <input type=\"radio\" name=\"usePassword\" value=\"true\" data-bind=\"checked: usePassword\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepSSHPassword")), jamonWriter);
    jamonWriter.write("\n              </label>\n            </div>\n            <div class=\"radio\">\n              <label>\n                <input type=\"radio\" name=\"usePassword\" value=\"false\" data-bind=\"checked: usePassword\" />\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepSSHKey")), jamonWriter);
    // The password block shows only when usePassword() is exactly 'true'. The key block below
    // tests !== 'true', so any other value, including an unset one, shows the key block instead.
    // Exactly one of the two blocks is visible at a time.
    jamonWriter.write("\n              </label>\n            </div>\n        </div>\n    </div>\n\n    <!-- password and confirmation -->\n    <div data-bind=\"visible: usePassword() === 'true'\">\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.enterPassword")), jamonWriter);
    jamonWriter.write(":\n            </label>\n            <div class=\"controls\">\n                ");
    {
      // A fresh FirefoxPasswordFormFix is rendered, without flushing, directly before each of the
      // four password-type inputs. Each one sits in its own braces so the local name can be
      // reused.
      FirefoxPasswordFormFix jamontemplate = new FirefoxPasswordFormFix(getTemplateManager());
      jamontemplate.renderNoFlush(jamonWriter);
    }
    // Both password fields use autocomplete="off". The confirm field's error span shows the
    // model's passwordError.
    jamonWriter.write("\n                <input type=\"password\" name=\"password\" class=\"form-control input-medium\" data-bind=\"value: password\" autocomplete=\"off\"/>\n            </div>\n        </div>\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.confirmPassword")), jamonWriter);
    jamonWriter.write(":\n            </label>\n            <div class=\"controls\">\n                ");
    {
      FirefoxPasswordFormFix jamontemplate = new FirefoxPasswordFormFix(getTemplateManager());
      jamontemplate.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n                <input type=\"password\" name=\"passwordConfirm\" class=\"form-control input-medium\" data-bind=\"value: passwordConfirm\" autocomplete=\"off\"/>\n                <span class=\"help-inline\" data-bind=\"text: passwordError\"></span>\n            </div>\n        </div>\n    </div>\n\n    <!-- passphrase and confirmation -->\n    <div data-bind=\"visible: usePassword() !== 'true'\">\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.privateKeyFile")), jamonWriter);
    // The file chooser component has no name attribute. The hidden input bound to the same
    // privateKeyData observable carries the key text under the privateKeyData field name, and
    // privateKeyError reports problems with it.
    jamonWriter.write(":\n            </label>\n            <div class=\"controls\">\n                <cui-file-text-chooser params=\"valueAccessor: privateKeyData\"></cui-file-text-chooser>\n                <input type=\"hidden\" data-bind=\"value: privateKeyData\" name=\"privateKeyData\"></input>\n                <span class=\"help-inline\" data-bind=\"text: privateKeyError\"></span>\n            </div>\n        </div>\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.enterPassphrase")), jamonWriter);
    jamonWriter.write(":\n            </label>\n            <div class=\"controls\">\n                ");
    {
      FirefoxPasswordFormFix jamontemplate = new FirefoxPasswordFormFix(getTemplateManager());
      jamontemplate.renderNoFlush(jamonWriter);
    }
    // Passphrase and confirmation mirror the password pair: the same fix include, autocomplete
    // off, and one error span fed by passphraseError.
    jamonWriter.write("\n                <input type=\"password\" class=\"form-control input-medium\" name=\"passphrase\" data-bind=\"value: passphrase\" autocomplete=\"off\"/>\n            </div>\n        </div>\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.confirmPassphrase")), jamonWriter);
    jamonWriter.write(":\n            </label>\n            <div class=\"controls\">\n                ");
    {
      FirefoxPasswordFormFix jamontemplate = new FirefoxPasswordFormFix(getTemplateManager());
      jamontemplate.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n                <input type=\"password\" class=\"form-control input-medium\" name=\"passphraseConfirm\" data-bind=\"value: passphraseConfirm\" autocomplete=\"off\"/>\n                <span class=\"help-inline\" data-bind=\"text: passphraseError\"></span>\n            </div>\n        </div>\n    </div>\n\n    <!-- port -->\n    <div class=\"control-group\">\n        <label class=\"control-label\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.sshPort")), jamonWriter);
    jamonWriter.write(":\n        </label>\n        <div class=\"controls\">\n            <input type=\"text\" name=\"sshPort\" class=\"form-control input-mini\" value=\"");
    // The port starts at 22, the standard SSH port. It is a plain form value with no data-bind, so
    // the client model does not track it. STRICT_HTML is used because the number lands inside a
    // quoted attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(22), jamonWriter);
    jamonWriter.write("\" />\n        </div>\n    </div>\n\n    <!-- Number of parallel installs -->\n    <div class=\"control-group\">\n        <label class=\"control-label\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.parallelInstallCount")), jamonWriter);
    jamonWriter.write(":\n        </label>\n        <div class=\"controls\">\n            <input type=\"text\" name=\"parallelInstallCount\" class=\"form-control input-mini\" value=\"");
    // The parallel install count starts at 10 and, like the port, is an unbound form field.
    // Nothing in this markup limits its range.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(10), jamonWriter);
    jamonWriter.write("\" />\n            <span class=\"help-inline\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.parallelInstallCount")), jamonWriter);
    // These texts are invisible but present in the page. Their fixed ids are the only way to reach
    // them, so renaming an id means changing whatever looks it up. They cover the prompts for a
    // missing password or passphrase, mismatched confirmations, a missing username and a missing
    // private key.
    jamonWriter.write("</span>\n        </div>\n    </div>\n\n    <div class=\"hidden\">\n        <div id=\"messagesContinueWithoutPasswordPrompt\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.addHostsSSH.continueWithoutPasswordPrompt")), jamonWriter);
    jamonWriter.write("</div>\n        <div id=\"messagesContinueWithoutPassphrasePrompt\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.addHostsSSH.continueWithoutPassphrasePrompt")), jamonWriter);
    jamonWriter.write("</div>\n        <div id=\"messagesPasswordDontMatch\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.addHostsSSH.passwordDontMatch")), jamonWriter);
    jamonWriter.write("</div>\n        <div id=\"messagesPassphraseDontMatch\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.addHostsSSH.passphraseDontMatch")), jamonWriter);
    jamonWriter.write("</div>\n        <div id=\"messagesUsernameNotEntered\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.addHostsSSH.usernameNotEntered")), jamonWriter);
    jamonWriter.write("</div>\n        <div id=\"messagesMissingPrivateKey\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.addHostsSSH.missingPrivateKey")), jamonWriter);
    jamonWriter.write("</div>\n    </div>\n</div>\n");
  }

}
