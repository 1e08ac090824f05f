/*
 * Writes the HTML, client bindings and startup script for the express wizard step where the user
 * picks a service package for a cluster. The constructor copies the five arguments out of the
 * proxy's ImplData into final fields. child_render_3 then filters the package list by the
 * cluster's CDH version and writes one radio button per matching package through
 * __jamon_innerUnit__packageRadioButton. It also embeds a ServiceSelector for custom picks, adds
 * management-service options when they are allowed, and ends with a script that passes the
 * package-to-services map, the version and the missing service types to the page's JavaScript
 * module. Several notes appear only when LicenseData reports a licensed state.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.include.ServiceSelector;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ExpressWizardServicesImpl
  extends WizardBaseImpl
  implements ExpressWizardServices.Intf
{

  /**
   * Values taken from ImplData at construction, so later setter calls on the proxy do not affect
   * this instance.
   */
  private final Collection<ServiceHandler> serviceHandlers;
  private final boolean canAddMgmtService;
  private final boolean canAddNavigator;
  private final DbCluster cluster;
  private final Multimap<String,String> missingServiceTypes;

  /**
   * Lets WizardBaseImpl apply its optional-argument handling to the ImplData. This page declares
   * no optional arguments of its own, so it adds nothing and returns the same object.
   */
  protected static ExpressWizardServices.ImplData __jamon_setOptionalArguments(final ExpressWizardServices.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * Overrides the parent's title unit with this step's localized title, HTML-escaped.
   */
  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.wizard.stepServicesTitle") ), jamonWriter);
  }

  public ExpressWizardServicesImpl(final TemplateManager p_templateManager, final ExpressWizardServices.ImplData p_implData)
  {
    // The optional-argument step runs inside the super call because Java requires the superclass
    // constructor to come first; the fields are read only after it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    serviceHandlers = p_implData.getServiceHandlers();
    canAddMgmtService = p_implData.getCanAddMgmtService();
    canAddNavigator = p_implData.getCanAddNavigator();
    cluster = p_implData.getCluster();
    missingServiceTypes = p_implData.getMissingServiceTypes();
  }

  /**
   * Writes this page's body. cluster and cluster.getVersion() must be non-null, since both are
   * dereferenced here.
   */
  @Override
  protected void child_render_3(final Writer jamonWriter)
    throws IOException
  {
    // package name -> service types, for packages matching the cluster's CDH version or any version
    final Map<String, List<String>> packageServices = Maps.newHashMap();
    // Keys are the package-name enum names and values are each package's service types. If two
    // matching packages shared a name, the later one in enum order would replace the earlier. For
    // a cluster at version 5, a package tagged 5 or 0 is kept and one tagged 4 is skipped.
    for (ExpressWizardServiceHelper.Package pkg : ExpressWizardServiceHelper.Package.values()) {
      if (pkg.getCdhVersion() == cluster.getVersion().longValue() || pkg.getCdhVersion() == 0) {
        packageServices.put(pkg.getPackageName().name(), pkg.getServiceTypes());
      }
    }
    jamonWriter.write("<div id=\"mainContainer\">\n    <form class=\"form-horizontal\" id=\"continueForm\" action=\"\" method=\"POST\">\n        <input type=\"hidden\" name=\"clusterId\" value=\"");
    Escaping.HTML.write(StandardEmitter.valueOf( cluster.getId() ),  jamonWriter);
    jamonWriter.write("\"/>\n        <div id=\"Main\">\n            <div class=\"Wizard container\">\n                <style>\n                    .help-block {\n                        color: #333;\n                    }\n                </style>\n\n                <h1>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.wizard.stepServicesDesc", I18n.t("label.cdhVersion.cdh" + cluster.getVersion())) ),  jamonWriter);
    jamonWriter.write("</h1>\n\n                    <div class=\"well\">\n                        <p>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.wizard.stepServices.combinations") ),  jamonWriter);
    jamonWriter.write("</p>\n\n                        ");
    // Uses the same version test as the map above, so every radio button rendered has a matching
    // key in packageServices. Changing one filter without the other leaves radio buttons the
    // script cannot resolve.
    for (ExpressWizardServiceHelper.Package pkg : ExpressWizardServiceHelper.Package.values()) {
      jamonWriter.write("\n                          ");
      long version = pkg.getCdhVersion();
      if (version == cluster.getVersion().longValue() || version == 0) {
        jamonWriter.write("\n                            ");
        // The radio value is the package name's name(), the same string used as the map key. The
        // last argument, false, selects the plain description key.
        __jamon_innerUnit__packageRadioButton(jamonWriter, pkg.getPackageName().name(), pkg.getPackageName().getNameKey(), pkg.getContentsKey(), pkg.getLicenseMessage(), false);
        jamonWriter.write("\n                          ");
      }
      jamonWriter.write("\n                        ");
    }
    jamonWriter.write("\n                        <div data-bind=\"visible: customPackageSelected\" style=\"display: none\">\n                            ");
    // The selector's checkboxes sit inside a block that is shown only while the custom package is
    // chosen, so they stay hidden for fixed packages.
    final ServiceSelector serviceSelector = new ServiceSelector(getTemplateManager());
    serviceSelector.renderNoFlush(jamonWriter,serviceHandlers,"checkbox");
    jamonWriter.write("\n                        </div>\n                        <div data-bind=\"visible: customPackageSelected, foreach: selectedServiceTypes\" style=\"display: none\">\n                        ");
    // These per-service notes are written only in a licensed state, and each stays hidden until
    // the custom selection list contains IMPALA or HBASE.
    if(LicenseData.getState() == LicenseData.State.LICENSED) {
      jamonWriter.write("\n                            <p class=\"text-warning\" data-bind=\"visible: $data === '");
      Escaping.HTML.write(StandardEmitter.valueOf( "IMPALA" ),  jamonWriter);
      jamonWriter.write("'\" style=\"display: none\">\n                              <strong>");
      Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.note") ),  jamonWriter);
      jamonWriter.write("</strong>: ");
      Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.package.license.rtq") ),  jamonWriter);
      jamonWriter.write("\n                            </p>\n                            <p class=\"text-warning\" data-bind=\"visible: $data === '");
      Escaping.HTML.write(StandardEmitter.valueOf( "HBASE" ),  jamonWriter);
      jamonWriter.write("'\" style=\"display: none\">\n                              <strong>");
      Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.note") ),  jamonWriter);
      jamonWriter.write("</strong>: ");
      Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.package.license.rtd") ),  jamonWriter);
      jamonWriter.write("\n                            </p>\n                        ");
    }
    jamonWriter.write("\n                        </div>\n                    </div>\n\n                    ");
    // The hidden MGMT serviceType input is submitted with the form only when the management
    // service may be added. The Navigator checkbox is nested inside this block, so canAddNavigator
    // has no effect when canAddMgmtService is false.
    if (canAddMgmtService) {
      jamonWriter.write("\n                        <input type=\"hidden\" name=\"serviceType\" value=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf( "MGMT" ),  jamonWriter);
      jamonWriter.write("\" />\n                        <div class=\"well\">\n                            <p>");
      Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.wizard.stepServices.mgmt") ),  jamonWriter);
      jamonWriter.write("</p>\n                            ");
      // The warning paragraph's visibility follows the checkbox through the shared useNavigator
      // binding.
      if (canAddNavigator) {
        jamonWriter.write("\n\t                        <label class=\"checkbox\">\n\t                            <input type=\"checkbox\" data-bind=\"checked: useNavigator\" name=\"addNavigatorRole\" value=\"true\" />\n\t                            ");
        Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.help.expressWizardServices.addNavigatorRole") ),  jamonWriter);
        jamonWriter.write("\n\t                        </label>\n\t                        <p class=\"text-warning\" data-bind=\"visible: useNavigator()\"><strong>");
        Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.note") ),  jamonWriter);
        jamonWriter.write("</strong>: ");
        Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.package.license.navigator") ),  jamonWriter);
        jamonWriter.write("</p>\n                            ");
      }
      jamonWriter.write("\n                        </div>\n                    ");
    }
    // Both buttons are enabled or disabled by client-side state, not by anything computed on the
    // server.
    jamonWriter.write("\n            </div><!-- Wizard -->\n        </div><!-- Main -->\n\n\n        <div id=\"bottomButtons\" class=\"toolbar\">\n            <div class=\"container\">\n                <div class=\"row-fluid\">\n                    <div class=\"span6\">\n                    </div>\n                    <div class=\"span6 alignRight\">\n                        <button data-bind=\"enable: isInspectEnabled, click: inspectClicked\" class=\"btn\">");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.inspectRoleAssignments") ),  jamonWriter);
    jamonWriter.write("</button>\n                        <button data-bind=\"enable: isContinueEnabled, click: continueClicked\" class=\"btn btn-primary\">");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.continue") ),  jamonWriter);
    jamonWriter.write("</button>\n                    </div>\n                </div>\n            </div>\n        </div>\n    </form>\n</div>\n    <div class=\"hidden\">\n        <div id=\"helpDialog\" class=\"HelpDialog\">\n            <div class=\"HelpDialogContents\">\n                <p>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.help.expressWizardServices.choose") ),  jamonWriter);
    jamonWriter.write("</p>\n                <p>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("message.help.expressWizardServices.custom") ),  jamonWriter);
    jamonWriter.write("</p>\n                <p>");
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.help.expressWizardServices.dependencies") ),  jamonWriter);
    jamonWriter.write("</p>\n                <p>");
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t("message.help.expressWizardServices.inspect") ),  jamonWriter);
    jamonWriter.write("</p>\n                ");
    // Appends the shared wizard help text after this step's own paragraphs in the hidden help
    // dialog.
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n            </div>\n        </div>\n    </div>\n</div>\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/ExpressWizardServices\",\n], function(ExpressWizardServices) {\n    jQuery(function($){\n        var options = {\n            customPackage: '");
    // Tells the script which radio value stands for the custom package, so it can show the
    // selector blocks above.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( ExpressWizardServiceHelper.PackageName.CUSTOM.toString() ),  jamonWriter);
    jamonWriter.write("',\n            packageServices: ");
    // Serialized as JSON so the script receives an object literal that maps each radio value to
    // its service types.
    Escaping.NONE.write(StandardEmitter.valueOf( JsonUtil.valueAsString(packageServices) ),  jamonWriter);
    jamonWriter.write(",\n            cdhVersion: '");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf( cluster.getVersion() ),  jamonWriter);
    jamonWriter.write("',\n            missingServiceTypes: ");
    // asMap turns the Multimap into a Map view where each key holds its collection of values, so a
    // key with two values becomes one entry carrying both rather than two separate entries.
    Escaping.NONE.write(StandardEmitter.valueOf( JsonUtil.valueAsString(missingServiceTypes.asMap()) ),  jamonWriter);
    jamonWriter.write(",\n            container: \"#mainContainer\"\n        };\n        var page = new ExpressWizardServices(options);\n        page.applyBindings();\n    });\n});\n</script>\n\n");
  }

  /**
   * Writes one labelled radio button for a package. packageString supplies the value, the element
   * id and the visibility test of the package's license note.
   */
  private void __jamon_innerUnit__packageRadioButton(final Writer jamonWriter, final String packageString, final String nameKey, final String descKey, final String licenseMsg, final boolean versionSpecificDesc)
    throws IOException
  {
    jamonWriter.write("<label class=\"radio\">\n    <input type=\"radio\" data-bind=\"checked: selectedPackage\" name=\"package\" value=\"");
    Escaping.HTML.write(StandardEmitter.valueOf( packageString ),  jamonWriter);
    jamonWriter.write("\" id=\"package_");
    // The id attribute uses STRICT_HTML escaping, while the value attribute above uses plain HTML
    // escaping.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( packageString ),  jamonWriter);
    jamonWriter.write("\"/>\n    <strong>");
    Escaping.NONE.write(StandardEmitter.valueOf( I18n.t(nameKey) ),  jamonWriter);
    jamonWriter.write("</strong><br/>\n    ");
    if (versionSpecificDesc) {
      jamonWriter.write("\n        <p class=\"help-block\">");
      Escaping.NONE.write(StandardEmitter.valueOf( I18n.t(descKey + cluster.getVersion()) ),  jamonWriter);
      jamonWriter.write("</p>\n    ");
    } else {
      jamonWriter.write("\n        <p class=\"help-block\">");
      Escaping.NONE.write(StandardEmitter.valueOf( I18n.t(descKey) ),  jamonWriter);
      jamonWriter.write("</p>\n    ");
    }
    jamonWriter.write("\n    ");
    // The license note needs both a non-null message key and a licensed state, and it stays hidden
    // until this package is the selected one.
    if (licenseMsg != null && LicenseData.getState() == LicenseData.State.LICENSED) {
      jamonWriter.write("\n        <p class=\"text-warning\" data-bind=\"visible: selectedPackage() === '");
      Escaping.HTML.write(StandardEmitter.valueOf( packageString ),  jamonWriter);
      jamonWriter.write("'\" style=\"display: none\">\n          <strong>");
      Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.note") ),  jamonWriter);
      jamonWriter.write("</strong>: ");
      Escaping.NONE.write(StandardEmitter.valueOf( I18n.t(licenseMsg) ),  jamonWriter);
      jamonWriter.write("\n        </p>\n    ");
    }
    jamonWriter.write("\n</label>\n");
  }

}
