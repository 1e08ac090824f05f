/*
 * Renders the add-hosts wizard page as a Jamon template implementation. The constructor copies
 * each value from the ImplData into a final field. child_render_3 writes HTML for each wizard
 * step, then a script block that passes the same values to a client-side AddHostsWizard module.
 * The first steps sit inside a multipart form that posts to the install path and targets a hidden
 * iframe. Steps that attach hosts to a cluster (join, parcel install, client config deploy, host
 * templates) are written only when a cluster is given. The title bar and script options also
 * change when no cluster is given.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.cmf.wizard.CommandDetailsStep;
import com.wellerix.server.web.cmf.wizard.WizardHiddenStepBase;
import com.wellerix.server.web.cmf.wizard.express.ParcelInstallStep;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

/**
 * Wizard for adding hosts to an existing Cloudera Manager instance.
 */
public class AddHostsWizardImpl extends WizardBaseImpl implements AddHostsWizard.Intf
{

  /**
   * Target cluster, or null. Null selects the cluster-less title, leaves out every cluster step,
   * and sends -1 as the version to both the repository step and the script.
   */
  private final DbCluster cluster;
  /**
   * When true, the repository step receives -1 instead of the cluster version, even when a cluster
   * exists. The flag is also sent to the script as a bare boolean.
   */
  private final boolean usingParcels;
  private final boolean deployKrb5Conf;
  private final boolean hasKeyTrusteeFeature;
  private final boolean hasAutoTLSFeature;
  private final boolean hasAdminAuthority;
  private final boolean isLicensed;
  private final boolean isCertManagerToolRun;
  private final String cmServerRepo;
  /**
   * These three values go unchanged to the host selection step, in the order flag, usage, limit.
   */
  private final boolean checkC6NodeLimit;
  private final int allC6Usage;
  private final int c6NodeLimit;
  /**
   * When true, the template selection and apply-template steps are left out of the page.
   */
  private final boolean isKeyTrusteeServerCluster;

