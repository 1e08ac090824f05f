/*
 * Produces the HTML body of the add-KTS-cluster wizard and the script that starts its client side.
 * The constructor copies the four values that AddKTSClusterWizard.renderNoFlush placed in ImplData
 * into final fields. child_render_3 then builds the ordered step id list and walks it with a
 * single iterator while writing each step's container. Finally it serialises both the options
 * object and that same list into the script. The title bar override supplies the localized wizard
 * title to the base title bar unit.
 */
package com.wellerix.server.web.cmf.wizard.cluster.kts;

import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.WizardHiddenStepBase;
import com.wellerix.server.web.cmf.wizard.express.ParcelInstallStep;
import com.wellerix.server.web.cmf.wizard.hosts.CMPackageSelectionStep;
import com.wellerix.server.web.cmf.wizard.hosts.HostCredentialsStep;
import com.wellerix.server.web.cmf.wizard.hosts.HostSelectionStep;
import com.wellerix.server.web.cmf.wizard.hosts.InstallStep;
import com.wellerix.server.web.cmf.wizard.hosts.NoCDHPackageSelection;
import com.wellerix.server.web.cmf.wizard.hosts.NoCDHVersionSelection;
import com.wellerix.server.web.cmf.wizard.service.ParcelSelectionStep;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.google.common.collect.ImmutableList;

import java.util.Iterator;
import java.util.List;

/**
 * Renders the add KTS cluster wizard: one element per step id, in step order,
 * followed by the script that starts the wizard with the options and step ids.
 */
public class AddKTSClusterWizardImpl extends com.wellerix.server.web.cmf.WizardBaseImpl implements AddKTSClusterWizard.Intf
{
  /**
   * Applies only the wizard base's optional-argument defaults, since this template declares no
   * optional arguments of its own. It returns the same ImplData so it can be used inline in the
   * super call.
   */
  protected static AddKTSClusterWizard.ImplData __jamon_setOptionalArguments(final AddKTSClusterWizard.ImplData p_implData)
  {
  com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
      return p_implData;
    }
  
  final private AddKTSClusterWizardOptions jsOptions;
  final private boolean checkC6NodeLimit;
  final private int allC6Usage;
  final private int c6NodeLimit;
  /**
   * Reads the required arguments once, so they must already be set on ImplData when the template
   * manager constructs this object.
   */
  public AddKTSClusterWizardImpl(org.jamon.TemplateManager p_templateManager, AddKTSClusterWizard.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    jsOptions = p_implData.getJsOptions();
    checkC6NodeLimit = p_implData.getCheckC6NodeLimit();
    allC6Usage = p_implData.getAllC6Usage();
    c6NodeLimit = p_implData.getC6NodeLimit();
  }
  
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // These twelve ids fix both the element ids and the stepIds order sent to the client. Each is
    // consumed by exactly one stepIdIterator.next() below. Adding, removing or reordering an id
    // therefore needs a matching change to the rendering sequence; otherwise ids shift onto the
    // wrong elements, or a surplus next() throws NoSuchElementException.
    ImmutableList.Builder<String> builder = new ImmutableList.Builder<String>();
    builder.add("gettingStartedStep");
    builder.add("hostSelectionStep");
    builder.add("cmPackageSelectionStep");
    builder.add("javaOptionsStep");
    builder.add("hostCredentialsStep");
    builder.add("installStep");
    builder.add("clusterCreationStep");
    builder.add("hostInspectorStep");
    builder.add("parcelSelectionStep");
    builder.add("parcelInstallStep");
    builder.add("renameKTSClusterStep");
    builder.add("finishStep");
    List<String> stepIds = builder.build();
    Iterator<String> stepIdIterator = stepIds.iterator();

    // Display name of the KEYTRUSTEE_SERVER service type, used as the argument of the
    // host-selection label.
    String ktsServiceType = Humanize.humanizeServiceType("KEYTRUSTEE_SERVER");

