/*
 * Gives callers a handle on the accept-changes step of the add-roles wizard. The annotation
 * records the required and optional arguments and the callable methods, and ImplData holds the
 * argument values. A render call stores every argument in the ImplData, asks the TemplateManager
 * to build the implementation through one of the two constructImpl methods, renders it, and then
 * resets the proxy. makeRenderer and makeParentRenderer capture their arguments now and render
 * later.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.Validation;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;

import java.util.Collection;
import java.util.List;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The methods listed here include renderBackButton and renderAcceptButton, which
 * AddRolesWizardAcceptChangesImpl calls. validations is stored through the inherited
 * setValidations rather than a setter in this class.
 */
@Template(signature="C8807AE235A2C47C582038BD351F9385", inheritanceDepth=4, requiredArguments={
  @Argument(name="validations", type="Collection<Validation>"),
  @Argument(name="displayAcc", type="AutoConfigCollection"),
  @Argument(name="service", type="DbService"),
  @Argument(name="roleTypeHostIds", type="List<String>"),
  @Argument(name="configWidgetManager", type="ConfigWidgetManager"),
  @Argument(name="isUpgrade", type="boolean")
}, optionalArguments={
  @Argument(name="loggedIn", type="boolean"),
  @Argument(name="selectedAppTab", type="String")
}, methods={
  @Method(name="renderBackButton"),
  @Method(name="renderProgress"),
  @Method(name="wizardHelpBoilerplate"),
  @Method(name="title"),
  @Method(name="renderPagination", requiredArguments={
    @Argument(name="pageCount", type="int")
  }),
  @Method(name="renderSpinner"),
  @Method(name="renderFakePagination2", requiredArguments={
    @Argument(name="currentIndex", type="int"),
    @Argument(name="totalPageCount", type="int")
  }),
  @Method(name="renderWizardButtons", requiredArguments={
    @Argument(name="pageCount", type="int")
  }),
  @Method(name="bodyclass"),
  @Method(name="renderAcceptButton", optionalArguments={
    @Argument(name="hidden", type="boolean")
  }),
  @Method(name="renderReview")
})
public class AddRolesWizardAcceptChanges extends com.wellerix.server.web.cmf.AcceptChangesBase
{
  public AddRolesWizardAcceptChanges(org.jamon.TemplateManager p_manager)
  { super(p_manager); }
  
  // Lets subclasses supply their own template path.
  protected AddRolesWizardAcceptChanges(String p_path)
  { super(p_path); }
  
  // Fixes the path to this template's own path.
  public AddRolesWizardAcceptChanges()
  { super("/com/wellerix/server/web/cmf/AddRolesWizardAcceptChanges"); }
  
  // The contract the implementation fulfils. Its renderNoFlush takes no arguments because every
  // value has already been placed in ImplData.
  public
  interface Intf
    extends com.wellerix.server.web.cmf.AcceptChangesBase.Intf
  {

    
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  
  }
  
  // Holds this template's arguments. Every setter must be called before the implementation is
  // constructed, because the Impl constructor copies each value into a final field only once.
  public
  static class ImplData
    extends com.wellerix.server.web.cmf.AcceptChangesBase.ImplData
  {

    public void setDisplayAcc(AutoConfigCollection p_displayAcc)
    {
      m_displayAcc = p_displayAcc;
    }
    private AutoConfigCollection m_displayAcc;
    public AutoConfigCollection getDisplayAcc()
    {
      return m_displayAcc;
    }
    public void setService(DbService p_service)
    {
      m_service = p_service;
    }
    private DbService m_service;
    public DbService getService()
    {
      return m_service;
    }
    public void setRoleTypeHostIds(List<String> p_roleTypeHostIds)
    {
      m_roleTypeHostIds = p_roleTypeHostIds;
    }
    private List<String> m_roleTypeHostIds;
    public List<String> getRoleTypeHostIds()
    {
      return m_roleTypeHostIds;
    }
    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager)
    {
      m_configWidgetManager = p_configWidgetManager;
    }
    private ConfigWidgetManager m_configWidgetManager;
    public ConfigWidgetManager getConfigWidgetManager()
    {
      return m_configWidgetManager;
    }
    public void setIsUpgrade(boolean p_isUpgrade)
    {
      m_isUpgrade = p_isUpgrade;
    }
    private boolean m_isUpgrade;
    public boolean getIsUpgrade()
    {
      return m_isUpgrade;
    }
  
  }
  // Returns this subclass of ImplData, which the cast in getImplData relies on.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // p_class must declare a public constructor taking exactly (TemplateManager,
  // AddRolesWizardAcceptChanges.ImplData). Otherwise getConstructor throws NoSuchMethodException,
  // which is wrapped below.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor( new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance( new Object [] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      // Checked exceptions such as NoSuchMethodException or InvocationTargetException are wrapped.
      // As a result, anything thrown inside the implementation's constructor arrives as an
      // InvocationTargetException inside a RuntimeException.
      throw new RuntimeException(e);
    }
  }

  // Builds the default implementation directly, without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AddRolesWizardAcceptChangesImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments in final locals and renders nothing until renderTo is called. renderTo
  // then goes through render, so it also flushes the writer.
  public org.jamon.Renderer makeRenderer(final Collection<Validation> validations, final AutoConfigCollection displayAcc, final DbService service, final List<String> roleTypeHostIds, final ConfigWidgetManager configWidgetManager, final boolean isUpgrade)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddRolesWizardAcceptChanges.this.render(jamonWriter, validations, displayAcc, service, roleTypeHostIds, configWidgetManager, isUpgrade);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, Collection<Validation> validations, AutoConfigCollection displayAcc, DbService service, List<String> roleTypeHostIds, ConfigWidgetManager configWidgetManager, boolean isUpgrade)
    throws java.io.IOException
  {
    // Identical to renderNoFlush apart from the final flush.
    renderNoFlush(jamonWriter, validations, displayAcc, service, roleTypeHostIds, configWidgetManager, isUpgrade);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, Collection<Validation> validations, AutoConfigCollection displayAcc, DbService service, List<String> roleTypeHostIds, ConfigWidgetManager configWidgetManager, boolean isUpgrade)
    throws java.io.IOException
{
    {
      // The arguments go into the proxy's single ImplData, so all six setters must run before
      // constructImpl, whose Impl constructor reads them.
      ImplData implData = getImplData();
      implData.setValidations(validations);
      implData.setDisplayAcc(displayAcc);
      implData.setService(service);
      implData.setRoleTypeHostIds(roleTypeHostIds);
      implData.setConfigWidgetManager(configWidgetManager);
      implData.setIsUpgrade(isUpgrade);
      AddRolesWizardAcceptChanges.Intf instance = (AddRolesWizardAcceptChanges.Intf) getTemplateManager().constructImpl(this);
      instance.renderNoFlush(jamonWriter);
      // reset is reached only after a successful render. If renderNoFlush throws, the arguments
      // set above stay on the proxy.
      reset();
    }
  }

  // Lets this template be rendered as a child of another one. The parent supplies only validations
  // when it calls renderChild, and the other five arguments are fixed here.
  public ParentRenderer makeParentRenderer(final AutoConfigCollection displayAcc, final DbService service, final List<String> roleTypeHostIds, final ConfigWidgetManager configWidgetManager, final boolean isUpgrade)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter, Collection<Validation> validations)
        throws java.io.IOException
        {
          AddRolesWizardAcceptChanges.this.renderNoFlush(jamonWriter, validations, displayAcc, service, roleTypeHostIds, configWidgetManager, isUpgrade);
        }
    };
  }
}
