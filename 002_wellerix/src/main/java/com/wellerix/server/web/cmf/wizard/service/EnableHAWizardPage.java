/*
 * Proxy for the enable-HA wizard page template. Callers pass a DbService, a master role type, a
 * return URL, HAWizardOptions, a title and the role-assignment text. renderNoFlush stores these in
 * this proxy's ImplData and then asks the template manager to build an EnableHAWizardPageImpl,
 * which reads them back and writes the page. render does the same and then flushes. makeRenderer
 * and makeParentRenderer capture the same seven arguments in closures, so the page can be rendered
 * later or inside a parent layout. Every call on one proxy passes through that single ImplData
 * object, so the calls must run one at a time.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbService;

import java.io.IOException;
import java.io.Writer;

import org.jamon.Renderer;

/**
 * Lists the seven required arguments in the order the render methods take them, the optional
 * arguments that come from WizardBase, and the inner methods a template may override. This list
 * must stay in step with the method signatures below and with EnableHAWizardPageImpl.
 */
@org.jamon.annotations.Template(
  signature="B7A5AFA46580A89C6457D5534828C820",
  inheritanceDepth=3,
  requiredArguments={
    @org.jamon.annotations.Argument(name = "service", type = "DbService")
    , @org.jamon.annotations.Argument(name = "masterRoleType", type = "String")
    , @org.jamon.annotations.Argument(name = "returnUrl", type = "String")
    , @org.jamon.annotations.Argument(name = "jsOptions", type = "HAWizardOptions")
    , @org.jamon.annotations.Argument(name = "wizardTitle", type = "String")
    , @org.jamon.annotations.Argument(name = "roleAssignmentStepDescription", type = "String")
    , @org.jamon.annotations.Argument(name = "roleAssignmentStepNotes", type = "String")},
  optionalArguments={
    @org.jamon.annotations.Argument(name = "pageId", type = "String")
    , @org.jamon.annotations.Argument(name = "pageClass", type = "String")
    , @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean")
    , @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean")
    , @org.jamon.annotations.Argument(name = "showSideBar", type = "boolean")
    , @org.jamon.annotations.Argument(name = "showFooter", type = "boolean")
    , @org.jamon.annotations.Argument(name = "bodyClass", type = "String")
    , @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
  methods={
    @org.jamon.annotations.Method(name = "bodyclass", requiredArguments={}),
    @org.jamon.annotations.Method(name = "renderWizardFooter", requiredArguments={}),
    @org.jamon.annotations.Method(name = "renderTitleBar", requiredArguments={}),
    @org.jamon.annotations.Method(name = "pageclass", requiredArguments={}),
    @org.jamon.annotations.Method(name = "renderWizardTitleBar", requiredArguments={
        @org.jamon.annotations.Argument(name = "title", type = "String")
        }),
    @org.jamon.annotations.Method(name = "title", requiredArguments={}),
    @org.jamon.annotations.Method(name = "wizardHelpBoilerplate", requiredArguments={}),
    @org.jamon.annotations.Method(name = "renderKOStep", requiredArguments={
        @org.jamon.annotations.Argument(name = "id", type = "String")
        , @org.jamon.annotations.Argument(name = "componentName", type = "String")
        })})
public class EnableHAWizardPage
  extends com.wellerix.server.web.cmf.WizardBase
{
  // Holds the arguments from the moment renderNoFlush sets them until the EnableHAWizardPageImpl
  // constructor reads them. The setters do no checking, so null values pass straight through to
  // the page.
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {

    public void setService(DbService p_service)
    {
      m_service = p_service;
    }
    private DbService m_service;
    public DbService getService()
    {
      return m_service;
    }

    public void setMasterRoleType(String p_masterRoleType)
    {
      m_masterRoleType = p_masterRoleType;
    }
    private String m_masterRoleType;
    public String getMasterRoleType()
    {
      return m_masterRoleType;
    }

    public void setReturnUrl(String p_returnUrl)
    {
      m_returnUrl = p_returnUrl;
    }
    private String m_returnUrl;
    public String getReturnUrl()
    {
      return m_returnUrl;
    }

    public void setJsOptions(HAWizardOptions p_jsOptions)
    {
      m_jsOptions = p_jsOptions;
    }
    private HAWizardOptions m_jsOptions;
    public HAWizardOptions getJsOptions()
    {
      return m_jsOptions;
    }

    public void setWizardTitle(String p_wizardTitle)
    {
      m_wizardTitle = p_wizardTitle;
    }
    private String m_wizardTitle;
    public String getWizardTitle()
    {
      return m_wizardTitle;
    }

    public void setRoleAssignmentStepDescription(String p_roleAssignmentStepDescription)
    {
      m_roleAssignmentStepDescription = p_roleAssignmentStepDescription;
    }
    private String m_roleAssignmentStepDescription;
    public String getRoleAssignmentStepDescription()
    {
      return m_roleAssignmentStepDescription;
    }

    public void setRoleAssignmentStepNotes(String p_roleAssignmentStepNotes)
    {
      m_roleAssignmentStepNotes = p_roleAssignmentStepNotes;
    }
    private String m_roleAssignmentStepNotes;
    public String getRoleAssignmentStepNotes()
    {
      return m_roleAssignmentStepNotes;
    }

  }

  // renderNoFlush casts the object built by the template manager to this interface, so any
  // implementation used for this page must implement it.
  public interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {

    void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  // The proxy base calls this to create its argument holder. Returning the subclass here is what
  // lets getImplData cast its result.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // The downcast relies on makeImplData having created this ImplData type.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Builds an implementation class chosen at run time by calling its (TemplateManager, ImplData)
  // constructor with this proxy's manager and data.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // getConstructor only finds a public constructor with exactly these two parameter types, as
      // EnableHAWizardPageImpl declares.
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] {getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e)
    {
      // Unchecked failures, such as an IllegalArgumentException from newInstance, are rethrown
      // unchanged.
      throw e;
    }
    catch (Exception e)
    {
      // Checked failures are wrapped in an unchecked exception because the method declares no
      // checked exceptions. Examples are NoSuchMethodException and InvocationTargetException,
      // which carries an exception thrown by the constructor itself.
      throw new RuntimeException(e);
    }
  }

  // Default path that builds the implementation directly, with no reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new EnableHAWizardPageImpl(getTemplateManager(), getImplData());
  }

  // Nothing is written when this is called. The arguments are captured, and each later renderTo
  // call performs a full render, including the flush.
  public Renderer makeRenderer(final DbService service, final String masterRoleType, final String returnUrl, final HAWizardOptions jsOptions, final String wizardTitle, final String roleAssignmentStepDescription, final String roleAssignmentStepNotes)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        EnableHAWizardPage.this.render(jamonWriter, service, masterRoleType, returnUrl, jsOptions, wizardTitle, roleAssignmentStepDescription, roleAssignmentStepNotes);
      }
    };
  }
  // Same as renderNoFlush, but flushes the writer once the whole page has been written.
  public void render(Writer jamonWriter, DbService service, String masterRoleType, String returnUrl, HAWizardOptions jsOptions, String wizardTitle, String roleAssignmentStepDescription, String roleAssignmentStepNotes)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, masterRoleType, returnUrl, jsOptions, wizardTitle, roleAssignmentStepDescription, roleAssignmentStepNotes);
    jamonWriter.flush();
  }
  public void renderNoFlush(Writer jamonWriter, DbService service, String masterRoleType, String returnUrl, HAWizardOptions jsOptions, String wizardTitle, String roleAssignmentStepDescription, String roleAssignmentStepNotes)
    throws IOException
  {
    // All seven setters must run before constructImpl, because the implementation copies the
    // values in its constructor and never reads ImplData again.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setMasterRoleType(masterRoleType);
    implData.setReturnUrl(returnUrl);
    implData.setJsOptions(jsOptions);
    implData.setWizardTitle(wizardTitle);
    implData.setRoleAssignmentStepDescription(roleAssignmentStepDescription);
    implData.setRoleAssignmentStepNotes(roleAssignmentStepNotes);
    // The template manager calls back into one of the constructImpl methods above to create the
    // implementation.
    Intf instance = ((Intf)(getTemplateManager().constructImpl(this)));
    instance.renderNoFlush(jamonWriter);
    // Resets this proxy's state so the next render starts from fresh arguments rather than
    // leftover ones.
    reset();
  }

  // Used when another template wraps this page as its child. renderChild does not flush, so the
  // parent keeps control of the writer.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final DbService service, final String masterRoleType, final String returnUrl, final HAWizardOptions jsOptions, final String wizardTitle, final String roleAssignmentStepDescription, final String roleAssignmentStepNotes)
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        EnableHAWizardPage.this.renderNoFlush(jamonWriter, service, masterRoleType, returnUrl, jsOptions, wizardTitle, roleAssignmentStepDescription, roleAssignmentStepNotes);
      }
    };
  }

  public EnableHAWizardPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets subclasses point the proxy at a different template path.
  protected EnableHAWizardPage(String p_path)
  {
    super(p_path);
  }

  // Uses this page's own template path.
  public EnableHAWizardPage()
  {
    super("/com/wellerix/server/web/cmf/wizard/service/EnableHAWizardPage");
  }
}