    // The first id, gettingStartedStep, goes to the renderKOStep unit with this component name
    // rather than to a plain div.
    __jamon_innerUnit__renderKOStep(jamonWriter, stepIdIterator.next(),
        "cmf-wizard-kts-getting-started-step");
    // The host selection, package, Java options and credential steps sit inside one multipart form
    // that posts to the add-hosts install path. Its target is the hidden iframe written after the
    // form, so the submit response loads there instead of replacing the wizard page.
    jamonWriter.write("\n\n  <form target=\"hiddenIframe\" action=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.server.web.cmf.CmfPath.AddHostsWizard.absolute("install")), jamonWriter);
    jamonWriter.write("\" enctype=\"multipart/form-data\" method=\"POST\">\n    ");
    
    NoCDHVersionSelection noCDHVersionSelection = new NoCDHVersionSelection(getTemplateManager());
    noCDHVersionSelection.renderNoFlush(jamonWriter, -1L);
    jamonWriter.write("\n    ");
    NoCDHPackageSelection noCDHPackageSelection = new NoCDHPackageSelection(getTemplateManager());
    noCDHPackageSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);
    jamonWriter.write("\">\n      ");
    HostSelectionStep hostSelectionStep = new HostSelectionStep(getTemplateManager());
    hostSelectionStep.setMessage("<b>"
      + I18n.t("label.wizard.cluster.kts.keytrusteeServer.hosts", ktsServiceType)
      + "</b><br/>" + I18n.t("message.wizard.cluster.kts.hostSelection.desc"));
    // The node-limit values arrive unchanged from the controller through ImplData.
    hostSelectionStep.renderNoFlush(jamonWriter, checkC6NodeLimit, allC6Usage, c6NodeLimit);
    jamonWriter.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);
    jamonWriter.write("\">\n      ");
    CMPackageSelectionStep cmPackageSelectionStep = new CMPackageSelectionStep(getTemplateManager());
    cmPackageSelectionStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    </div>\n\n    ");
    // The fourth id, javaOptionsStep, is rendered with the shared hosts JDK options component.
    __jamon_innerUnit__renderKOStep(jamonWriter, stepIdIterator.next(),
        "cmf-wizard-hosts-install-jdk-options-step");
    jamonWriter.write("\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);
    jamonWriter.write("\">\n      ");
    HostCredentialsStep hostCredentialsStep = new HostCredentialsStep(getTemplateManager());
    hostCredentialsStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n    </div>\n  </form>\n\n  <iframe name=\"hiddenIframe\" id=\"hiddenIframe\" style=\"display: none;\"></iframe>\n\n  <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);
    jamonWriter.write("\">\n    ");
    InstallStep installStep = new InstallStep(getTemplateManager());
    installStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n  </div>\n\n  <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);
    jamonWriter.write("\">\n    ");
    WizardHiddenStepBase clusterCreationStep = new WizardHiddenStepBase(getTemplateManager());
    clusterCreationStep.renderNoFlush(jamonWriter);
    // hostInspectorStep has no element here; skip its id.
    stepIdIterator.next();
    jamonWriter.write("\n  </div>\n\n  <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);
    jamonWriter.write("\">\n    ");
    // Passed, together with the local-parcel help URL, into the translated additional description
    // of the parcel selection step.
    String downladUrl = "http://www.vendor.example/downloads.html";
    String mirrorRepositoryHelpUrl = CmfPath.Help.generateTinyUrlWithMajorMinor("cm-local-parcel");
    ParcelSelectionStep parcelSelectionStep = new ParcelSelectionStep(getTemplateManager());
    parcelSelectionStep.setAdditionalDesc(I18n.t("message.wizard.parcelSelection.additionalInfo1", downladUrl, mirrorRepositoryHelpUrl));
    parcelSelectionStep.setTitle(I18n.t("label.wizard.parcelSelection.title"));
    parcelSelectionStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n  </div>\n\n  <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);
    jamonWriter.write("\">\n    ");
    ParcelInstallStep parcelInstallStep = new ParcelInstallStep(getTemplateManager());
    parcelInstallStep.setMessage("");
    parcelInstallStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n  </div>\n\n  <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIdIterator.next()), jamonWriter);
    jamonWriter.write("\">\n    ");
    WizardHiddenStepBase renameKTSClusterStep = new WizardHiddenStepBase(getTemplateManager());
    renameKTSClusterStep.renderNoFlush(jamonWriter);
    jamonWriter.write("\n  </div>\n\n  ");
    // This is the twelfth and last next() call, which leaves the iterator exhausted.
    __jamon_innerUnit__renderKOStep(jamonWriter, stepIdIterator.next(), "cmf-wizard-kts-finish-step");
    jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([\n  'cloudera/cmf/wizard/cluster/kts/AddKTSClusterWizard'\n], function(AddKTSClusterWizard) {\n  jQuery(function($){\n    var jsOptions = ");
    // The options object is turned into JSON and passed through Util.escapeForJS. It is written
    // with NONE escaping because it lands inside a script block, where HTML entity escaping would
    // alter the JSON text.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( Util.escapeForJS(JsonUtil2.valueAsString(jsOptions))), jamonWriter);
    // $.extend adds stepIds to the options object, so the client receives the same list that
    // supplied the element ids above.
    jamonWriter.write(";\n    var options = $.extend(jsOptions, {\n      stepIds: ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.server.web.common.Util.escapeForJS(com.wellerix.enterprise.JsonUtil2.valueAsString(stepIds))), jamonWriter);
    jamonWriter.write("\n    });\n    var page = new AddKTSClusterWizard(options);\n  });\n});\n</script>\n");
  }
  
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Replaces the base title bar with the wizard title bar, showing the localized add-KTS-cluster
    // label.
    __jamon_innerUnit__renderWizardTitleBar(jamonWriter, I18n.t("label.wizard.cluster.kts.addKTSCluster"));
    jamonWriter.write("\n");
  }
  
}
