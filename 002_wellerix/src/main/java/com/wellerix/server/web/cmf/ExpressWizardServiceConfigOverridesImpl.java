/*
 * Renders the body of a wizard page for one configuration parameter of a service. The page has a
 * heading with the service name and the parameter's display name, then a POST form that wraps the
 * ConfigOverride include. After the form come a hidden help dialog and a link back to returnUrl.
 * The constructor first turns any optional argument that was never set into null. It then copies
 * every argument out of the ImplData into final fields, and child_render_4 reads only those
 * fields. All dynamic text goes through the HTML escaper before it is written.
 */
package com.wellerix.server.web.cmf;

public class ExpressWizardServiceConfigOverridesImpl
    extends
      com.wellerix.server.web.cmf.WizardBaseImpl
  implements
    ExpressWizardServiceConfigOverrides.Intf
{


  /**
   * Checks each of the six optional arguments against its IsNotDefault flag and sets it to null
   * when the caller never supplied it, so readers see null rather than a leftover value. It then
   * hands the same object to WizardBaseImpl's version for the parent's optional arguments, and
   * returns it so the call can sit inside the super(...) argument list.
   */
  protected static ExpressWizardServiceConfigOverrides.ImplData __jamon_setOptionalArguments(ExpressWizardServiceConfigOverrides.ImplData p_implData)
  {
    if (!p_implData.getState__IsNotDefault())
    {
      p_implData.setState(null);
    }
    if (!p_implData.getMessage__IsNotDefault())
    {
      p_implData.setMessage(null);
    }
    if (!p_implData.getOverride__IsNotDefault())
    {
      p_implData.setOverride(null);
    }
    if (!p_implData.getOther__IsNotDefault())
    {
      p_implData.setOther(null);
    }
    if (!p_implData.getFilterRoleType__IsNotDefault())
    {
      p_implData.setFilterRoleType(null);
    }
    if (!p_implData.getFilterValue__IsNotDefault())
    {
      p_implData.setFilterValue(null);
    }
    // The parent's optional arguments are defaulted after this template's own, on the same
    // ImplData instance.
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  final private com.wellerix.cmf.model.DbService service;
  final private java.lang.String roleType;
  final private com.wellerix.cmf.service.config.ParamSpec paramSpec;
  final private com.wellerix.cmf.service.Validation serviceValidation;
  final private java.util.Map<com.wellerix.cmf.model.DbRole,com.wellerix.cmf.service.Validation> validationsByRole;
  final private com.wellerix.server.web.cmf.ConfigWidgetManager configWidgetManager;
  final private com.wellerix.cmf.service.ServiceHandler serviceHandler;
  final private java.lang.String returnUrl;
  final private com.wellerix.cmf.service.Validation.ValidationState state;
  final private java.lang.String message;
  final private java.lang.String override;
  final private java.lang.String other;
  final private java.lang.String filterRoleType;
  final private java.lang.String filterValue;
  public ExpressWizardServiceConfigOverridesImpl(org.jamon.TemplateManager p_templateManager, ExpressWizardServiceConfigOverrides.ImplData p_implData)
  {
    // Defaulting has to finish before the fields below read from p_implData, and nothing may run
    // ahead of super, so the defaulting call is nested in super's argument.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    roleType = p_implData.getRoleType();
    paramSpec = p_implData.getParamSpec();
    serviceValidation = p_implData.getServiceValidation();
    validationsByRole = p_implData.getValidationsByRole();
    configWidgetManager = p_implData.getConfigWidgetManager();
    serviceHandler = p_implData.getServiceHandler();
    returnUrl = p_implData.getReturnUrl();
    state = p_implData.getState();
    message = p_implData.getMessage();
    override = p_implData.getOverride();
    other = p_implData.getOther();
    filterRoleType = p_implData.getFilterRoleType();
    filterValue = p_implData.getFilterValue();
  }

  /**
   * Overrides the parent's numbered child hook to supply this page's content; the parent decides
   * where it is written.
   */
  @Override
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"Traditional\">\n\n<h1>Configuration values for ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(service.getName()), jamonWriter);
    jamonWriter.write(" - ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(paramSpec.getDisplayName()), jamonWriter);
    jamonWriter.write("</h1>\n\n<p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(paramSpec.getDescription()), jamonWriter);
    // returnUrl is written into a quoted attribute here, escaped, and the same value is passed to
    // the include and used for the link at the bottom.
    jamonWriter.write("</p>\n\n</div>\n\n<form method=POST data-filters=\"StopEnter, SubmitIgnoresHidden\">\n\n    <input type=\"hidden\" name=\"wizardMode\" value=\"true\"></input>\n    <input type=\"hidden\" name=\"returnUrl\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(returnUrl), jamonWriter);
    jamonWriter.write("\"></input>\n\n");
    // A fresh include shares this page's template manager. Its optional values must be set through
    // setters before renderNoFlush, because renderNoFlush takes only the required arguments; null
    // values are passed on unchanged.
    com.wellerix.server.web.cmf.include.ConfigOverride configOverride = new com.wellerix.server.web.cmf.include.ConfigOverride(getTemplateManager());
    configOverride.setFilterRoleType(filterRoleType);
    configOverride.setOther(other);
    configOverride.setMessage(message);
    configOverride.setFilterValue(filterValue);
    configOverride.setOverride(override);
    configOverride.setState(state);
    configOverride.renderNoFlush(jamonWriter, service, roleType, paramSpec, serviceValidation, validationsByRole, configWidgetManager, serviceHandler, returnUrl);
    jamonWriter.write("\n</form>\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\" dojoType=\"dijit.Dialog\" title=\"Help\" autofocus=\"false\">\n        <div class=\"HelpDialogContents\">\n            <div class=\"Traditional\">\n                <p>This page allows you to see which hosts have a particular setting configured differently than the majority.</p>\n                <p>You can change the setting on one or more hosts by checking the box next to each host you wish to set, then entering or selecting a value at the top of the page and clicking <strong>Apply.</strong></p>\n                ");
    // Shared help text is appended after the page-specific paragraphs, inside the dialog's
    // Traditional div.
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n            </div>\n        </div>\n    </div>\n</div>\n\n<div class=\"floatRight\">\n    <a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(returnUrl), jamonWriter);
    jamonWriter.write("\">");
    // The link text comes from the I18n key and is escaped like any other dynamic value.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("message.returnToServiceConfigWizard")), jamonWriter);
    jamonWriter.write("</a>\n</div>\n");
  }

}
