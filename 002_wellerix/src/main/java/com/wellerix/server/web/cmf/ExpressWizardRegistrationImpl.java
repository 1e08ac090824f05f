/*
 * Renders the registration step of an express setup wizard as one HTML fragment. The fragment
 * holds an inline style block, a Dojo-validated form that posts to
 * /cmf/express-wizard/registration, a Back link to the welcome step, a Skip button that goes to
 * the hosts step, and a hidden help dialog. The class extends WizardBaseImpl and provides
 * child_render_4 for the page body and __jamon_innerUnit__title for the page title. Both write
 * straight to the Writer they are given and keep no state of their own. Because every piece is
 * written to a single stream, the order of the write calls is the order of the markup in the page.
 */
package com.wellerix.server.web.cmf;

public class ExpressWizardRegistrationImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements com.wellerix.server.web.cmf.ExpressWizardRegistration.Intf
{
  /**
   * Passes the ImplData to WizardBaseImpl's version so that any optional arguments declared
   * further up the template chain get their defaults. This template declares no optional arguments
   * of its own, so it returns the same object unchanged. It is static so the constructor can call
   * it inside the super(...) argument list.
   */
  protected static com.wellerix.server.web.cmf.ExpressWizardRegistration.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.ExpressWizardRegistration.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  /**
   * The defaults are applied inside the super call because Java requires super(...) to be the
   * first statement. This way ImplData is complete before the base constructor reads it.
   */
  public ExpressWizardRegistrationImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.ExpressWizardRegistration.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  /**
   * Writes the whole body of the registration step, from the style block to the help dialog. It
   * reads no arguments, so every call produces the same markup apart from the localized strings.
   */
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The dojo.require calls load the widget classes before the form markup refers to them through
    // dojoType. The domready handler moves focus to the first_name input. Its empty catch means a
    // page where that element is missing still loads without a script error.
    jamonWriter.write("<style type=\"text/css\">\n    .row > label {\n        display: inline-block;\n        width: 100px;\n        float: left;\n        vertical-align: middle;\n        line-height: 15px;\n    }\n\n    .row > input {\n        float: left;\n    }\n\n    .row, .submit-holder {\n        display: block;\n        clear: both;\n        height: 30px;\n        margin-left: 15px;\n    }\n</style>\n\n<script type=\"text/javascript\">\n    dojo.require(\"cloudera.form.Form\");\n    dojo.require(\"cloudera.form.ValidationTextBox\");\n    dojo.require(\"cloudera.form.TextBox\");\n    dojo.require(\"cloudera.form.FilteringSelect\");\n    dojo.require(\"dojox.validate.regexp\");\n    window.addEvent('domready', function(){\n        try {\n            $(\"first_name\").fireEvent('focus');\n            $(\"first_name\").focus();\n        } catch (ex) {}\n    });\n</script>\n\n<h1>");
    // The heading text comes from I18n.t by key and passes through HTML escaping, so any markup
    // characters in a translation show up literally and cannot break the page structure.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.stepRegistrationDesc")), jamonWriter);
    jamonWriter.write("</h1>\n\n<p>\nPlease help us to improve our product by registering.  Your registration information\nwill be sent to Cloudera by the Service and Configuration Manager.  If you chooose \"Skip Registration\",\nno information will be sent.</p>\n\n<form dojoType=\"cloudera.form.Form\"  action=\"");
    // The form action is a fixed string but still goes through the same escaping path. For this
    // value, with no special characters, the output is identical to the input.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/express-wizard/registration"), jamonWriter);
    // The onSubmit method blocks the POST when validate() fails, so required fields and the email
    // pattern (regExpGen) are checked in the browser before anything is sent. The state select
    // starts on an empty-valued option, so the required rule fails until a real choice is made.
    // Each checkbox sends "true" only when it is ticked, because browsers leave unchecked boxes
    // out of the submission. The Back link has tabindex -1, which keeps it out of keyboard tab
    // order.
    jamonWriter.write("\" method=\"POST\">\n<script type=\"dojo/method\" event=\"onSubmit\">\n    if (this.validate()) {\n        return true;\n    } else {\n        alert('The form contains invalid data.');\n        return false;\n    }\n</script>\n\n<div class=\"frame\" id=\"arsenalereg\"> <!-- BEGIN Cloudera reg div -->\n    <div class=\"form-info\">\n        <p class=\"refinement\">Fields marked * are required.</p>\n    </div>\n\n    <div class=\"form-columns\">\n        <div>\n            <div class=\"row\"><label>First Name *</label><input dojoType=\"cloudera.form.ValidationTextBox\" required=\"true\" type=\"text\" id=\"first_name\" name=\"first_name\" value=\"\" title=\"Please enter your First Name\" class=\"txt required\">   </div>\n            <div class=\"row\"><label>Last Name *</label><input dojoType=\"cloudera.form.ValidationTextBox\" required=\"true\" type=\"text\" name=\"last_name\" value=\"\" title=\"Please enter your Last Name\" class=\"txt required\">                </div>\n            <div class=\"row\"><label>Email *</label><input dojoType=\"cloudera.form.ValidationTextBox\" regExpGen=\"dojox.validate.regexp.emailAddress\" required=\"true\" id=\"email\" type=\"text\" name=\"email\" value=\"\" title=\"Please enter a valid email address.\" class=\"txt required validate-email\">                </div>\n            <div class=\"row\"><label>Company *</label><input dojoType=\"cloudera.form.ValidationTextBox\" required=\"true\" type=\"text\" name=\"company\" value=\"\" title=\"Please enter your Company\" class=\"txt required\">                </div>\n            <div class=\"row\"><label>Position</label><input dojoType=\"cloudera.form.TextBox\" type=\"text\" name=\"position\" value=\"\" class=\"txt\" ></div>\n            <div class=\"row\"><label>Phone</label><input dojoType=\"cloudera.form.TextBox\" type=\"text\" name=\"phone\" value=\"\" class=\"txt\" ></div>\n            <div class=\"row\"><label>City *</label><input dojoType=\"cloudera.form.ValidationTextBox\" required=\"true\" type=\"text\" name=\"city\" value=\"\" title=\"Please enter your City\" class=\"txt required\">                </div>\n            <div class=\"row\">\n                <label>State *</label>\n                <select dojoType=\"cloudera.form.FilteringSelect\" class=\"required\" name=\"state\" title=\"Please select a State\">\n                    <option value=\"\">Select a state...</option>\n                    <option value=\"NON-USA\" >-- Outside United States --</option>\n                    <option value=\"AL\" >Alabama</option>\n                    <option value=\"AK\" >Alaska</option>\n                    <option value=\"AZ\" >Arizona</option>\n                    <option value=\"AR\" >Arkansas</option>\n                    <option value=\"CA\" >California</option>\n                    <option value=\"CO\" >Colorado</option>\n                    <option value=\"CT\" >Connecticut</option>\n                    <option value=\"DE\" >Delaware</option>\n                    <option value=\"DC\" >District of Columbia</option>\n                    <option value=\"FL\" >Florida</option>\n                    <option value=\"GA\" >Georgia</option>\n                    <option value=\"HI\" >Hawaii</option>\n                    <option value=\"ID\" >Idaho</option>\n                    <option value=\"IL\" >Illinois</option>\n                    <option value=\"IN\" >Indiana</option>\n                    <option value=\"IA\" >Iowa</option>\n                    <option value=\"KS\" >Kansas</option>\n                    <option value=\"KY\" >Kentucky</option>\n                    <option value=\"LA\" >Louisiana</option>\n                    <option value=\"ME\" >Maine</option>\n                    <option value=\"MD\" >Maryland</option>\n                    <option value=\"MA\" >Massachusetts</option>\n                    <option value=\"MI\" >Michigan</option>\n                    <option value=\"MN\" >Minnesota</option>\n                    <option value=\"MS\" >Mississippi</option>\n                    <option value=\"MO\" >Missouri</option>\n                    <option value=\"MT\" >Montana</option>\n                    <option value=\"NE\" >Nebraska</option>\n                    <option value=\"NV\" >Nevada</option>\n                    <option value=\"NH\" >New Hampshire</option>\n                    <option value=\"NJ\" >New Jersey</option>\n                    <option value=\"NM\" >New Mexico</option>\n                    <option value=\"NY\" >New York</option>\n                    <option value=\"NC\" >North Carolina</option>\n                    <option value=\"ND\" >North Dakota</option>\n                    <option value=\"OH\" >Ohio</option>\n                    <option value=\"OK\" >Oklahoma</option>\n                    <option value=\"OR\" >Oregon</option>\n                    <option value=\"PA\" >Pennsylvania</option>\n                    <option value=\"RI\" >Rhode Island</option>\n                    <option value=\"SC\" >South Carolina</option>\n                    <option value=\"SD\" >South Dakota</option>\n                    <option value=\"TN\" >Tennessee</option>\n                    <option value=\"TX\" >Texas</option>\n                    <option value=\"UT\" >Utah</option>\n                    <option value=\"VT\" >Vermont</option>\n                    <option value=\"VA\" >Virginia</option>\n                    <option value=\"WA\" >Washington</option>\n                    <option value=\"WV\" >West Virginia</option>\n                    <option value=\"WI\" >Wisconsin</option>\n                    <option value=\"WY\" >Wyoming</option>\n                </select>\n            </div>\n        </div>\n    </div>\n\n    <p>\n        <input type=\"checkbox\" name=\"newsletter\" value=\"true\"  class=\"chk\" id=\"chk-1\"/>\n        <label for=\"chk-1\">Send me information about Cloudera products and services.</label>\n    </p>\n\n    <p>\n        <input type=\"checkbox\" name=\"allowUsageData\" value=\"true\"  class=\"chk\" id=\"chk-2\"/>\n        <label for=\"chk-2\">\n        \tAllow Service Configuration Manager (SCM) to collect usage statistics using \n        \t<a href=\"http://www.google.com/intl/en/analytics/privacyoverview.html\" target=\"_blank\">Google Analytics</a>.\n        </label>\n    </p>\n\n    <div class=\"register-terms\">\n        <p>By submitting, you agree to the <a href=\"http://www.vendor.example/terms-conditions/\" target=\"blank\">Terms and Conditions</a> and <a href=\"http://www.vendor.example/privacy-policy/\" target=\"blank\">Privacy Policy</a>.</p>\n    </div>\n\n    <div class=\"buttons\">\n        <div class=\"floatRight\">\n            <a tabindex=\"-1\" class=\"back button\" href=\"");
    // The Back link always points at the welcome step, whatever was entered in the form.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/express-wizard/welcome"), jamonWriter);
    jamonWriter.write("\">");
    // The Back label is localized the same way as the heading.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.back")), jamonWriter);
    // Skip navigates through script instead of submitting, so the registration fields are never
    // posted when the user skips. The browser simply loads the hosts step.
    jamonWriter.write("</a>\n            <input type=\"button\" onclick='window.location = \"");
    // The hosts URL is HTML-escaped because it lands inside a single-quoted onclick attribute
    // value.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/express-wizard/hosts"), jamonWriter);
    // The help dialog sits inside a div with the hidden class, so it is in the page but not
    // visible. The boilerplate unit that follows is written inside the Traditional div, before the
    // closing tags.
    jamonWriter.write("\";' value=\"Skip Registration\">\n            <input class=\"submit-inquiry\"  type=\"submit\" name=\"submit\" value=\"Submit Registration\">\n        </div>\n    </div>\n</div>\n</form>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\" dojoType=\"dijit.Dialog\" title=\"Help\" autofocus=\"false\">\n        <div class=\"HelpDialogContents\">\n            <div class=\"Traditional\">\n                <p>Fill in the registration form and click <strong>Submit Registration</strong> and choose whether you want to receive product information from Cloudera and whether you agree to send anonymous SCM usage information to Cloudera. Or, click <p>Skip Registration</p> to skip this screen.</p>\n                ");
    // Emits the shared wizard help text from the inner unit. It has to be called here, between the
    // two writes, so that its output falls inside the dialog's content div.
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n            </div>\n        </div>\n    </div>\n</div>\n");
  }

  /**
   * Writes only the localized, escaped step title. It produces no surrounding markup, so the
   * caller decides where the title is placed.
   */
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.wizard.stepRegistrationTitle")), jamonWriter);
  }

}
