/*
 * Renders the body of a multi-step add-hosts wizard page as HTML followed by a script block that
 * starts the client-side wizard. The constructor fills in defaults for the optional arguments,
 * then copies each template argument into a final field. child_render_3 writes, in order: a POST
 * form holding the host selection, repository, Java options and credentials steps; a series of
 * named step templates; several standalone step containers; a hidden help dialog; and the script
 * configuration built from those fields. The title bar override supplies the localized wizard
 * title.
 */
package com.wellerix.server.web.cmf.wizard.express;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

/**
 * Implementation of the ExpressAddHostsWizard template.
 */
public class ExpressAddHostsWizardImpl extends
        com.wellerix.server.web.cmf.WizardBaseImpl implements
        com.wellerix.server.web.cmf.wizard.express.ExpressAddHostsWizard.Intf {

    /**
     * Written, escaped for JavaScript, as the client wizard's exitUrl.
     */
    private final String returnUrl;
    private final boolean isTrialOn;
    private final boolean hasKeyTrusteeFeature;
    private final boolean hasAutoTLSFeature;
    private final boolean hasAdminAuthority;
    private final boolean isLicensed;
    private final boolean isCertManagerToolRun;
    private final boolean hasExistingHosts;
    private final String cmServerRepo;
    /**
     * These three values are used only to render the host selection step and never reach the
     * script configuration.
     */
    private final boolean checkC6NodeLimit;
    private final int allC6Usage;
    private final int c6NodeLimit;
    /**
     * Null unless the caller set it explicitly; when non-null it is serialized to JSON and
     * embedded in the script configuration.
     */
    private final ExpressAddHostsWizardState resumeState;

    /**
     * Initializes the optional arguments that were not set explicitly.
     */
    protected static ExpressAddHostsWizard.ImplData __jamon_setOptionalArguments(ExpressAddHostsWizard.ImplData data) {
        // When no resume state was supplied, it is forced to null so that the null check in
        // child_render_3 leaves the resumeState key out of the script.
        if (!data.getResumeState__IsNotDefault()) {
            data.setResumeState(null);
        }
        // The base wizard then applies defaults to its own optional arguments on the same data
        // object.
        WizardBaseImpl.__jamon_setOptionalArguments(data);
        return data;
    }

    public ExpressAddHostsWizardImpl(TemplateManager p_templateManager, ExpressAddHostsWizard.ImplData p_implData) {
        // Defaults are applied inside the super argument, so they are in place before the base
        // class and the field assignments below read the data.
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));

        // p_implData is the same object returned by __jamon_setOptionalArguments, so optional
        // values read here already have their defaults.
        returnUrl = p_implData.getReturnUrl();
        isTrialOn = p_implData.getIsTrialOn();
        hasKeyTrusteeFeature = p_implData.getHasKeyTrusteeFeature();
        hasAutoTLSFeature = p_implData.getHasAutoTLSFeature();
        hasAdminAuthority = p_implData.getHasAdminAuthority();
        isLicensed = p_implData.getIsLicensed();
        isCertManagerToolRun = p_implData.getIsCertManagerToolRun();
        hasExistingHosts = p_implData.getHasExistingHosts();
        cmServerRepo = p_implData.getCmServerRepo();
        checkC6NodeLimit = p_implData.getCheckC6NodeLimit();
        allC6Usage = p_implData.getAllC6Usage();
        c6NodeLimit = p_implData.getC6NodeLimit();
        resumeState = p_implData.getResumeState();
    }

    @Override
    protected void child_render_3(Writer jamonWriter)
            throws IOException
    {
        // The form posts to the add-hosts install endpoint and targets the hidden iframe written
        // below, so a submit does not navigate the page; the action URL sits in an attribute and
        // gets strict HTML escaping.
        jamonWriter.write("<form target=\"hiddenIframe\" action=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        CmfPath.AddHostsWizard.absolute("install")),
                jamonWriter);
        jamonWriter.write("\" enctype=\"multipart/form-data\" method=\"POST\">\n        <div id=\"hostSelectionStep\">\n            ");
        {
            // Each nested step template is created in its own block with this page's
            // TemplateManager, so its local variable stays scoped to that one render.
            com.wellerix.server.web.cmf.wizard.hosts.HostSelectionStep hostSelectionStep = new com.wellerix.server.web.cmf.wizard.hosts.HostSelectionStep(getTemplateManager());
            // The optional existing-hosts argument must be set before renderNoFlush, because
            // rendering consumes the arguments.
            hostSelectionStep.setHasExistingHosts(hasExistingHosts);
            hostSelectionStep.renderNoFlush(jamonWriter, checkC6NodeLimit, allC6Usage, c6NodeLimit);
        }
        jamonWriter.write("\n        </div>\n\n        <div id=\"repositorySelectionStep\">\n            ");
        {
            com.wellerix.server.web.cmf.wizard.hosts.RepositorySelectionStep repositorySelectionStep = new com.wellerix.server.web.cmf.wizard.hosts.RepositorySelectionStep(getTemplateManager());
            // hasKeyTrusteeFeature goes both to this step and, later, into the script
            // configuration.
            repositorySelectionStep.renderNoFlush(jamonWriter, -1L, hasKeyTrusteeFeature);
        }
        jamonWriter.write("\n        </div>\n\n        ");
        // Rendering the Java options step inside the form makes its inputs part of the install
        // POST.
        __jamon_innerUnit__renderKOStep(jamonWriter, "javaOptionsStep", "cmf-wizard-hosts-install-jdk-options-step");
        jamonWriter.write("\n\n        <div id=\"hostCredentialsStep\">\n            ");
        {
            com.wellerix.server.web.cmf.wizard.hosts.HostCredentialsStep hostCredentialsStep = new com.wellerix.server.web.cmf.wizard.hosts.HostCredentialsStep(getTemplateManager());
            hostCredentialsStep.renderNoFlush(jamonWriter);
        }
        // The iframe's name matches the form's target attribute; it is hidden with inline display:
        // none.
        jamonWriter.write("\n        </div>\n    </form>\n    <iframe name=\"hiddenIframe\" id=\"hiddenIframe\" style=\"display: none;\"></iframe>\n\n    ");
        // The steps ending in 2 are written after the form closes, so any inputs they contain are
        // not posted with it; each call pairs an element id with a step template name.
        __jamon_innerUnit__renderKOStep(jamonWriter, "welcomeStep2", "cmf-wizard-express-welcome-step");
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderKOStep(jamonWriter, "clusterInfoStep2", "cmf-wizard-express-cluster-info-step");
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderKOStep(jamonWriter, "releaseDetectionStep2", "cmf-wizard-express-release-detection-step");
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderKOStep(jamonWriter, "hostsSelectionStep2", "cmf-wizard-hosts-selection-step");
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderKOStep(jamonWriter, "repositorySelectionStep2", "cmf-wizard-hosts-repository-step");
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderKOStep(jamonWriter, "installOptionsStep2", "cmf-wizard-hosts-install-options-step");
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderKOStep(jamonWriter, "hostCredentialsStep2", "cmf-wizard-hosts-credentials-step");
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderKOStep(jamonWriter, "clusterCreationStep2", "cmf-wizard-express-cluster-creation-step");
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderKOStep(jamonWriter, "agentInstallStep2", "cmf-wizard-express-agent-install-step");
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderKOStep(jamonWriter, "parcelInstallStep2", "cmf-wizard-express-parcel-install-step");
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderKOStep(jamonWriter, "hostInspectorStep2", "cmf-wizard-express-host-inspector-step");
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderKOStep(jamonWriter, "perfInspectorStep2", "cmf-wizard-express-perf-inspector-step");
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderKOStep(jamonWriter, "summaryStep2", "cmf-wizard-express-summary-step");
        jamonWriter.write("\n    ");
        __jamon_innerUnit__renderKOStep(jamonWriter, "cleanUpStep2", "cmf-wizard-express-clean-up-step");
        // The steps from here on also sit outside the form, each in a div whose id the script can
        // look up.
        jamonWriter.write("\n\n    <div id=\"installStep\">\n        ");
        {
            com.wellerix.server.web.cmf.wizard.hosts.InstallStep installStep = new com.wellerix.server.web.cmf.wizard.hosts.InstallStep(getTemplateManager());
            installStep.renderNoFlush(jamonWriter);
        }
        jamonWriter.write("\n    </div>\n\n    <div id=\"hostInspectorStep\">\n        ");
        {
            com.wellerix.server.web.cmf.wizard.hosts.HostInspectorStep hostInspectorStep = new com.wellerix.server.web.cmf.wizard.hosts.HostInspectorStep(getTemplateManager());
            hostInspectorStep.renderNoFlush(jamonWriter);
        }
        jamonWriter.write("\n    </div>\n\n    <div id=\"releaseDetectionResultStep\">\n        ");
        {
            com.wellerix.server.web.cmf.wizard.express.ReleaseDetectionResultStep releaseDetectionResultStep = new com.wellerix.server.web.cmf.wizard.express.ReleaseDetectionResultStep(getTemplateManager());
            releaseDetectionResultStep.renderNoFlush(jamonWriter);
        }
        jamonWriter.write("\n    </div>\n\n    <div id=\"clusterCreationStep\">\n        ");
        {
            // Cluster creation and clean-up both render the generic hidden step base template and
            // differ only in the id of the enclosing div.
            com.wellerix.server.web.cmf.wizard.WizardHiddenStepBase clusterCreationStep = new com.wellerix.server.web.cmf.wizard.WizardHiddenStepBase(getTemplateManager());
            clusterCreationStep.renderNoFlush(jamonWriter);
        }
        jamonWriter.write("\n    </div>\n\n    <div id=\"parcelInstallStep\">\n        ");
        {
            com.wellerix.server.web.cmf.wizard.express.ParcelInstallStep parcelInstallStep = new com.wellerix.server.web.cmf.wizard.express.ParcelInstallStep(getTemplateManager());
            parcelInstallStep.renderNoFlush(jamonWriter);
        }
        jamonWriter.write("\n    </div>\n\n    <div id=\"cleanUpStep\">\n        ");
        {
            com.wellerix.server.web.cmf.wizard.WizardHiddenStepBase cleanUpStep = new com.wellerix.server.web.cmf.wizard.WizardHiddenStepBase(getTemplateManager());
            cleanUpStep.renderNoFlush(jamonWriter);
        }
        // The help dialog sits inside a div with class hidden, so it is written into the page but
        // starts out not shown.
        jamonWriter.write("\n    </div>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n            ");
        __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
        // The script loads the wizard module through require and builds the wizard inside a jQuery
        // ready callback, so construction waits until the DOM above has loaded.
        jamonWriter.write("\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/wizard/express/ExpressAddHostsWizard\"\n], function(ExpressAddHostsWizard) {\n\n    jQuery(function($) {\n      var page = new ExpressAddHostsWizard({\n        exitUrl: \"");
        // Each string entry is wrapped in literal quotes in the template text; returnUrl goes
        // through Util.escapeForJS and then Jamon's JAVASCRIPT escaping.
        org.jamon.escaping.Escaping.JAVASCRIPT.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        com.wellerix.server.web.common.Util.escapeForJS(returnUrl)),
                jamonWriter);
        jamonWriter.write("\",\n        hostInspectorJsonUrl: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        CmfPath.AddHostsWizard.absolute("inspector.json")),
                jamonWriter);
        jamonWriter.write("\",\n        parcelUpdateUrl: \"");
        // Parcel endpoints are built with CmfPath.Parcel.buildGetUrl and an action name, while the
        // add-hosts endpoints use absolute paths.
        org.jamon.escaping.Escaping.JAVASCRIPT.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        CmfPath.Parcel.buildGetUrl("details")),
                jamonWriter);
        jamonWriter.write("\",\n        parcelInstallUrl: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        CmfPath.Parcel.buildGetUrl("install")),
                jamonWriter);
        jamonWriter.write("\",\n        parcelListUrl: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        CmfPath.Parcel.buildGetUrl("list")),
                jamonWriter);
        jamonWriter.write("\",\n        parcelRefreshRepoUrl: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        CmfPath.Parcel.buildGetUrl("synchronizeRepos")),
                jamonWriter);
        jamonWriter.write("\",\n        parcelValidateUrl: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        CmfPath.Parcel.buildGetUrl("validate")),
                jamonWriter);
        jamonWriter.write("\",\n        hostInstallProgressUrl: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        CmfPath.AddHostsWizard.absolute("installprogress")),
                jamonWriter);
        jamonWriter.write("\",\n        ");
        // The resumeState key and its trailing comma appear only when a state was supplied;
        // otherwise detectReleaseUrl follows the preceding comma directly.
        if (resumeState!=null)
        {
            jamonWriter.write("\n        resumeState: ");
            // The JSON is emitted unquoted as an object literal with NONE escaping, so
            // Util.escapeForJS is the only escaping applied to it.
            org.jamon.escaping.Escaping.NONE.write(
                    org.jamon.emit.StandardEmitter.valueOf(
                            com.wellerix.server.web.common.Util.escapeForJS(
                                    JsonUtil.valueAsString(resumeState))),
                    jamonWriter);
            jamonWriter.write(",\n        ");
        }
        jamonWriter.write("\n        detectReleaseUrl: \"");
        // Release detection and state updates go to the express wizard's paths rather than the
        // add-hosts wizard's.
        org.jamon.escaping.Escaping.JAVASCRIPT.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        CmfPath.ExpressWizard.absolute("detectRelease")),
                jamonWriter);
        jamonWriter.write("\",\n        updateStateUrl: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        CmfPath.ExpressWizard.absolute("updateHostsState")),
                jamonWriter);
        jamonWriter.write("\",\n        scanHostsUrl: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        CmfPath.AddHostsWizard.absolute("scanhosts.json")),
                jamonWriter);
        jamonWriter.write("\",\n        abortHostScanUrl: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        CmfPath.AddHostsWizard.absolute("aborthostscan.json")),
                jamonWriter);
        jamonWriter.write("\",\n        hostScanResultsUrl: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        CmfPath.AddHostsWizard.absolute("hostscanresults.json")),
                jamonWriter);
        jamonWriter.write("\",\n        existingHostsUrl: \"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        CmfPath.AddHostsWizard.absolute("hostexisting.json")),
                jamonWriter);
        jamonWriter.write("\",\n        hasKeyTrusteeFeature: ");
        // Booleans are written unquoted, so the script receives bare true or false literals; HTML
        // escaping leaves these values unchanged.
        org.jamon.escaping.Escaping.HTML.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        hasKeyTrusteeFeature),
                jamonWriter);
        jamonWriter.write(",\n        hasAdminAuthority: ");
        org.jamon.escaping.Escaping.HTML.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        hasAdminAuthority),
                jamonWriter);
        jamonWriter.write(",\n        isLicensed:  ");
        org.jamon.escaping.Escaping.HTML.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        isLicensed),
                jamonWriter);
        jamonWriter.write(",\n        isCertManagerToolRun: ");
        org.jamon.escaping.Escaping.HTML.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        isCertManagerToolRun),
                jamonWriter);
        jamonWriter.write(",\n        cmServerRepo: \"");
        // cmServerRepo is a quoted string escaped twice, the same way as returnUrl.
        org.jamon.escaping.Escaping.JAVASCRIPT.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        com.wellerix.server.web.common.Util.escapeForJS(cmServerRepo)),
                jamonWriter);
        jamonWriter.write("\",\n        hasExistingHosts: ");
        org.jamon.escaping.Escaping.HTML.write(
                org.jamon.emit.StandardEmitter.valueOf(
                        hasExistingHosts),
                jamonWriter);
        // hasExistingHosts is the last entry and has no trailing comma; this write closes the
        // options object, the ready callback and the require callback.
        jamonWriter.write("\n      });\n    });\n});\n</script>");
    }

    @Override
    protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter)
            throws IOException
    {
        // The title text comes from the I18n key label.expressAddHosts.
        __jamon_innerUnit__renderWizardTitleBar(jamonWriter, I18n.t("label.expressAddHosts"));
        jamonWriter.write("\n");
    }
}
