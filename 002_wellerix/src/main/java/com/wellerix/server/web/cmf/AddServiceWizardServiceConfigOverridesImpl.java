/*
 * Renders the body of the configuration-overrides wizard page from the argument values gathered by
 * the proxy. The constructor first gives any optional argument that was never set a null value,
 * hands the ImplData to WizardBaseImpl and then copies every argument into a final field.
 * child_render_3 writes a heading built from the HTML-escaped service and parameter display names.
 * It then passes the filter, state and message values to the ConfigOverride include template,
 * which renders the override controls, and ends with a hidden help dialog.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.include.ConfigOverride;

import java.util.Map;

public class AddServiceWizardServiceConfigOverridesImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements AddServiceWizardServiceConfigOverrides.Intf
{
  
  /**
   * Gives each optional argument whose flag is still false a null value. It then runs the base
   * template's own defaulting for the optional arguments declared there. Calling a setter also
   * sets the flag, so running this twice on the same ImplData changes nothing the second time.
   */
  protected static AddServiceWizardServiceConfigOverrides.ImplData __jamon_setOptionalArguments(AddServiceWizardServiceConfigOverrides.ImplData p_implData)
  {
    if(! p_implData.getOverride__IsNotDefault())
    {
      p_implData.setOverride(null);
    }
    if(! p_implData.getFilterHost__IsNotDefault())
    {
      p_implData.setFilterHost(null);
    }
    if(! p_implData.getFilterRack__IsNotDefault())
    {
      p_implData.setFilterRack(null);
    }
    if(! p_implData.getState__IsNotDefault())
    {
      p_implData.setState(null);
    }
    if(! p_implData.getMessage__IsNotDefault())
    {
      p_implData.setMessage(null);
    }
    if(! p_implData.getOther__IsNotDefault())
    {
      p_implData.setOther(null);
    }
    if(! p_implData.getFilterValue__IsNotDefault())
    {
      p_implData.setFilterValue(null);
    }
    com.wellerix.server.web.cmf.WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public AddServiceWizardServiceConfigOverridesImpl(org.jamon.TemplateManager p_templateManager, AddServiceWizardServiceConfigOverrides.ImplData p_implData)
  {
    // The defaulting runs inside the super(...) argument because Java requires the superclass
    // constructor to run first, and WizardBaseImpl must already see the defaulted values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    // Copies each value once into final fields, so rendering does not depend on later changes to
    // ImplData.
    service = p_implData.getService();
    roleType = p_implData.getRoleType();
    paramSpec = p_implData.getParamSpec();
    serviceValidation = p_implData.getServiceValidation();
    validationsByRole = p_implData.getValidationsByRole();
    configWidgetManager = p_implData.getConfigWidgetManager();
    serviceHandler = p_implData.getServiceHandler();
    returnUrl = p_implData.getReturnUrl();
    groupName = p_implData.getGroupName();
    configContext = p_implData.getConfigContext();
    override = p_implData.getOverride();
    filterHost = p_implData.getFilterHost();
    filterRack = p_implData.getFilterRack();
    state = p_implData.getState();
    message = p_implData.getMessage();
    other = p_implData.getOther();
    filterValue = p_implData.getFilterValue();
  }
  
  private final DbService service;
  private final String roleType;
  private final ParamSpec paramSpec;
  private final Validation serviceValidation;
  private final Map<DbRole,Validation> validationsByRole;
  private final ConfigWidgetManager configWidgetManager;
  private final ServiceHandler serviceHandler;
  private final String returnUrl;
  private final String groupName;
  private final ConfigContext configContext;
  private final String override;
  private final String filterHost;
  private final String filterRack;
  private final Validation.ValidationState state;
  private final String message;
  private final String other;
  private final String filterValue;
  
  /**
   * Overrides the WizardBaseImpl hook of this name to write this page's own content.
   */
  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h1>Configuration values for ");
    // Both display names are HTML-escaped before being written into the heading. service and
    // paramSpec must be non-null, because their methods are called directly.
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf( service.getDisplayName() )
    ,
        jamonWriter);
    jamonWriter.write(" - ");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf( paramSpec.getDisplayName() )
    ,
        jamonWriter);
    jamonWriter.write("</h1>\n\n");
    // A fresh ConfigOverride proxy is made for each rendering. Its optional values are set before
    // its renderNoFlush call so that they reach its implementation. serviceValidation must be
    // non-null, because getContext() is called on it for the first required argument.
    ConfigOverride configOverride = new ConfigOverride(getTemplateManager());
    configOverride.setFilterRack(filterRack);
    configOverride.setState(state);
    configOverride.setFilterHost(filterHost);
    configOverride.setOverride(override);
    configOverride.setFilterValue(filterValue);
    configOverride.setMessage(message);
    configOverride.setGroupName(groupName);
    configOverride.setOther(other);
    configOverride.renderNoFlush(jamonWriter, serviceValidation.getContext(), paramSpec, configWidgetManager, returnUrl, configContext,validationsByRole
    );
    // The help dialog sits inside a div with class "hidden" and the id helpDialog. Its text is
    // fixed and explains choosing hosts by checkbox and applying one value to them.
    jamonWriter.write("\n\n<div class=\"hidden\">\n    <div id=\"helpDialog\" class=\"HelpDialog\">\n        <div class=\"HelpDialogContents\">\n                <p>This page allows you to see which hosts have a particular setting configured differently than the majority.</p>\n                <p>You can change the setting on one or more hosts by checking the box next to each host you wish to set, then entering or selecting a value at the top of the page and clicking <strong>Apply.</strong></p>\n                ");
    // Inserts the shared help text from the wizardHelpBoilerplate unit inside the dialog contents,
    // before the closing tags that follow.
    __jamon_innerUnit__wizardHelpBoilerplate(jamonWriter);
    jamonWriter.write("\n        </div>\n    </div>\n</div>\n");
  }
  
}
