/*
 * Renders the host-selection step of the add-hosts wizard as HTML through the Jamon template
 * library. The constructor copies each argument out of the ImplData into final fields. The base
 * class later calls child_render_3, which writes the main markup, calls renderBottomButtons and
 * wizardHelpBoilerplate, and ends with a script block that hands URLs and counts to the
 * browser-side page object. The page has a new-hosts tab, holding a hostname entry form and a
 * hidden result table. When hostHealthAndState reports at least one host, it also has an
 * existing-hosts tab with a checkbox table of those hosts. The title override supplies the heading
 * used by the base layout.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.include.AddHostsWizardResultTable;
import com.wellerix.server.web.cmf.include.HostsTable;
import com.wellerix.server.web.common.I18n;

import java.util.List;
import java.util.Map;

/**
 * Template implementation for this step. The inherited base decides where child_render_3 and the
 * title are placed, so this class only fills those slots and its own inner units.
 */
public class AddHostsWizardExistingHostsImpl
  extends WizardBaseImpl
  implements AddHostsWizardExistingHosts.Intf
{

  /**
   * Target cluster. It may be null, and then neither form carries a clusterId hidden field.
   */
  private final DbCluster cluster;
  /**
   * Wizard mode. UPGRADE adds an intro well and sets selectedHostsRequired to false in the page
   * script.
   */
  private final AddHostsWizardControllerBase.Mode mode;
  /**
   * Source of the already-managed hosts. Its getHosts() list decides whether the existing-hosts
   * tab exists and what the tab count shows, and the whole object is passed to HostsTable.
   */
  private final HostHealthAndState hostHealthAndState;
  /**
   * Per-user settings, handed unchanged to HostsTable when it renders.
   */
  private final Map<String, String> userSettings;
  private final List<DbCluster> allClusters;
  private final List<String> allRoleTypes;
  /**
   * Count written into the page script as numExistingHosts. It is independent of
   * hostHealthAndState.getHosts().size(), which drives the tab label.
   */
  private final int numExistingHosts;
  private final boolean usingParcels;
  /**
   * When false, the new-hosts info box gets an extra paragraph ahead of the scan hint.
   */
  private final boolean cmHostManaged;
  /**
   * Applies the base template's optional-argument defaults to the same ImplData and returns it.
   * This template declares no optional arguments of its own, so it adds nothing further.
   */
  protected static AddHostsWizardExistingHosts.ImplData __jamon_setOptionalArguments(AddHostsWizardExistingHosts.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  /**
   * Calls super first so the base defaults are applied before any getter is read, then snapshots
   * every argument into a final field. Later changes to the ImplData do not affect a render that
   * has already been constructed.
   */
  public AddHostsWizardExistingHostsImpl(
    org.jamon.TemplateManager p_templateManager,
    AddHostsWizardExistingHosts.ImplData p_implData)
  {
   super(p_templateManager, __jamon_setOptionalArguments(p_implData));
 
    cluster = p_implData.getCluster();
    mode = p_implData.getMode();
    hostHealthAndState = p_implData.getHostHealthAndState();
    userSettings = p_implData.getUserSettings();
    allClusters = p_implData.getAllClusters();
    allRoleTypes = p_implData.getAllRoleTypes();
    numExistingHosts = p_implData.getNumExistingHosts();
    usingParcels = p_implData.getUsingParcels();
    cmHostManaged = p_implData.getCmHostManaged();
  }
  
  /**
   * Writes the page body in a fixed order: heading, optional upgrade intro, tab headers, new-hosts
   * pane, optional existing-hosts pane, bottom buttons, hidden help dialog, then the script. The
   * script refers to element ids written earlier, so it must stay last.
   */
  @Override
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div id=\"Main\">\n    <div class=\"Wizard container\">\n        <h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepHostsDesc") ), jamonWriter);
    jamonWriter.write("</h1>\n        ");
    if (mode == AddHostsWizardControllerBase.Mode.UPGRADE) {
      jamonWriter.write("\n            <div class=\"well\">\n                ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.upgradeWizard.stepHostsIntro") ), jamonWriter);
      jamonWriter.write("\n            </div>\n        ");
    }
    jamonWriter.write("\n\n        <div class=\"row-fluid\">\n            <div class=\"span12\">\n                ");
    // The tab strip is written only when there are existing hosts, with the same condition as the
    // pane further down. With no hosts, only the new-hosts pane appears and no tab navigation is
    // shown. With 3 hosts, the second tab reads label.currentlyManagedHosts followed by "(3)".
    if (!hostHealthAndState.getHosts().isEmpty()) {
      jamonWriter.write("\n                <ul class=\"nav nav-tabs\" data-tabs=\"tabs\" id=\"newOrExistingHostsTabs\">\n                    <li class=\"active\"><a data-toggle=\"tab\" href=\"#newHostsTab\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.newHosts") ), jamonWriter);
      jamonWriter.write("</a></li>\n                    <li><a data-toggle=\"tab\" href=\"#existingHostsTab\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.currentlyManagedHosts") ), jamonWriter);
      jamonWriter.write(" (");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( hostHealthAndState.getHosts().size() ), jamonWriter);
      jamonWriter.write(")</a></li>\n                </ul>\n                ");
    }
    jamonWriter.write("\n\n                <div class=\"tab-content\">\n                    <div class=\"tab-pane active\" id=\"newHostsTab\">\n\n                        <div class=\"alert alert-standalone alert-info\" id=\"hostSearchInfo\">\n                            ");
    // An extra hint paragraph appears only when cmHostManaged is false.
    if (!cmHostManaged) {
      jamonWriter.write("\n                                <p>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepHostsScanIncludeCMServerHost") ), jamonWriter);
      jamonWriter.write("</p>\n                            ");
    }
    jamonWriter.write("\n                            <strong>");
    // Escaping.NONE writes the translated text as-is, so any markup inside the message reaches the
    // page unescaped. The HTML-escaped writes elsewhere turn markup into literal text.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hint") ), jamonWriter);
    jamonWriter.write(":</strong>\n                            ");
    // The lookup receives "#" and "hostPatternHelpLink" as extra arguments. The result is written
    // unescaped, so whatever markup the message builds from them appears as live HTML in the hint.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepHostsScan", "#", "hostPatternHelpLink") ), jamonWriter);
    jamonWriter.write("\n                        </div>\n\n                        <form id=\"hostnameEntryForm\" action=\"#\" method=POST style=\"margin: 0\">\n                            <div class=\"well\">\n                                <textarea name=\"hostnames\" id=\"hostnames\"></textarea>\n                                <div>\n                                    <table class=\"progressBarRow\">\n                                        <tr>\n                                            <td id=\"scanResultSummary\" class=\"alignRight nowrap\"></td>\n                                            <td class=\"progressSpinner hidden\">\n                                                <span class=\"IconSpinnerLightBlueBg16x16\"></span>\n                                            </td>\n                                            <td class=\"progressContainer hidden\">\n                                                <div class=\"progress\" style=\"margin: 0\">\n                                                    <div id=\"overallProgress\" class=\"bar\" style=\"width: 0%\"></div>\n                                                </div>\n                                            </td>\n                                            <td class=\"right alignRight form-inline nowrap\">\n                                                <div id=\"sshPortGroup\" class=\"control-group inlineBlock\">\n                                                    <label>\n                                                        ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.sshPort") ), jamonWriter);
    jamonWriter.write(":\n                                                    </label>\n                                                    <div class=\"controls inlineBlock\">\n                                                        <input type=\"text\" name=\"sshPort\" class=\"input-mini alignRight\" value=\"");
    // The SSH port field starts at 22. The user can edit it before the form is submitted.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( 22 ), jamonWriter);
    // resetButton and abortButton start with the hidden class, and findHostsButton starts visible.
    // This method sets only the starting state of the three buttons, and nothing in the method
    // changes them afterwards.
    jamonWriter.write("\" />\n                                                    </div>\n                                                </div>\n                                                <button id=\"resetButton\" class=\"btn btn-primary hidden nowrap\" type=\"submit\"><i class=\"icon-search icon-white\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.newSearch") ), jamonWriter);
    jamonWriter.write("</button>\n                                                <button id=\"abortButton\" class=\"btn hidden nowrap\" type=\"submit\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.abortScan") ), jamonWriter);
    jamonWriter.write("</button>\n                                                <button id=\"findHostsButton\" class=\"btn btn-primary nowrap\" type=\"submit\"><i class=\"icon-search icon-white\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.search") ), jamonWriter);
    jamonWriter.write("</button>\n                                            </td>\n                                        </tr>\n                                    </table>\n                                </div>\n                            </div>\n                        </form>\n                        <form id=\"hostSelectionForm\" action=\"");
    // Both selection forms post to the relative URL "wizard". STRICT_HTML escaping is applied
    // because the value sits inside an attribute.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( "wizard" ), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n                            ");
    // The cluster id is included only when a cluster is present. The same check is repeated for
    // the existing-hosts form, so each posting form carries the id independently.
    if (cluster != null) {
      jamonWriter.write("\n                            <input type=\"hidden\" name=\"clusterId\" value=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cluster.getId() ), jamonWriter);
      jamonWriter.write("\"/>\n                            ");
    }
    jamonWriter.write("\n                            <div id=\"resultContainer\">\n                                ");

	// The scan result table is rendered invisible inside resultContainer, with "scannedHosts" as
	// its argument. It sits inside hostSelectionForm, so anything it renders is submitted with
	// that form.
	AddHostsWizardResultTable __jamon__var_211 = new AddHostsWizardResultTable(getTemplateManager());
	__jamon__var_211.setVisible(false);
	__jamon__var_211.renderNoFlush(jamonWriter, "scannedHosts");

    jamonWriter.write("\n                            </div>\n                        </form>\n                    </div>\n                    ");
    // This repeats the tab-strip condition on purpose. If the two checks differ, a tab link would
    // point at a missing pane, or a pane would exist with no tab to reach it.
    if (!hostHealthAndState.getHosts().isEmpty()) {
      jamonWriter.write("\n                    <div class=\"tab-pane\" id=\"existingHostsTab\">\n                        <p>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.orphan") ), jamonWriter);
      jamonWriter.write("</p>\n                        <form id=\"existingHostSelectionForm\" action=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( "wizard" ), jamonWriter);
      jamonWriter.write("\" method=\"POST\">\n                            ");
      if (cluster != null) {
        jamonWriter.write("\n                            <input type=\"hidden\" name=\"clusterId\" value=\"");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( cluster.getId() ), jamonWriter);
        jamonWriter.write("\"/>\n                            ");
      }
      jamonWriter.write("\n                            ");

	// The existing hosts are listed with selection checkboxes and a filter. Roles, pagination and
	// the cluster column are turned off, and the grouping is set to "none". All rows render on one
	// page, so a long host list makes a long table.
	HostsTable __jamon__var_212 = new HostsTable(getTemplateManager());
	__jamon__var_212.setCheckboxes(true);
	__jamon__var_212.setColumnGroup("none");
	__jamon__var_212.setFilter(true);
	__jamon__var_212.setShowRoles(false);
	__jamon__var_212.setEnablePagination(false);
	__jamon__var_212.setShowClusterColumn(false);
	__jamon__var_212.renderNoFlush(jamonWriter, hostHealthAndState, userSettings, allClusters, allRoleTypes);

      jamonWriter.write("\n                        </form>\n                    </div>\n                    ");
    }
    jamonWriter.write("\n                </div>\n            </div><!-- span12 -->\n        </div><!-- row-fluid -->\n    </div>\n</div>\n\n");

    // The bottom toolbar is written after the main container closes, so it sits outside both
    // selection forms.
    __jamon_innerUnit__renderBottomButtons(jamonWriter);

    // The help dialog is placed inside a hidden wrapper, so it is written on every render but not
    // shown until something reveals it. Its paragraphs mix HTML-escaped and unescaped messages.
    jamonWriter.write("\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n            <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.toEnableManager") ), jamonWriter);
    jamonWriter.write("</p>\n            <table class=\"DataTable\">\n                <tr>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.useThisExpansionRange") ), jamonWriter);
    jamonWriter.write("</th>\n                    <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.toSpecifyTheseHosts") ), jamonWriter);
    jamonWriter.write("</th>\n                </tr>\n                <tr>\n                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.IPRange") ), jamonWriter);
    jamonWriter.write("</td>\n                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.expandedIPs") ), jamonWriter);
    jamonWriter.write("</td>\n                </tr>\n                <tr>\n                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.hostRange") ), jamonWriter);
    jamonWriter.write("</td>\n                    <td class=\"wrap\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.expandedHosts") ), jamonWriter);
    jamonWriter.write("</td>\n                </tr>\n                <tr>\n                    <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.hostRangeLeadingZero") ), jamonWriter);
    jamonWriter.write("</td>\n                    <td class=\"wrap\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.expandedHostsLeadingZero") ), jamonWriter);
    jamonWriter.write("</td>\n                </tr>\n            </table>\n            \n            <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.multipleAddresses") ), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.results") ), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.wideRange") ), jamonWriter);
    jamonWriter.write("</p>\n            <p>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.help.addHostsWizardHosts.abort") ), jamonWriter);
    jamonWriter.write("</p>\n            \n            ");
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    // The page object receives three relative endpoint URLs, escaped for a JavaScript string
    // context because they sit inside quotes.
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/AddHostsWizardHosts\"\n], function(AddHostsWizardHosts) {\n    jQuery(function($) {\n        var page = new AddHostsWizardHosts({\n            scanHostsURL: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( "scanhosts.json" ), jamonWriter);
    jamonWriter.write("\",\n            abortHostScanURL: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( "aborthostscan.json" ), jamonWriter);
    jamonWriter.write("\",\n            hostScanResultsURL: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( "hostscanresults" ), jamonWriter);
    jamonWriter.write("\",\n            maxHostCount: ");
    // maxHostCount is Integer.MAX_VALUE, written as the digits 2147483647. It is not quoted, so it
    // reaches the script as a number.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Integer.MAX_VALUE ), jamonWriter);
    jamonWriter.write(",\n            numExistingHosts: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( numExistingHosts ), jamonWriter);
    jamonWriter.write(",\n            selectedHostsRequired: ");
    // This is written as a bare true or false literal. In UPGRADE mode it is false, so selecting
    // hosts is not required there. In every other mode it is true.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( mode != AddHostsWizardControllerBase.Mode.UPGRADE ), jamonWriter);
    jamonWriter.write(",\n            showExisting: true\n        });\n    });\n});\n</script>\n");
  }
  
  
  /**
   * Writes the toolbar: the back button from the base template on the left, and two Continue
   * buttons on the right. continueButton starts disabled and continueExistingButton starts hidden.
   * Both use data-disable-after-click-once and have no form or type attribute here, so submitting
   * the matching form is left to the page script.
   */
  protected void __jamon_innerUnit__renderBottomButtons(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div id=\"bottomButtons\" class=\"toolbar\">\n    <div class=\"container\">\n        <div class=\"row-fluid\">\n            <div class=\"span6 alignLeft\">\n                ");
    __jamon_innerUnit__renderBackButton(jamonWriter);
    jamonWriter.write("\n            </div>\n            <div class=\"span6 alignRight\">\n                <button data-disable-after-click-once=\"true\" class=\"btn btn-primary btn-large\" disabled=\"disabled\"\n                    id=\"continueButton\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( "Continue" ), jamonWriter);
    jamonWriter.write("\"><i class=\"icon-step-forward icon-white\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.continue") ), jamonWriter);
    jamonWriter.write("</button>\n                <button data-disable-after-click-once=\"true\" class=\"btn btn-primary btn-large hidden\"\n                    id=\"continueExistingButton\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( "Continue" ), jamonWriter);
    jamonWriter.write("\"><i class=\"icon-step-forward icon-white\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.continue") ), jamonWriter);
    jamonWriter.write("</button>\n            </div>\n        </div>\n    </div>\n</div>\n");
  }
  
  /**
   * Supplies the title text for the base layout, HTML-escaped, followed by a newline and
   * indentation.
   */
  @Override protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.wizard.stepHostsTitle") ), jamonWriter);
    jamonWriter.write("\n        ");
  }
}
