/*
 * Renders the SSH credentials step of the express wizard. The output is a multipart form that
 * posts to /cmf/express-wizard/install and contains, in order: an optional error line, radio
 * groups choosing root or another sudo user and password or key authentication, two credential
 * tables, and one hidden input per host. A help dialog and a script that loads the page's client
 * module follow the form. The constructor copies hosts and errorMessage out of the ImplData into
 * final fields, and child_render_4 reads only those fields, so one instance renders one fixed set
 * of arguments.
 */
package com.wellerix.server.web.cmf;

import java.util.List;

public class ExpressWizardSSHImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements com.wellerix.server.web.cmf.ExpressWizardSSH.Intf
{
  /**
   * Applies the base templates' optional-argument defaults. This step adds none of its own and
   * returns the same ImplData.
   */
  protected static com.wellerix.server.web.cmf.ExpressWizardSSH.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.ExpressWizardSSH.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  /**
   * Fields are read from ImplData only after super returns, which is also after the static helper
   * has filled in the defaults.
   */
  public ExpressWizardSSHImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.ExpressWizardSSH.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    hosts = p_implData.getHosts();
    errorMessage = p_implData.getErrorMessage();
  }
  /**
   * hosts must not be null, because the loop in child_render_4 iterates over it directly. An empty
   * list is allowed and produces no hidden host inputs.
   */
  private final List<String> hosts;
  /**
   * A null errorMessage means no error is shown. An empty string still renders an empty error
   * span.
   */
  private final String errorMessage;
  /**
   * Writes the SSH step body. The exact markup depends on whether errorMessage is null and on how
   * many hosts there are.
   */
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form id=\"sshForm\" action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/express-wizard/install"), jamonWriter);
    // multipart/form-data is required here because the form carries file inputs for the public and
    // private key files.
    jamonWriter.write("\" enctype=\"multipart/form-data\" method=POST>\n    <h1>");
    // The step heading is localized and HTML-escaped.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.stepSSHDesc")), jamonWriter);
    jamonWriter.write("</h1>\n\t\n\t");

// Only a non-null message adds the error paragraph. The message is escaped, so markup inside it is
// shown as text.
if (errorMessage != null) {
	
	jamonWriter.write("\n\t    <p><span class=\"errorMessage\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(errorMessage), jamonWriter);
    jamonWriter.write("</span></p>\n\t");

}
	
	// As rendered, root and shared-password are the checked defaults. Both credential tables carry
	// the hidden class in this markup. The password and passphrase fields each have a confirm twin
	// with a separate name, so the two values arrive as distinct parameters.
	jamonWriter.write("\n\t\n\t<p>Root access to your hosts is required to install the Cloudera packages. This installer will connect your hosts via SSH and log in either directly as root or as another user with password-less sudo privileges to become root.</p>\n\t\n\t<p>\n\t    Login to all hosts as: &nbsp;<br/>\n\t</p>\n\t\n    <label class=\"RadioIndent\" for=\"root\">\n\t    <input id=\"root\" type=radio name=\"isRoot\" value=\"true\" checked /> root\n    </label>\n    \n    <div class=\"RadioIndent\">\n\t    <label for=\"anotherUser\">\n    \t    <input id=\"anotherUser\" type=radio name=\"isRoot\" value=\"false\" /> another user:\n    \t</label>\n\t    <input id=\"username\" type=text name=\"username\" style=\"width: 120px;\" /> (with password-less sudo to root)\n    </div>\n\t\n\t<p>You may connect via password or public-key authentication for the user selected above.</p>\n\t\n\t<p>\n\t    Authentication Method: &nbsp;\n\t    \n\t    <input id=\"sharedPassword\" type=radio name=\"usePassword\" value=\"true\" checked />\n\t    <label for=\"sharedPassword\">All hosts accept same password</label> &nbsp;\n\t    \n\t    <input id=\"publicKey\" type=radio name=\"usePassword\" value=\"false\" />\n\t    <label for=\"publicKey\">All hosts accept same public key</label>\n\t</p><br/>\n\t\n\t<table id=\"credentials.password\" class=\"Credentials KeyValueForm hidden\">\n\t    <tr>\n\t        <td>Enter password:</td>\n\t        <td><input type=password style=\"width: 200px;\" name=\"password\" /></td>\n\t    </tr>\n\t    <tr>\n\t        <td>Confirm password:</td>\n\t        <td><input type=password style=\"width: 200px;\" name=\"passwordConfirm\" /></td>\n\t    </tr>\n\t</table>\n\t<table id=\"credentials.publicKey\" class=\"Credentials KeyValueForm hidden\">\n        <tr>\n            <td>Public Key File:</td>\n            <td><input type=file style=\"width: 200px;\" name=\"publicKey\" /></td>\n        </tr>\n\t    <tr>\n\t        <td>Private Key File:</td>\n\t        <td><input type=file style=\"width: 200px;\" name=\"privateKey\" /></td>\n\t    </tr>\n\t    <tr>\n\t        <td>Enter Passphrase:</td>\n\t        <td><input type=password style=\"width: 200px;\" name=\"passphrase\" /></td>\n\t    </tr>\n\t    <tr>\n\t        <td>Confirm Passphrase:</td>\n\t        <td><input type=password style=\"width: 200px;\" name=\"passphraseConfirm\" /></td>\n\t    </tr>\n\t</table>\n\n    <div class=\"buttons\">\n        <div class=\"floatRight\">\n            <a tabIndex=\"-1\" class=\"back button\" href=\"");
    // Back returns to the hosts step.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/express-wizard/hosts"), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.back")), jamonWriter);
    jamonWriter.write("</a>\n            <input type=submit name=\"submit\" value=\"Start Installation\" />\n        </div>\n    </div>\n\n    ");
     // Each host becomes its own hidden input named host, so the install POST carries the list as
     // repeated parameters. For example, ["a", "b"] yields two inputs whose values are a and b, in
     // list order.
     for (String host : hosts) {
    jamonWriter.write("\n        <input type=hidden name=\"host\" value=\"");
    // STRICT_HTML escaping is used here, unlike the HTML escaping elsewhere, because the host
    // string is placed inside a double-quoted value attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(host), jamonWriter);
    jamonWriter.write("\" />\n    ");
     }
    jamonWriter.write("\n</form>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\" dojoType=\"dijit.Dialog\" title=\"Help\" autofocus=\"false\">\n        <div class=\"HelpDialogContents\">\n            <div class=\"Traditional\">\n                <p>SCM will use SSH to connect and authenticate to your hosts and install the Hadoop packages. You may choose to login to root another user account that can gain root privileges via sudo without a password. Select root or enter the user name for an account that has password-less sudo permissions.\n\nYou can either use a shared password for the account, or use a public and private key pair.  Note that all hosts must use the same username and password or public/private key pair.  To enter a password, click <strong>All hosts accept same password</strong> and enter the account password.  To use a public and private key pair, click <strong>All hosts accept same public key,</strong> then specify or browse for the location of the public and private keys. If your keys require a passphrase, please sure to enter that as well.</p>\n                ");
    // The shared help boilerplate is written inside the dialog's content div.
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    // The page script is emitted after the form and dialog markup, so the elements it may look up
    // already exist in the document when it runs.
    jamonWriter.write("\n            </div>\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\ndojo.require('cloudera.cmf.page.ExpressWizardSSH');\ncloudera.cmf.page.ExpressWizardSSH();\n</script>\n");
  }

  /**
   * Writes only the localized, escaped title for this step.
   */
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.stepSSHTitle")), jamonWriter);
  }

}
