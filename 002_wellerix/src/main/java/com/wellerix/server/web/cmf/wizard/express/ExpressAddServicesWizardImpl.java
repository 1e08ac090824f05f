/*
 * Renders the page body of the express add-services wizard: one div per step, then a script block
 * that builds the client-side wizard object. The constructor copies every template argument into
 * final fields. child_render_3 reads them to fill the step markup and the script's options object.
 * The local stepIds list drives both parts. Its entries become the div ids in list order, and the
 * same list is sent to the script as JSON. The script can therefore match each step name to its
 * div. The title-bar override supplies the localized wizard label to the shared title-bar
 * renderer.
 */
package com.wellerix.server.web.cmf.wizard.express;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.WizardBaseImpl;
import com.wellerix.server.web.cmf.wizard.CommandDetailsStep;
import com.wellerix.server.web.cmf.wizard.WizardHiddenStepBase;
import com.wellerix.server.web.cmf.wizard.common.DbTestConnStep;
import com.wellerix.server.web.cmf.wizard.common.GenericConfigStep;
import com.wellerix.server.web.cmf.wizard.common.KOComponentStep;
import com.wellerix.server.web.cmf.wizard.service.ServiceEntry;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

import org.jamon.TemplateManager;

public class ExpressAddServicesWizardImpl
  extends WizardBaseImpl
  implements ExpressAddServicesWizard.Intf
{
  private final String returnUrl;
  private final DbCluster cluster;
  private final Collection<ServiceHandler> serviceHandlers;
  private final List<ServiceEntry> availableServices;
  private final boolean canAddMgmtService;
  private final boolean canAddNavigator;
  private final Multimap<String, String> packageServices;
  private final Multimap<String, String> missingServiceTypes;
  private final long defaultDatanodeTranceiverPort;
  private final long defaultDatanodeWebPort;
  private final boolean isHDFSUsingSSL;
  private final boolean canEnableKerberos;
  private final boolean mustEnableKerberos;
  private final boolean manageKrb;

  /**
   * Optional arguments are filled in through the static helper inside the super call, because
   * nothing may run before super() in a constructor. All later reads go through the fields copied
   * here, not through args.
   */
  public ExpressAddServicesWizardImpl(TemplateManager mgr, ExpressAddServicesWizard.ImplData args) {
    super(mgr, ExpressAddServicesWizardImpl.__jamon_setOptionalArguments(args));
    this.returnUrl = args.getReturnUrl();
    this.cluster = args.getCluster();
    this.serviceHandlers = args.getServiceHandlers();
    this.availableServices = args.getAvailableServices();
    this.canAddMgmtService = args.getCanAddMgmtService();
    this.canAddNavigator = args.getCanAddNavigator();
    this.packageServices = args.getPackageServices();
    this.missingServiceTypes = args.getMissingServiceTypes();
    this.defaultDatanodeTranceiverPort = args.getDefaultDatanodeTranceiverPort();
    this.defaultDatanodeWebPort = args.getDefaultDatanodeWebPort();
    this.isHDFSUsingSSL = args.getIsHDFSUsingSSL();
    this.canEnableKerberos = args.getCanEnableKerberos();
    this.mustEnableKerberos = args.getMustEnableKerberos();
    this.manageKrb = args.getManageKrb();
  }

  /**
   * This template declares no optional arguments of its own, so it only applies the base class
   * defaults. It returns the same args object so the call can sit inline in the constructor's
   * super(...) call.
   */
  protected static ExpressAddServicesWizard.ImplData __jamon_setOptionalArguments(ExpressAddServicesWizard.ImplData args) {
    WizardBaseImpl.__jamon_setOptionalArguments(args);
    return args;
  }

  protected void child_render_3(Writer _jamon_out) throws IOException {
    // The order of this list is a contract with the div blocks below: each block takes the next id
    // through stepIds.get(i++). There are 13 ids and 13 blocks. To add, remove or reorder a step,
    // change both the list and the block at the same position. A missing id throws
    // IndexOutOfBoundsException, and an extra id is still sent to the script with no div behind
    // it.
    List<String> stepIds = Lists.newArrayList();
    stepIds.add("selectServicesStep");
    stepIds.add("roleAssignmentsStep");

    stepIds.add("checkDbTestConnStep");
    stepIds.add("showDbTestConnStep");
    stepIds.add("checkReviewStep");
    stepIds.add("reviewRequiredStep");
    stepIds.add("reviewStep");
    stepIds.add("kerberosConfigStep");
    stepIds.add("kerberosCommandDetailsStep");
    stepIds.add("firstRunStep");
    stepIds.add("commandDetailsStep");
    stepIds.add("cleanUpStep");
    stepIds.add("finishStep");

    // Cursor into stepIds. It advances once per div, so the first div gets "selectServicesStep"
    // and the thirteenth gets "finishStep".
    int i = 0;
    _jamon_out.write("<div id=\"");
    // The id is written with strict HTML escaping because it lands inside a double-quoted
    // attribute value.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), _jamon_out);
    _jamon_out.write("\">\n        ");
    {
        KOComponentStep _jamon_jsp1 = new KOComponentStep(getTemplateManager());
        _jamon_jsp1.renderNoFlush(_jamon_out, "cmf-wizard-select-services-step");
      }
    _jamon_out.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), _jamon_out);
    _jamon_out.write("\">\n        ");
    {
        KOComponentStep _jamon_jsp2 = new KOComponentStep(getTemplateManager());
        _jamon_jsp2.renderNoFlush(_jamon_out, "cmf-wizard-express-role-assignment-step");
      }
    _jamon_out.write("\n    </div>\n\n    <div id=\"");
    // This is the "checkDbTestConnStep" slot. It is a hidden step that only shows a database-setup
    // title and message, while the next slot holds the DbTestConnStep form itself.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), _jamon_out);
    _jamon_out.write("\">\n        ");
    {
        WizardHiddenStepBase _jamon_jsp3 = new WizardHiddenStepBase(getTemplateManager());
        _jamon_jsp3.setMessage(I18n.t("message.wizard.stepShowDbTestConnDesc"));
        _jamon_jsp3.setTitle(I18n.t("label.dbSetup"));
        _jamon_jsp3.renderNoFlush(_jamon_out);
      }
    _jamon_out.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), _jamon_out);
    _jamon_out.write("\">\n        ");
    {
        DbTestConnStep _jamon_jsp4 = new DbTestConnStep(getTemplateManager());
        _jamon_jsp4.renderNoFlush(_jamon_out);
      }
    _jamon_out.write("\n    </div>\n\n    <div id=\"");
    // This is the "checkReviewStep" slot, another hidden step. It is followed by two
    // GenericConfigStep slots, "reviewRequiredStep" and "reviewStep", which render the same
    // component under different ids.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), _jamon_out);
    _jamon_out.write("\">\n        ");
    {
        WizardHiddenStepBase _jamon_jsp5 = new WizardHiddenStepBase(getTemplateManager());
        _jamon_jsp5.setMessage(I18n.t("message.wizard.stepCheckReviewStepDesc"));
        _jamon_jsp5.setTitle(I18n.t("label.reviewChanges"));
        _jamon_jsp5.renderNoFlush(_jamon_out);
      }
    _jamon_out.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), _jamon_out);
    _jamon_out.write("\">\n        ");
    {
        GenericConfigStep _jamon_jsp6 = new GenericConfigStep(getTemplateManager());
        _jamon_jsp6.renderNoFlush(_jamon_out);
      }
    _jamon_out.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), _jamon_out);
    _jamon_out.write("\">\n        ");
    {
        GenericConfigStep _jamon_jsp7 = new GenericConfigStep(getTemplateManager());
        _jamon_jsp7.renderNoFlush(_jamon_out);
      }
    _jamon_out.write("\n    </div>\n\n    <div id=\"");
    // The Kerberos configuration step is always emitted here. The kerberos flags written further
    // down are sent to the script alongside it.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), _jamon_out);
    _jamon_out.write("\">\n        ");
    {
        KOComponentStep _jamon_jsp8 = new KOComponentStep(getTemplateManager());
        _jamon_jsp8.renderNoFlush(_jamon_out, "cmf-wizard-security-kerberos-config");
      }
    _jamon_out.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), _jamon_out);
    _jamon_out.write("\">\n        ");
    {
        CommandDetailsStep _jamon_jsp9 = new CommandDetailsStep(getTemplateManager());
        _jamon_jsp9.renderNoFlush(_jamon_out);
      }
    _jamon_out.write("\n    </div>\n\n    <div id=\"");
    // This is the "firstRunStep" slot. Like "cleanUpStep" below, it renders a hidden step with no
    // title or message set.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), _jamon_out);
    _jamon_out.write("\">\n        ");
    {
        WizardHiddenStepBase _jamon_jsp10 = new WizardHiddenStepBase(getTemplateManager());
        _jamon_jsp10.renderNoFlush(_jamon_out);
      }
    _jamon_out.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), _jamon_out);
    _jamon_out.write("\">\n        ");
    {
        CommandDetailsStep _jamon_jsp11 = new CommandDetailsStep(getTemplateManager());
        _jamon_jsp11.renderNoFlush(_jamon_out);
      }
    _jamon_out.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), _jamon_out);
    _jamon_out.write("\">\n        ");
    {
        WizardHiddenStepBase _jamon_jsp12 = new WizardHiddenStepBase(getTemplateManager());
        _jamon_jsp12.renderNoFlush(_jamon_out);
      }
    _jamon_out.write("\n    </div>\n\n    <div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(stepIds.get(i++)), _jamon_out);
    _jamon_out.write("\">\n        ");
    {
        KOComponentStep _jamon_jsp13 = new KOComponentStep(getTemplateManager());
        _jamon_jsp13.renderNoFlush(_jamon_out, "cmf-wizard-express-add-services-finish-step");
      }
    _jamon_out.write("\n    </div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/wizard/express/ExpressAddServicesWizard\"\n], function(ExpressAddServicesWizard) {\n    jQuery(function($) {\n      var page = new ExpressAddServicesWizard({\n        exitUrl: \"");
    // The return URL is placed inside a double-quoted JavaScript string. It is passed through
    // Util.escapeForJS before the template's JavaScript escaping is applied.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(this.returnUrl)), _jamon_out);
    _jamon_out.write("\",\n        stepIds: ");
    // Escaping.NONE leaves the JSON text unquoted, so the client receives an array of step ids
    // rather than a string.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(stepIds))), _jamon_out);
    _jamon_out.write(",\n        cluster: {\n            name: \"");
    // The cluster must be non-null here, and so must its version object on the next lines; a null
    // anywhere in cluster.getCdhVersion().getVersion() ends rendering with a NullPointerException.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(cluster.getName())), _jamon_out);
    _jamon_out.write("\",\n            type: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(cluster.getClusterType()), _jamon_out);
    _jamon_out.write("\",\n            version: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(cluster.getCdhVersion().getVersion().toString()), _jamon_out);
    _jamon_out.write("\"\n        },\n        devMode: ");
    // Booleans are written without surrounding quotes, so they become the JavaScript literals true
    // or false.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Environment.getDevMode()), _jamon_out);
    _jamon_out.write(",\n        packageServices: ");
    // asMap() exposes the multimap as a map from each key to its collection of values, and that
    // map is what gets serialized.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(this.packageServices.asMap()))), _jamon_out);
    _jamon_out.write(",\n        missingServiceTypes: ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(this.missingServiceTypes.asMap()))), _jamon_out);
    _jamon_out.write(",\n        services: ");
    // The list of available service entries is serialized whole to JSON and emitted unquoted, as
    // with the step ids.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(this.availableServices))), _jamon_out);
    _jamon_out.write(",\n        canAddMgmtService: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.canAddMgmtService), _jamon_out);
    _jamon_out.write(",\n        configPortsUrl: \"");
    // Kerberos URLs are built under the cluster path, while the wizard's own endpoints below are
    // built through CmfPath.ExpressAddServicesWizard. Both forms take this cluster, so every
    // request the script makes is scoped to it.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.Cluster.buildGetUrl(this.cluster, "kerberos/configPorts")), _jamon_out);
    _jamon_out.write("\",\n        isHDFSUsingSSL: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.isHDFSUsingSSL), _jamon_out);
    _jamon_out.write(",\n        canEnableKerberos: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.canEnableKerberos), _jamon_out);
    _jamon_out.write(",\n        mustEnableKerberos: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.mustEnableKerberos), _jamon_out);
    _jamon_out.write(",\n        manageKrb: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.manageKrb), _jamon_out);
    _jamon_out.write(",\n        defaultDatanodeTranceiverPort: ");
    // The long port defaults go out as bare numeric literals, for example 1004 is written as 1004
    // with no quotes.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.defaultDatanodeTranceiverPort), _jamon_out);
    _jamon_out.write(",\n        defaultDatanodeWebPort: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.defaultDatanodeWebPort), _jamon_out);
    _jamon_out.write(",\n        principalsConfigMetadataJsonUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.Cluster.buildGetUrl(this.cluster, "kerberos/principalsMetadata")), _jamon_out);
    _jamon_out.write("\",\n        selectServicesUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.ExpressAddServicesWizard.buildGetUrl(this.cluster, "selectServices" )), _jamon_out);
    _jamon_out.write("\",\n        getServicePackagesUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.ExpressAddServicesWizard.buildGetUrl(this.cluster, "getServicesPackages" )), _jamon_out);
    _jamon_out.write("\",\n        roleAssignmentsUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.ExpressAddServicesWizard.buildGetUrl(this.cluster, "roleAssignments" )), _jamon_out);
    _jamon_out.write("\",\n        checkDbTestConnUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.ExpressAddServicesWizard.buildGetUrl(this.cluster, "checkDbTestConn" )), _jamon_out);
    _jamon_out.write("\",\n        checkConnectionResultUrl: \"");
    // These two database-test endpoints are fixed paths that do not depend on the cluster, unlike
    // the other URLs here.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/dbTestConn/checkConnectionResult"), _jamon_out);
    _jamon_out.write("\",\n        testConnectionUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/dbTestConn/testConnection"), _jamon_out);
    _jamon_out.write("\",\n        reviewRequiredConfigUrl:   \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.ExpressAddServicesWizard.buildGetUrl(this.cluster, "reviewRequiredConfig" )), _jamon_out);
    _jamon_out.write("\",\n        reviewConfigUrl:   \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.ExpressAddServicesWizard.buildGetUrl(this.cluster, "reviewConfig" )), _jamon_out);
    _jamon_out.write("\",\n        updateUrl:   \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.ExpressAddServicesWizard.buildGetUrl(this.cluster, "update" )), _jamon_out);
    _jamon_out.write("\",\n        firstRunUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.ExpressAddServicesWizard.buildGetUrl(this.cluster, "firstRun" )), _jamon_out);
    _jamon_out.write("\",\n        cleanUpUrl:  \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.ExpressAddServicesWizard.buildGetUrl(this.cluster, "cleanUp" )), _jamon_out);
    // This closes the options object, the jQuery ready callback and the require callback. Any new
    // option must be added before this final write and joined to the previous entry with a comma.
    _jamon_out.write("\"\n      });\n    });\n});\n</script>\n");
  }

  /**
   * Replaces the base title bar with the shared wizard title bar, labelled with the localized
   * "label.expressAddServices" text.
   */
  @Override
  protected void __jamon_innerUnit__renderTitleBar(Writer jamonWriter) throws IOException {
    __jamon_innerUnit__renderWizardTitleBar(jamonWriter, I18n.t("label.expressAddServices"));
    jamonWriter.write("\n");
  }


}