  /**
   * Adds no optional arguments of its own. It only lets the base wizard fill in its defaults
   * before the data is read.
   */
  protected static AddHostsWizard.ImplData __jamon_setOptionalArguments(AddHostsWizard.ImplData p_implData) {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public AddHostsWizardImpl(TemplateManager p_templateManager, AddHostsWizard.ImplData p_implData) {
    // The static helper runs inside the super call, so the base constructor already sees the
    // defaulted data before any field here is assigned.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  
    cluster = p_implData.getCluster();
    usingParcels = p_implData.getUsingParcels();
    deployKrb5Conf = p_implData.getDeployKrb5Conf();
    hasKeyTrusteeFeature = p_implData.getHasKeyTrusteeFeature();
    hasAutoTLSFeature = p_implData.getHasAutoTLSFeature();
    hasAdminAuthority = p_implData.getHasAdminAuthority();
    isLicensed = p_implData.getIsLicensed();
    isCertManagerToolRun = p_implData.getIsCertManagerToolRun();
    cmServerRepo = p_implData.getCmServerRepo();
    checkC6NodeLimit = p_implData.getCheckC6NodeLimit();
    allC6Usage = p_implData.getAllC6Usage();
    c6NodeLimit = p_implData.getC6NodeLimit();
    isKeyTrusteeServerCluster = p_implData.getIsKeyTrusteeServerCluster();
  }
  
  /**
   * Writes the page body in a fixed order and wraps each step in a div with a fixed id. Each step
   * is a fresh template on this template's manager, rendered with renderNoFlush into the same
   * writer, so nothing is flushed partway through the page.
   */
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The form posts to the install path but targets the hidden iframe written after it, so the
    // response loads there and the wizard page stays in place.
    jamonWriter.write("<form target=\"hiddenIframe\" action=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("install")), jamonWriter);
    jamonWriter.write("\" enctype=\"multipart/form-data\" method=\"POST\">\n\n        <div id=\"hostSelectionStep\">\n            ");
    
    HostSelectionStep hostSelectionStep = new HostSelectionStep(getTemplateManager());
    // The host selection description is two translated messages joined by a single space.
    hostSelectionStep.setNewHostsMessage(I18n.t("message.wizard.stepHostsDesc") + " " + I18n.t("message.wizard.stepHostsScanUseHostname"));
    hostSelectionStep.renderNoFlush(jamonWriter, checkC6NodeLimit, allC6Usage, c6NodeLimit);
    
    jamonWriter.write("\n        </div>\n\n        <div id=\"repositorySelectionStep\">\n\t\t    ");
    
    RepositorySelectionStep repositorySelectionStep = new RepositorySelectionStep(getTemplateManager());
    // The version argument is the cluster's version as a long only when there is a cluster and
    // parcels are not in use, otherwise -1. For example, a version 6 cluster on packages passes 6,
    // while the same cluster with parcels passes -1.
    repositorySelectionStep.renderNoFlush(jamonWriter, !usingParcels && cluster != null ? cluster.getVersion().longValue() : -1L, hasKeyTrusteeFeature);
    
    jamonWriter.write("\n        </div>\n\n        ");
    // Steps built as components go through the base helper, which takes a div id and a component
    // name.
    __jamon_innerUnit__renderKOStep(jamonWriter, "javaOptionsStep", "cmf-wizard-hosts-install-jdk-options-step");
    
    jamonWriter.write("\n\n        <div id=\"hostCredentialsStep\">\n            ");
    
    HostCredentialsStep hostCredentialsStep = new HostCredentialsStep(getTemplateManager());
    hostCredentialsStep.renderNoFlush(jamonWriter);
    
    // The install step sits outside the form, after the hidden iframe, so it is not part of the
    // posted fields.
    jamonWriter.write("\n        </div>\n    </form>\n\n    <iframe name=\"hiddenIframe\" id=\"hiddenIframe\" style=\"display: none;\"></iframe>\n\n    <div id=\"installStep\">\n        ");
    
    InstallStep installStep = new InstallStep(getTemplateManager());
    installStep.renderNoFlush(jamonWriter);
    
    jamonWriter.write("\n    </div>\n\n    ");
    __jamon_innerUnit__renderKOStep(jamonWriter, "setupAutoTLSStep", "cmf-wizard-hosts-setup-auto-tls-step");
    
    jamonWriter.write("\n\n    <div id=\"hostInspectorStep\">\n        ");
    
    HostInspectorStep hostInspectorStep = new HostInspectorStep(getTemplateManager());
    hostInspectorStep.renderNoFlush(jamonWriter);
    
    jamonWriter.write("\n    </div>\n\n  ");
    // Everything from here up to the help dialog is written only for an existing cluster.
    if (cluster != null) {
      jamonWriter.write("\n    <div id=\"joinClusterStep\">\n        ");
      
        WizardHiddenStepBase joinClusterStep = new WizardHiddenStepBase(getTemplateManager());
        joinClusterStep.renderNoFlush(jamonWriter);
        
      jamonWriter.write("\n    </div>\n\n    <div id=\"parcelInstallStep\">\n        ");
      
        ParcelInstallStep parcelInstallStep = new ParcelInstallStep(getTemplateManager());
        parcelInstallStep.renderNoFlush(jamonWriter);
        
      jamonWriter.write("\n    </div>\n\n    ");
      // The deploy step and its wait step for cluster client configuration are written only when
      // krb5 configuration is to be deployed. The same flag is also sent to the script.
      if (deployKrb5Conf) {
        jamonWriter.write("\n    <div id=\"deployClusterClientConfigStep\">\n        ");
        
          WizardHiddenStepBase deployClusterClientConfigStep = new WizardHiddenStepBase(getTemplateManager());
          deployClusterClientConfigStep.renderNoFlush(jamonWriter);
          
        jamonWriter.write("\n    </div>\n    <div id=\"waitDeployClusterClientConfigStep\">\n       ");
        
          CommandDetailsStep waitDeployClusterClientConfigStep = new CommandDetailsStep(getTemplateManager());
          waitDeployClusterClientConfigStep.renderNoFlush(jamonWriter);
          
        jamonWriter.write("\n    </div>\n    ");
      } // end if
      jamonWriter.write("\n\n    ");
      // Key trustee server clusters get neither the template selection step nor the step that
      // applies a host template.
      if (!isKeyTrusteeServerCluster)
      {
        jamonWriter.write("\n    <div id=\"templateSelectionStep\">\n        ");
        
          TemplateSelectionStep templateSelectionStep = new TemplateSelectionStep(getTemplateManager());
          templateSelectionStep.renderNoFlush(jamonWriter, cluster);
          
        jamonWriter.write("\n    </div>\n\n    <div id=\"applyHostTemplateStep\">\n       ");
        
          CommandDetailsStep applyHostTemplateStep = new CommandDetailsStep(getTemplateManager());
          applyHostTemplateStep.renderNoFlush(jamonWriter);
          
        jamonWriter.write("\n    </div>\n    ");
      } // end if
      // The client configuration deploy and its wait step are written for any cluster, after the
      // optional template steps.
      jamonWriter.write("\n\n    <div id=\"deployClientConfigStep\">\n       ");
      
        WizardHiddenStepBase deployClientConfigStep = new WizardHiddenStepBase(getTemplateManager());
        deployClientConfigStep.renderNoFlush(jamonWriter);
        
      jamonWriter.write("\n    </div>\n\n    <div id=\"waitDeployClientConfigStep\">\n       ");
      
        CommandDetailsStep waitDeployClientConfigStep = new CommandDetailsStep(getTemplateManager());
        waitDeployClientConfigStep.renderNoFlush(jamonWriter);
        
      jamonWriter.write("\n    </div>\n  ");
    } // end if
    jamonWriter.write("\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n            ");
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    // The script loads the client module through RequireJS and builds it once jQuery reports the
    // document ready. Each option is written with the escaping that matches where it lands.
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/wizard/hosts/AddHostsWizard\"\n], function(AddHostsWizard) {\n    jQuery(function($) {\n        var module = new AddHostsWizard({\n            ");
    // With a cluster, the options carry its id, name, parcel flag and version. Without one, only
    // cdhVersion is sent, fixed at -1, the same value the repository step receives in that case.
    if (cluster != null) {
      jamonWriter.write("\n            clusterId: ");
      Escaping.HTML.write(StandardEmitter.valueOf(cluster.getId()), jamonWriter);
      jamonWriter.write(",\n            clusterName: '");
      // The name lands inside a single-quoted script string, so it passes through Util.escapeForJS
      // before the JavaScript escaping.
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(Util.escapeForJS(cluster.getName())), jamonWriter);
      jamonWriter.write("',\n            usingParcels: ");
      // Booleans are written unquoted, so they reach the script as true or false literals rather
      // than strings.
      Escaping.HTML.write(StandardEmitter.valueOf(usingParcels), jamonWriter);
      jamonWriter.write(",\n            cdhVersion: \"");
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(cluster.getVersion()), jamonWriter);
      jamonWriter.write("\",\n            ");
    } // end if
    else {
      jamonWriter.write("\n            cdhVersion: \"");
      // The cast makes the value render as the long -1, matching the value sent to the repository
      // step.
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf((long)-1), jamonWriter);
      jamonWriter.write("\",\n            ");
    } // end else
    jamonWriter.write("\n            exitUrl: \"");
    // The exit URL is a fixed path. The other URLs are built by the CmfPath helpers for the wizard
    // and parcel endpoints.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("/cmf/hardware/hosts"), jamonWriter);
    jamonWriter.write("\",\n            hostInspectorJsonUrl: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("inspector.json")), jamonWriter);
    jamonWriter.write("\",\n            joinClusterUrl: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("join-cluster")), jamonWriter);
    jamonWriter.write("\",\n            leaveClusterUrl: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("leave-cluster")), jamonWriter);
    jamonWriter.write("\",\n            parcelUpdateUrl: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.Parcel.buildGetUrl("details")), jamonWriter);
    jamonWriter.write("\",\n            parcelInstallUrl: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.Parcel.buildGetUrl("install")), jamonWriter);
    jamonWriter.write("\",\n            templatesUrl: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("clusters-with-templates.json")), jamonWriter);
    jamonWriter.write("\",\n            scanHostsUrl: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("scanhosts.json")), jamonWriter);
    jamonWriter.write("\",\n            abortHostScanUrl: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("aborthostscan.json")), jamonWriter);
    jamonWriter.write("\",\n            hostScanResultsUrl: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("hostscanresults.json")), jamonWriter);
    jamonWriter.write("\",\n            existingHostsUrl: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.AddHostsWizard.absolute("hostexisting.json")), jamonWriter);
    jamonWriter.write("\",\n            deployKrb5Conf: ");
    Escaping.HTML.write(StandardEmitter.valueOf(deployKrb5Conf), jamonWriter);
    jamonWriter.write(",\n            hasKeyTrusteeFeature: ");
    Escaping.HTML.write(StandardEmitter.valueOf(hasKeyTrusteeFeature), jamonWriter);
    jamonWriter.write(",\n            hasAutoTLSFeature: ");
    Escaping.HTML.write(StandardEmitter.valueOf(hasAutoTLSFeature), jamonWriter);
    jamonWriter.write(",\n            hasAdminAuthority: ");
    Escaping.HTML.write(StandardEmitter.valueOf(hasAdminAuthority), jamonWriter);
    jamonWriter.write(",\n            isLicensed:  ");
    Escaping.HTML.write(StandardEmitter.valueOf(isLicensed), jamonWriter);
    jamonWriter.write(",\n            isCertManagerToolRun: ");
    Escaping.HTML.write(StandardEmitter.valueOf(isCertManagerToolRun), jamonWriter);
    jamonWriter.write(",\n            cmServerRepo: \"");
    // cmServerRepo is escaped once, for a JavaScript string in a script element.
    Escaping.NONE.write(StandardEmitter.valueOf(Util.escapeForJSString(cmServerRepo)), jamonWriter);
    jamonWriter.write("\"\n        });\n    });\n});\n</script>\n");
  }
  
  /**
   * With a cluster, the title is the add-hosts label followed by the cluster's display name.
   * Without one, a separate label is used on its own.
   */
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    if (cluster != null)
    {
      jamonWriter.write("\n");
      __jamon_innerUnit__renderWizardTitleBar(jamonWriter, I18n.t("label.addHosts") + ": " + cluster.getDisplayName());
      jamonWriter.write("\n");
    } // end if
    else
    {
      jamonWriter.write("\n");
      __jamon_innerUnit__renderWizardTitleBar(jamonWriter, I18n.t("label.addHostsToCM"));
      jamonWriter.write("\n");
    } // end else
    jamonWriter.write("\n");
  }
  
  
  
  
}
