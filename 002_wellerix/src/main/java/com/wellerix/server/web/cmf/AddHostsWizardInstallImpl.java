/*
 * Renders the install step of the add-hosts wizard as HTML, supplying child_render_3 and the title
 * inner unit for the WizardBaseImpl it extends. The constructor copies the request, the wizard
 * mode and the cloud flag out of the ImplData into final fields, and rendering reads only those
 * fields. The page nests two other templates, InstallStepContent and InstallDetailsDialog, and
 * hands them the same writer so their output lands in sequence. Most choices branch on two values:
 * mode.canQuit() decides whether the quit controls exist, and cloudHosts picks cloud labels, the
 * pagination strip, the hidden isCloud field and the back warning dialog. Client script keeps the
 * bottom buttons hidden until the install reports completion.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.cmf.node.NodeConfiguratorService;
import com.wellerix.server.web.common.I18n;

public class AddHostsWizardInstallImpl
  extends WizardBaseImpl
  implements AddHostsWizardInstall.Intf
{

  /**
   * Applies the optional-argument defaults of WizardBaseImpl to the shared ImplData; it sets
   * nothing of its own, so it only delegates and returns the same object.
   */
  protected static AddHostsWizardInstall.ImplData __jamon_setOptionalArguments(AddHostsWizardInstall.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public AddHostsWizardInstallImpl(org.jamon.TemplateManager p_templateManager, AddHostsWizardInstall.ImplData p_implData)
  {
    // The defaults are applied inside the super call so they are already set when the superclass
    // constructor receives the ImplData. mode must be non-null, since rendering calls
    // mode.canQuit() twice without a check.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    req = p_implData.getReq();
    mode = p_implData.getMode();
    cloudHosts = p_implData.getCloudHosts();
  }
  
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div id=\"Main\">\n    <div class=\"Wizard container\">\n        <h1 id=\"installHeadline\">");
    // The headline comes from the message bundle and is HTML-escaped, unlike the
    // incomplete-install and help messages further down, which are written with NONE.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepInstallDesc")), jamonWriter);
    jamonWriter.write("</h1>\n        ");
    {
      // InstallStepContent gets the same request, mode and cloud flag this page holds;
      // renderNoFlush leaves flushing to whoever renders the outer page.
      com.wellerix.server.web.cmf.wizard.hosts.InstallStepContent stepContent = new com.wellerix.server.web.cmf.wizard.hosts.InstallStepContent(getTemplateManager());
      stepContent.renderNoFlush(jamonWriter, req, mode, cloudHosts);
    }
    // The backQuitButtons span starts with the hidden class; the script removes it on
    // hostInstallCompleted and adds it back on hostInstallRunning.
    jamonWriter.write("\n    </div>\n</div>\n\n<div id=\"bottomButtons\" class=\"toolbar\">\n    <div class=\"container\">\n        <div class=\"row-fluid\">\n            <div class=\"span4\">\n                <span id=\"backQuitButtons\" class=\"hidden\">\n                    ");
    
        // The Quit button and its quitWarningDialog are only emitted when the mode allows
        // quitting. The script below binds #quitButton, so that binding does nothing when
        // the button is absent.
        if (mode.canQuit()) {
      jamonWriter.write("\n                        ");
      
            // Only the label differs for cloud installs; the id stays quitButton either way, so
            // the single click handler in the script covers both.
            if (cloudHosts) {
        jamonWriter.write("\n                            <button class=\"btn\" type=\"button\" tabindex=\"-1\" id=\"quitButton\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.quitCloud")), jamonWriter);
        jamonWriter.write("</button>\n                        ");
      } else {
        jamonWriter.write("\n                            <button class=\"btn\" type=\"button\" tabindex=\"-1\" id=\"quitButton\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.quit")), jamonWriter);
        jamonWriter.write("</button>\n                        ");
      }
      jamonWriter.write("\n                    ");
    }
    jamonWriter.write("\n                    ");
    
        // The back button is written in every mode, whether or not quitting is allowed; only its
        // label depends on cloudHosts.
        if (cloudHosts) {
      jamonWriter.write("\n                        <button class=\"btn\" type=\"button\" tabindex=\"-1\" id=\"backButton\"><i class=\"icon-step-backward\"></i>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.backCloud")), jamonWriter);
      jamonWriter.write("</button>\n                    ");
    } else {
      jamonWriter.write("\n                        <button class=\"btn\" type=\"button\" tabindex=\"-1\" id=\"backButton\"><i class=\"icon-step-backward\"></i>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.back")), jamonWriter);
      jamonWriter.write("</button>\n                    ");
    }
    jamonWriter.write("\n                </span>\n                &nbsp;\n            </div>\n            <div class=\"span4 alignCenter\">\n                ");
    
      // Only cloud installs get a pagination strip; the call passes 6 as currentIndex and 9 as
      // totalPageCount of the inherited renderFakePagination2 unit. For other installs this column
      // holds nothing.
      if (cloudHosts) {
    jamonWriter.write("\n                    ");
    __jamon_innerUnit__renderFakePagination2(jamonWriter, 6, 9);
    jamonWriter.write("\n                ");
  }
    // The continue form submits by GET to the relative path inspector and has no field other than
    // isCloud=true for cloud installs, so for other installs its query is empty.
    jamonWriter.write("\n            </div>\n            <div class=\"span4 alignRight\">\n                <form id=\"continueForm\" action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf("inspector"), jamonWriter);
    jamonWriter.write("\" method=GET>\n                    ");
    
                        if (cloudHosts) {
                    jamonWriter.write("\n                        <input type=\"hidden\" name=\"isCloud\" value=\"true\">\n                    ");
                }
                // The continue button sits outside continueForm and starts hidden; the script
                // shows it on hostInstallCompleted and may replace its label.
                jamonWriter.write("\n                </form>\n                <button data-disable-after-click-once=\"true\" id=\"continueButton\" class=\"btn btn-primary hidden\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.continue")), jamonWriter);
    jamonWriter.write("</button>\n            </div>\n        </div>\n    </div>\n</div>\n\n");
    {
      // The id is set before rendering so the dialog markup carries the id installDetailsDialog.
      com.wellerix.server.web.cmf.include.InstallDetailsDialog detailsDialog = new com.wellerix.server.web.cmf.include.InstallDetailsDialog(getTemplateManager());
      detailsDialog.setId("installDetailsDialog");
      detailsDialog.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n\n<div class=\"hidden\">\n    ");
    
        // Uses the same guard as the quit button, so the dialog that the click handler copies from
        // exists exactly when the button does.
        if (mode.canQuit()) {
      jamonWriter.write("\n    <div id=\"quitWarningDialog\" class=\"warningDialog\">\n        <div>\n            <h3>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.quitConfirm")), jamonWriter);
      jamonWriter.write("</h3>\n            <p>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.successNotUndone")), jamonWriter);
      jamonWriter.write("</p>\n        </div>\n    </div>\n    ");
    }
    jamonWriter.write("\n    \n    ");
    
        // The back warning dialog exists only for cloud hosts. The client script after it is
        // emitted for every install, so it hooks the install events and reveals the hidden
        // buttons.
        if (cloudHosts) {
      jamonWriter.write("\n    <div id=\"backWarningDialog\" class=\"warningDialog\">\n        <div>\n            <h3>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.goBackConfirm")), jamonWriter);
      jamonWriter.write("</h3>\n            <p>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.successNotUndone")), jamonWriter);
      jamonWriter.write("</p>\n        </div>\n    </div>\n    ");
    }
      // The script registers its handlers on document ready. The quit handler copies the
      // quitWarningDialog markup into a showConfirmation message and, on confirm, navigates to the
      // hosts page. hostInstallRunning hides the continue button and the back/quit span;
      // hostInstallCompleted shows them again and, only for cloud installs, relabels continue when
      // at least one host failed and at least one succeeded. For example, failedCount 2 with
      // successfulCount 3 relabels it, while 0 and 5 keeps the default label.
      jamonWriter.write("<script type=\"text/javascript\">\n        jQuery(function($) {\n            $('#quitButton').click(function(e) {\n                var message = $(\"#quitWarningDialog\").html();\n                $.publish(\"showConfirmation\", [message, function() {\n                    window.location.href = \"");
      // JavaScript escaping is used because the path lands inside a double-quoted string literal
      // in the script.
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/hardware/hosts"), jamonWriter);
      jamonWriter.write("\";\n                }]);\n            });\n\n            $.subscribe(\"hostInstallRunning\", function() {\n                $('#continueButton').addClass('hidden');\n                $('#backQuitButtons').addClass('hidden');\n            });\n            $.subscribe(\"hostInstallCompleted\", function(failedCount, successfulCount, failedWaitingCount) {\n                var isCloud = ");
      // Writes a bare boolean literal, true or false, into the script. isCloud is true only for
      // cloud installs.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(cloudHosts), jamonWriter);
      jamonWriter.write(";\n                var continueWithFailuresCloud = \"");
      // JavaScript-escaped as well, since it becomes a string literal that the completion handler
      // writes into the button with html().
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.continueCloud")), jamonWriter);
      jamonWriter.write("\";\n                // If we have some failed nodes and some successful ones, AND this is\n                // an installation on cloud nodes, we want the continue button\n                // to terminate the failed nodes before it proceeds (so that we can\n                // save the user money).\n                if (isCloud && failedCount > 0 && successfulCount > 0) {\n                    $('#continueButton').html(continueWithFailuresCloud);\n                }\n                $('#continueButton').removeClass('hidden');\n                $('#backQuitButtons').removeClass('hidden');\n            });\n        });\n    </script>\n    ");
    // The incomplete-install dialog is still inside the outer hidden div, so it does not show on
    // the page by itself.
    jamonWriter.write("\n\n    <div id=\"oldInstallIncompleteDialog\">\n        <div class=\"DialogPadding\">\n            <div class=\"InstallIncompleteDialogContents\">\n                <h2 class=\"InstallDetailsState\">\n                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepInstallIncomplete")), jamonWriter);
    jamonWriter.write("\n                </h2>\n                <p>");
    // This message and the ones after it are written with NONE, so any markup in the bundle text
    // reaches the page as markup.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepInstallIncomplete.retry")), jamonWriter);
    jamonWriter.write("</p>\n                <p>\n                    ");
    
                        if (cloudHosts) {
                    jamonWriter.write("\n                        ");
                    // changeSettings takes one argument: cloud installs pass "specs" and all
                    // others pass "hosts".
                    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepInstallIncomplete.changeSettings", new Object[]{"specs"})), jamonWriter);
                    jamonWriter.write("\n                    ");
                } else {
                    jamonWriter.write("\n                        ");
                    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepInstallIncomplete.changeSettings", new Object[]{"hosts"})), jamonWriter);
                    jamonWriter.write("                    \n                    ");
                }
                jamonWriter.write("\n                </p>\n                ");
    // The shared help boilerplate is written twice on this page, once here and once at the end of
    // the help dialog.
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n                <p>\n                    ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepInstallIncomplete.support", new Object[]{"http://www.vendor.example/support"})), jamonWriter);
    jamonWriter.write("\n                </p>\n            </div>\n        </div>\n    </div>\n    \n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n                <p>");
    // The help dialog shows four fixed messages, then a changeSettings line that takes the same
    // specs or hosts argument as the incomplete-install dialog.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.help.addHostsWizardInstall.ssh")), jamonWriter);
    jamonWriter.write("</p>\n                <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.help.addHostsWizardInstall.abort")), jamonWriter);
    jamonWriter.write("</p>\n                <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.help.addHostsWizardInstall.complete")), jamonWriter);
    jamonWriter.write("</p>\n                <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.help.addHostsWizardInstall.mixed")), jamonWriter);
    jamonWriter.write("</p>\n                <p>\n                    ");
    
                        if (cloudHosts) {
                    jamonWriter.write("\n                        ");
                    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.help.addHostsWizardInstall.changeSettings", new Object[]{"specs"})), jamonWriter);
                    jamonWriter.write("\n                    ");
                } else {
                    jamonWriter.write("\n                        ");
                    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.help.addHostsWizardInstall.changeSettings", new Object[]{"hosts"})), jamonWriter);
                    jamonWriter.write("\n                    ");
                }
                jamonWriter.write("\n                </p>\n                ");
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n");
  }
  
  /**
   * These fields are set once in the constructor from the ImplData and read only while rendering.
   */
  private final NodeConfiguratorService.Request req;
  private final AddHostsWizardControllerBase.Mode mode;
  private final boolean cloudHosts;
  /**
   * Overrides the title inner unit with the localized install-step title, HTML-escaped.
   */
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.wizard.stepInstallTitle")), jamonWriter);
  }
  
}
