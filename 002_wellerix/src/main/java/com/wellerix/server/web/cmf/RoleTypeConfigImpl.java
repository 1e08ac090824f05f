/*
 * Writes the body of the role type configuration page from the ImplData that RoleTypeConfig
 * filled. The output has three parts in order: the role type tabs with the configuration tab
 * selected, the validation list limited to the configuration category, and the configuration form.
 * The optional message is passed on to the form.
 */
package com.wellerix.server.web.cmf;

public class RoleTypeConfigImpl
  extends com.wellerix.server.web.common.ContentBaseImpl
  implements com.wellerix.server.web.cmf.RoleTypeConfig.Intf
{
  /**
   * Applies defaults before the superclass sees the data. If setMessage was never called, message
   * becomes null, and that setMessage(null) call also flips the flag to true. The ContentBase
   * defaults are then applied to the same object.
   */
  protected static com.wellerix.server.web.cmf.RoleTypeConfig.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.RoleTypeConfig.ImplData p_implData)
  {
    if(!p_implData.getMessage__IsNotDefault())
    {
      p_implData.setMessage((java.lang.String) null);
    }
    com.wellerix.server.web.common.ContentBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public RoleTypeConfigImpl(org.jamon.TemplateManager p_manager, com.wellerix.server.web.cmf.RoleTypeConfig.ImplData p_implData)
  {
    // Defaults are applied inside the super call because that call has to be the constructor's
    // first statement. The fields below are then read from the completed data.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    roleType = p_implData.getRoleType();
    validations = p_implData.getValidations();
    configWidgetManager = p_implData.getConfigWidgetManager();
    message = p_implData.getMessage();
  }
  private final com.wellerix.cmf.model.DbService service;
  private final java.lang.String roleType;
  private final com.wellerix.cmf.service.ValidationCollection validations;
  private final ConfigWidgetManager configWidgetManager;
  private final java.lang.String message;
  /**
   * Overrides ContentBaseImpl's body hook. The three parts are separated by blank lines, and each
   * nested template is built with this template's manager.
   */
  @Override
  protected void child_render_2(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      com.wellerix.server.web.cmf.include.tabs.RoleTypeTabs roleTypeTabs = new com.wellerix.server.web.cmf.include.tabs.RoleTypeTabs(getTemplateManager());
      roleTypeTabs.renderNoFlush(jamonWriter, service, roleType, com.wellerix.server.web.cmf.CmfPath.Type.CONFIG);
    }
    jamonWriter.write("\n\n");
    {
      com.wellerix.server.web.cmf.include.ValidationList validationList = new com.wellerix.server.web.cmf.include.ValidationList(getTemplateManager());
      validationList.setCategory(com.wellerix.cmf.service.ValidationContext.Category.CONFIGURATION);
      validationList.renderNoFlush(jamonWriter, validations);
    }
    jamonWriter.write("\n\n");
    {
      com.wellerix.server.web.cmf.include.ConfigForm configForm = new com.wellerix.server.web.cmf.include.ConfigForm(getTemplateManager());
      // message may be null here when the caller never set one.
      configForm.renderNoFlush(jamonWriter, message, service, configWidgetManager,  roleType, validations, true);
    }
  }
}
