/*
 * Renders the page for a three-step wizard that turns high availability on or off for an HDFS
 * nameservice, and ends with an inline script that builds a client-side view model from the
 * wizard's options. The constructor copies every argument from ImplData into final fields.
 * child_render_3 then writes the steps in order: assignments (step 0), review (step 1) and
 * progress (step 2), followed by the wizard buttons and the help dialog. The enableHA flag picks
 * between two forms. Enabling shows HA-type radios, an assignment summary and hidden JournalNode
 * host ids. Disabling asks for the active NameNode and selects different configs and execute URL
 * names for the script. When hues or hives is non-null, a warning list and a PostInstallDialog are
 * added.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

public class HAWizardImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements HAWizard.Intf
{
  /**
   * This template adds no optional arguments of its own. It only lets the base class fill its
   * defaults, and it returns the same object so it can be used inside the super() call.
   */
  protected static HAWizard.ImplData __jamon_setOptionalArguments(HAWizard.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public HAWizardImpl(org.jamon.TemplateManager p_templateManager, HAWizard.ImplData p_implData) {
    // Java requires the super call first, so the defaults are applied inline before the base
    // constructor sees the ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Each argument is read from ImplData once, here, into a final field that the render methods
    // use.
    this.serviceId = p_implData.getServiceId();
    this.roleId = p_implData.getRoleId();
    this.returnUrl = p_implData.getReturnUrl();
    this.enableHA = p_implData.getEnableHA();
    this.isQJEnabled = p_implData.getIsQJEnabled();
    this.nameserviceName = p_implData.getNameserviceName();
    this.namenodes = p_implData.getNamenodes();
    this.journalnodes = p_implData.getJournalnodes();
    this.hues = p_implData.getHues();
    this.hives = p_implData.getHives();
  }
  
  /**
   * serviceId and roleId only feed the script options, where they are written as bare numbers.
   */
  private final long serviceId;
  private final long roleId;
  /**
   * returnUrl goes both to the PostInstallDialog and, as a quoted string, to the script options.
   */
  private final String returnUrl;
  private final boolean enableHA;
  /**
   * isQJEnabled is only forwarded to HaNsExtraQuestions in the review step.
   */
  private final boolean isQJEnabled;
  
  protected void child_render_3(Writer jspWriter) throws IOException
  {
    // Three steps match the chosenStep values 0, 1 and 2 bound below, and the count is handed to
    // the button renderer.
    int PAGE_COUNT = 3;
    // True if either string is non-null; for example hues set and hives null gives true. The same
    // flag guards both the dialog markup and the option that refers to it.
    boolean hasPostInstallDialog = (this.hues != null) || (this.hives != null);
    jspWriter.write("<div id=\"mainWizard\">\n    <div id=\"Main\">\n        <div class=\"Wizard container\">\n            <h1>\n                ");
    
    // Enabling with a nameservice name uses the label that includes the name, and enabling without
    // one uses the generic label. The disable branch always formats nameserviceName into its
    // label.
    if (this.enableHA) {
      jspWriter.write("\n                    ");
      
      if (this.nameserviceName != null) {
        jspWriter.write("\n                    ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hdfs.enableHAForNameservice", new Object[] { this.nameserviceName })), jspWriter);
        jspWriter.write("\n                    ");
      } else {
        jspWriter.write("\n                    ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hdfs.enableHA")), jspWriter);
        jspWriter.write("\n                    ");
      }
      jspWriter.write("\n                ");
    } else {
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hdfs.disableHAForNameservice", new Object[] { this.nameserviceName })), jspWriter);
    }
    jspWriter.write("\n                ");
    
    __jamon_innerUnit__renderSpinner(jspWriter);
    // Each step starts with display:none and is shown only by the view model's chosenStep binding,
    // so exactly one step is visible at a time.
    jspWriter.write("\n            </h1>\n\n            <!-- step 0, Host Role Assignments -->\n            <form style=\"display: none\" data-bind=\"visible: chosenStep() === 0\" class=\"form-inline\">\n                ");
    
    __jamon_innerUnit__renderAssignments(jspWriter);
    jspWriter.write("\n            </form>\n\n            <!-- step 1, Review -->\n            <form style=\"display: none\" data-bind=\"visible: chosenStep() === 1\" class=\"form-horizontal cmfConfig\">\n                ");
    
    __jamon_innerUnit__renderReview(jspWriter);
    jspWriter.write("\n            </form>\n\n            <!-- step 2, Progress Details -->\n            <div style=\"display: none\" data-bind=\"visible: chosenStep() === 2\">\n                ");
    
    __jamon_innerUnit__renderProgress(jspWriter);
    jspWriter.write("\n            </div>\n\n            ");
    
    if (hasPostInstallDialog) {
      jspWriter.write("\n                ");
      // The id set here matches the "#postInstallDialog" selector written into the script options
      // under the same condition.
      PostInstallDialog postInstallDialog = new PostInstallDialog(getTemplateManager());
      postInstallDialog.setId("postInstallDialog");
      postInstallDialog.renderNoFlush(jspWriter, this.returnUrl, this.hues, this.hives);
      jspWriter.write("\n            ");
    }
    
    jspWriter.write("\n        </div>\n    </div>\n\n    ");
    
    // Wizard buttons, the help boilerplate, the spinner and the progress step come from inherited
    // helpers, since this class does not define them.
    __jamon_innerUnit__renderWizardButtons(jspWriter, PAGE_COUNT);
    jspWriter.write("\n</div>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n            ");
    
    __jamon_innerUnit__wizardHelpBoilerplate(jspWriter);
    jspWriter.write("\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/hdfs/HAWizardViewModel\"\n], function(HAWizardViewModel) {\n    jQuery(function($){\n        var enableHA = ");
    
    // JavaScript escaping of a boolean emits a bare true or false literal.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(this.enableHA), jspWriter);
    jspWriter.write(";\n        ");
    
    // The configs and execute endpoints are relative names chosen by mode:
    // "configs_enable"/"enable" or "configs_disable"/"disable".
    if (this.enableHA) {
      jspWriter.write("\n        var configsUrl = \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("configs_enable"), jspWriter);
      jspWriter.write("\";\n        var executeUrl = \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("enable"), jspWriter);
      jspWriter.write("\";\n        ");
    } else {
      jspWriter.write("\n        var configsUrl = \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("configs_disable"), jspWriter);
      jspWriter.write("\";\n        var executeUrl = \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("disable"), jspWriter);
      jspWriter.write("\";\n        ");
    }
    jspWriter.write("\n        var retryUrl = \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("retry"), jspWriter);
    jspWriter.write("\";\n\n        var progressUrl = \"");
    // The {commandId} placeholder is kept literally, and the query string is written as raw text
    // after the escaped part.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/command/{commandId}/detailsContent"), jspWriter);
    jspWriter.write("?showChildCommands=false&showAbortCommand=false\";\n\n        var options = {\n            container: \"#mainWizard\",\n            serviceId: ");
    
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(this.serviceId), jspWriter);
    jspWriter.write(",\n            roleId: ");
    
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(this.roleId), jspWriter);
    jspWriter.write(",\n            returnUrl: \"");
    // returnUrl is JavaScript-escaped inside quotes, so quotes or backslashes in it cannot end the
    // string literal.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(this.returnUrl), jspWriter);
    jspWriter.write("\",\n            enableHA: ");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(this.enableHA), jspWriter);
    jspWriter.write(",\n            listAssignmentsUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("list"), jspWriter);
    jspWriter.write("\",\n            configsUrl: configsUrl,\n            executeUrl: executeUrl,\n            progressUrl: progressUrl,\n            retryUrl: retryUrl,\n            ");
    
    // This entry ends with a comma because nameserviceName is always written last, which keeps the
    // object literal free of a trailing comma.
    if (hasPostInstallDialog) {
      jspWriter.write("\n            postInstallDialog: \"#postInstallDialog\",\n            ");
    }
    jspWriter.write("\n            ");
    
    // A null name becomes a JavaScript null, not the string "null".
    if (this.nameserviceName != null) {
      jspWriter.write("\n            nameserviceName: \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(this.nameserviceName), jspWriter);
      jspWriter.write("\"\n            ");
    } else {
      jspWriter.write("\n            nameserviceName: null\n            ");
    }
    jspWriter.write("\n        };\n\n        var viewModel = new HAWizardViewModel(options);\n        viewModel.applyBindings();\n    });\n});\n</script>\n\n");
  }
  

  /**
   * Read only in the disable branch of renderAssignments, as the list of NameNodes to pick the
   * active one from.
   */
  private final Collection<DbRole> namenodes;
  

  /**
   * Read only in the enable branch, where each entry yields a hidden host-id input.
   */
  private final Collection<DbRole> journalnodes;
  

  /**
   * Used in the page heading and in the script options.
   */
  private final String nameserviceName;
  

  /**
   * hues and hives are display strings formatted into the warning list and passed to
   * PostInstallDialog; either being non-null enables the post-install parts.
   */
  private final String hues;
  

  private final String hives;
  
  /**
   * Enabling writes the HA description, an optional warning, the HA-type radios, the assignment
   * summary and hidden JournalNode inputs. Disabling writes only the active-NameNode choice. Both
   * end with the hostRoleAssignments container.
   */
  private void __jamon_innerUnit__renderAssignments(Writer jspWriter)
    throws IOException
  {
    if (this.enableHA) {
      jspWriter.write("\n<div class=\"row-fluid\">\n    <div class=\"alert alert-info alert-standalone floatLeft\">\n        ");
      
      // NONE escaping writes the translated message as-is, so any markup in it reaches the page as
      // HTML, unlike the HTML-escaped labels.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.enableHA.desc")), jspWriter);
      jspWriter.write("\n    </div>\n    ");
      
      if ((this.hues != null) || (this.hives != null)) {
        jspWriter.write("\n        <div class=\"alert alert-error alert-standalone floatLeft\">\n        ");
        org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.enableHA.extraStepsWarn")), jspWriter);
        jspWriter.write("\n            <ul>\n            ");
        
        if (this.hues != null) {
          jspWriter.write("\n                <li>");
          // The message receives two arguments in order: the WEBHDFS parameter's display name,
          // then the hues string.
          org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.haWizard.postSetupMessageHues", new Object[] { com.wellerix.cmf.service.hue.HueParams.WEBHDFS.getDisplayName(), this.hues })), jspWriter);
          jspWriter.write("\n                    <a href=\"http://tiny.wellerix.com/configure-HA\" target = \"_blank\">\n                        Documentation<i class=\"externalLink\"></i>\n                    </a>\n                </li>\n            ");
        }
        jspWriter.write("\n            ");
        
        if (this.hives != null) {
          jspWriter.write("\n                <li>");
          org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.haWizard.postSetupMessageHives", new Object[] { this.hives })), jspWriter);
          jspWriter.write("</li>\n            ");
        }
        jspWriter.write("\n            </ul>\n        </div>\n    ");
      }
      jspWriter.write("\n</div>\n<h2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.selectHighAvailabilityType")), jspWriter);
      // Both radios share the name haType and bind to the same observable; clicking either one
      // also calls loadAssignments.
      jspWriter.write("</h2>\n<div class=\"row-fluid\">\n    <div class=\"well form-vertical floatLeft\">\n        <div class=\"control-group\">\n            <div class=\"controls\">\n                <label class=\"radio\">\n                    <input type=\"radio\" name=\"haType\" value=\"QUORUM\" data-bind=\"checked: haType, click: loadAssignments\" />\n                    ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.enableHAWithQuorum")), jspWriter);
      jspWriter.write("\n                </label>\n                <label class=\"radio\">\n                        <input type=\"radio\" name=\"haType\" value=\"NFS\" data-bind=\"checked: haType, click: loadAssignments\" />\n                        ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.enableHAWithNFS")), jspWriter);
      jspWriter.write("\n                </label>\n            </div>\n        </div>\n    </div>\n</div>\n\n<h2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.assignRoles")), jspWriter);
      jspWriter.write("</h2>\n");
      
      __jamon_innerUnit__renderState(jspWriter);
      jspWriter.write("\n<div class=\"alert alert-info alert-standalone\" data-bind=\"visible: enableQJ()\">\n    ");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.haWizard.qjReccomendation")), jspWriter);
      jspWriter.write("\n</div>\n");
      
      // journalnodes must be non-null here. An empty collection writes no inputs, and several
      // entries repeat the same field name so all host ids are submitted.
      for (DbRole journalnode : this.journalnodes) {
        jspWriter.write("\n    <input type=\"hidden\" name=\"hostIdsForExistingJNs\" value=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(journalnode.getHost().getHostId()), jspWriter);
        jspWriter.write("\" />\n");
      }
      jspWriter.write("\n");
    } else {
      jspWriter.write("\n");
      
      // The method receives the result of Humanize.sortRoles rather than the field itself.
      __jamon_innerUnit__renderPrimaryNameNodeSelection(jspWriter, Humanize.sortRoles(this.namenodes));
      jspWriter.write("\n");
    }
    jspWriter.write("\n\n<div class=\"borderedContainer\" id=\"hostRoleAssignments\"\n");
    
    // When disabling, the container stays hidden until chosenANNRole is non-empty. When enabling,
    // it has no binding and is visible at once.
    if (!this.enableHA) {
      jspWriter.write("\ndata-bind=\"visible: $root.chosenANNRole() !== ''\"\nstyle=\"display: none\"\n");
    }
    jspWriter.write("\n>\n</div>\n\n");
  }
  

  /**
   * The parameter shadows the field. If it is null, the description and radio list are skipped,
   * but the secondary heading is still written.
   */
  private void __jamon_innerUnit__renderPrimaryNameNodeSelection(Writer jspWriter, Collection<DbRole> namenodes)
    throws IOException
  {
    if (namenodes != null) {
      jspWriter.write("\n<p>");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.disableHA.desc")), jspWriter);
      jspWriter.write("</p>\n<h2>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.selectActiveNameNode")), jspWriter);
      jspWriter.write("</h2>\n\n<div class=\"control-group\">\n    ");
      
      for (DbRole namenode : namenodes) {
        jspWriter.write("\n    <div class=\"controls\">\n        <label class=\"radio nowrap\">\n            <input type=\"radio\" name=\"roleIdForANN\"\n                value=\"");
        // The role id fills the value attribute, and every radio binds to chosenANNRole, the same
        // observable the review step's hidden roleIdForANN input reads.
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(namenode.getId()), jspWriter);
        jspWriter.write("\"\n                data-bind=\"checked: $root.chosenANNRole\"/>\n            <span>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(namenode.getDisplayName()), jspWriter);
        jspWriter.write("</span>\n        </label>\n    </div>\n    ");
      }
      jspWriter.write("\n</div>\n");
    }
    jspWriter.write("\n<h2 data-bind=\"visible: $root.chosenANNRole() !== ''\" style=\"display: none\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.selectSecondaryNameNode")), jspWriter);
    jspWriter.write("</h2>\n");
  }
  

  /**
   * Writes a static summary panel driven entirely by bindings. The "no assignments" text shows
   * only while chosenANN, chosenSBN and chosenSNN are all empty and allJNs has length 0.
   */
  private void __jamon_innerUnit__renderState(Writer jspWriter)
    throws IOException
  {
    jspWriter.write("<div class=\"well\">\n    <span style=\"display: none\" data-bind=\"visible:\n            chosenANN() === '' &&\n            chosenSBN() === '' &&\n            allJNs().length === 0 &&\n            chosenSNN() === ''\"\n        >");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.noAssignments")), jspWriter);
    jspWriter.write("</span>\n\n        <div style=\"display: none\" data-bind=\"visible: chosenANN() !== ''\">\n            <strong>NameNode:</strong> <span data-bind=\"text: chosenANN\"></span>\n        </div>\n        <div style=\"display: none\" data-bind=\"visible: chosenSBN() !== ''\">\n            <strong>Standby NameNode:</strong> <span data-bind=\"text: chosenSBN\"></span>\n        </div>\n        <div style=\"display: none\" data-bind=\"visible: allJNs().length > 0\">\n            <strong>JournalNodes:</strong> <span data-bind=\"text: allJNsString\"></span>\n        </div>\n        <div style=\"display: none\" data-bind=\"visible: chosenSNN() !== ''\">\n            <strong>SecondaryNameNode:</strong> <span data-bind=\"text: chosenSNN\"></span>\n        </div>\n    </ul>\n</div>\n");
  }
  

  /**
   * Under HA enable, hidden inputs carry host ids for the active and standby NameNodes, the
   * JournalNode ids and an enableQJ string. Under disable, they carry the active NameNode's role
   * id and the SecondaryNameNode host id, all bound to view-model values.
   */
  protected void __jamon_innerUnit__renderReview(Writer jspWriter)
    throws IOException
  {
    jspWriter.write("<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.reviewChanges")), jspWriter);
    jspWriter.write("</h2>\n\n<div class=\"borderedContainer\">\n    <div id=\"reviewChanges\"></div>\n</div>\n");
    HaNsExtraQuestions haNsExtraQuestions = new HaNsExtraQuestions(getTemplateManager());
    // renderNoFlush is used so the shared writer is not flushed in the middle of the page.
    haNsExtraQuestions.renderNoFlush(jspWriter, this.enableHA, this.isQJEnabled);
    jspWriter.write("\n");
    
    if (this.enableHA) {
      jspWriter.write("\n<input type=\"hidden\" name=\"hostIdForANN\" data-bind=\"value: chosenANN\"/>\n<input type=\"hidden\" name=\"hostIdForSBN\" data-bind=\"value: chosenSBN\"/>\n<input type=\"hidden\" name=\"hostIdsForJNs\" data-bind=\"value: chosenJNs\" />\n<input type=\"hidden\" name=\"enableQJ\" data-bind=\"value: enableQJString\" />\n");
    } else {
      jspWriter.write("\n<input type=\"hidden\" name=\"roleIdForANN\" data-bind=\"value: chosenANNRole\" />\n<input type=\"hidden\" name=\"hostIdForSNN\" data-bind=\"value: chosenSNN\"/>\n");
    }
    jspWriter.write("\n");
  }
}
