/*
 * Template proxy for a modal popup dialog, built on ModalDialogBase, that takes a service, its
 * handler, role health data and user settings, plus three optional filters. Callers may first
 * chain the fluent setters for filterRoleType, roleCount and filterDisplayStatus, whose names
 * match the query parameters on the table's popup link. They then call render or renderNoFlush,
 * which stores the four required values in ImplData, asks the TemplateManager for an
 * implementation and renders it. Afterwards reset clears that data. ImplData keeps every argument,
 * and a flag for each optional filter records whether a setter was called.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.RoleHealthAndState;
import com.wellerix.server.web.common.ModalDialogBase;

import java.util.Map;

/**
 * Declares the template's signature, its four required and nine optional arguments, and six
 * methods (footer, title, end and three button methods).
 */
@org.jamon.annotations.Template(
  signature="1CEB2A8D4078B5BC89D7600C2F950688",
  inheritanceDepth=1,
  requiredArguments={
  @org.jamon.annotations.Argument(
    name="service",
    type="DbService"),
  @org.jamon.annotations.Argument(
    name="serviceHandler",
    type="ServiceHandler"),
  @org.jamon.annotations.Argument(
    name="roleHealthAndState",
    type="RoleHealthAndState"),
  @org.jamon.annotations.Argument(
    name="userSettings",
    type="Map<String,String>"),
  },
  optionalArguments={
  @org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"),
  @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"),
  @org.jamon.annotations.Argument(name="id", type="String"),
  @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"),
  @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"),
  @org.jamon.annotations.Argument(name="dialogClass", type="String"),
  @org.jamon.annotations.Argument(name="filterRoleType", type="String"),
  @org.jamon.annotations.Argument(name="roleCount", type="Integer"),
  @org.jamon.annotations.Argument(name="filterDisplayStatus", type="String"),
  },
  methods={
  @org.jamon.annotations.Method(name="footer"),
  @org.jamon.annotations.Method(name="title"),
  @org.jamon.annotations.Method(name="cancelButton"),
  @org.jamon.annotations.Method(
    name="closeButton",
    optionalArguments={@org.jamon.annotations.Argument(name="clazz", type="String")}),
  @org.jamon.annotations.Method(name="end"),
  @org.jamon.annotations.Method(
    name="dismissButton",
    requiredArguments={@org.jamon.annotations.Argument(name="label", type="String"),
    @org.jamon.annotations.Argument(name="clazz", type="String")}),
  }
)
public class ServiceStatusHealthTablePopup
  extends ModalDialogBase
{
    protected String filterRoleType;
    protected Integer roleCount;
    protected String filterDisplayStatus;
  
  
  public ServiceStatusHealthTablePopup(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  protected ServiceStatusHealthTablePopup(String path)
  {
    super(path);
  }
  
  // The no-argument form uses this template's own resource path.
  public ServiceStatusHealthTablePopup() {
    this("/com/wellerix/server/web/cmf/include/ServiceStatusHealthTablePopup");
  }
  
  // Carries argument values from the proxy's setters to the implementation, which reads them when
  // it is constructed.
  public static class ImplData extends ModalDialogBase.ImplData {
    
    /**
     * The required arguments have no flag because renderNoFlush sets all four before each render.
     */
    private DbService m_service;
    public void setService(DbService p_service)
    {
      m_service = p_service;
    }
    public DbService getService()
    {
      return m_service;
    }
    
    private ServiceHandler m_serviceHandler;
    public void setServiceHandler(ServiceHandler p_serviceHandler)
    {
      m_serviceHandler = p_serviceHandler;
    }
    public ServiceHandler getServiceHandler()
    {
      return m_serviceHandler;
    }
    
    private RoleHealthAndState m_roleHealthAndState;
    public void setRoleHealthAndState(RoleHealthAndState p_roleHealthAndState)
    {
      m_roleHealthAndState = p_roleHealthAndState;
    }
    public RoleHealthAndState getRoleHealthAndState()
    {
      return m_roleHealthAndState;
    }
    
    private Map<String,String> m_userSettings;
    public void setUserSettings(Map<String,String> p_userSettings)
    {
      m_userSettings = p_userSettings;
    }
    public Map<String,String> getUserSettings()
    {
      return m_userSettings;
    }
    
    private String m_filterRoleType;
    /**
     * Becomes true on any setFilterRoleType call, even one with null. This tells an explicit null
     * apart from never set.
     */
    private boolean m_filterRoleType__IsNotDefault;
    public void setFilterRoleType(String p_filterRoleType)
    {
      m_filterRoleType = p_filterRoleType;
      m_filterRoleType__IsNotDefault = true;
    }
    public String getFilterRoleType()
    {
      return m_filterRoleType;
    }
    public boolean getFilterRoleType__IsNotDefault()
    {
      return m_filterRoleType__IsNotDefault;
    }
    
    private Integer m_roleCount;
    /**
     * Same pattern as the filter flags: true once setRoleCount is called, whatever the value.
     */
    private boolean m_roleCount__IsNotDefault;
    public void setRoleCount(Integer p_roleCount)
    {
      m_roleCount = p_roleCount;
      m_roleCount__IsNotDefault = true;
    }
    public Integer getRoleCount()
    {
      return m_roleCount;
    }
    public boolean getRoleCount__IsNotDefault()
    {
      return m_roleCount__IsNotDefault;
    }
    
    private String m_filterDisplayStatus;
    private boolean m_filterDisplayStatus__IsNotDefault;
    public void setFilterDisplayStatus(String p_filterDisplayStatus)
    {
      m_filterDisplayStatus = p_filterDisplayStatus;
      m_filterDisplayStatus__IsNotDefault = true;
    }
    public String getFilterDisplayStatus()
    {
      return m_filterDisplayStatus;
    }
    public boolean getFilterDisplayStatus__IsNotDefault()
    {
      return m_filterDisplayStatus__IsNotDefault;
    }
    
  }
  public interface Intf
    extends ModalDialogBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Creates this subclass of ImplData, which the cast in getImplData relies on.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ServiceStatusHealthTablePopup.ImplData();
  }
  
  @Override
  public ServiceStatusHealthTablePopup.ImplData getImplData()
  {
    return (ServiceStatusHealthTablePopup.ImplData) super.getImplData();
  }
  
  // Returns this so the filter setters can be chained before render. The value is kept only until
  // the next reset.
  public final ServiceStatusHealthTablePopup setFilterRoleType(String p_filterRoleType)
  {
    (getImplData()).setFilterRoleType(p_filterRoleType);
    return this;
  }
  
  public final ServiceStatusHealthTablePopup setRoleCount(Integer p_roleCount)
  {
    (getImplData()).setRoleCount(p_roleCount);
    return this;
  }
  
  public final ServiceStatusHealthTablePopup setFilterDisplayStatus(String p_filterDisplayStatus)
  {
    (getImplData()).setFilterDisplayStatus(p_filterDisplayStatus);
    return this;
  }
  
  // Looks up a public constructor taking exactly (TemplateManager, this class's ImplData) and
  // calls it. Unchecked exceptions pass through as they are; checked reflection failures, such as
  // a missing constructor or one that throws, are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // The default implementation receives the same manager and ImplData this proxy holds.
    return new ServiceStatusHealthTablePopupImpl(getTemplateManager(), getImplData());
  }
  // Captures the four required arguments and defers rendering until renderTo is called. That call
  // goes through render, so it also flushes.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final RoleHealthAndState roleHealthAndState, final Map<String,String> userSettings)
  {
    return new org.jamon.AbstractRenderer() {
      @Override public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceStatusHealthTablePopup.this.render(jamonWriter,service,serviceHandler,roleHealthAndState,userSettings);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final RoleHealthAndState roleHealthAndState, final Map<String,String> userSettings)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,service,serviceHandler,roleHealthAndState,userSettings);
    // Flushes only after all output is written; renderNoFlush leaves flushing to the caller.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final RoleHealthAndState roleHealthAndState, final Map<String,String> userSettings)
    throws java.io.IOException
  {
    // The required values must be stored before constructImpl, because the implementation copies
    // its inputs from ImplData when it is built.
    ServiceStatusHealthTablePopup.ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setRoleHealthAndState(roleHealthAndState);
    implData.setUserSettings(userSettings);
    ServiceStatusHealthTablePopup.Intf instance = (ServiceStatusHealthTablePopup.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Replaces the ImplData once output is done, so any filters chained before this call apply to
    // this render only.
    reset();
  }
  // Lets the parent dialog template embed this one: renderChild writes this template's output in
  // place, without flushing.
  public ModalDialogBase.ParentRenderer makeParentRenderer(final DbService service, final ServiceHandler serviceHandler, final RoleHealthAndState roleHealthAndState, final Map<String,String> userSettings)
  {
    return new ModalDialogBase.ParentRenderer() {
      @Override protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceStatusHealthTablePopup.this.renderNoFlush(jamonWriter,service,serviceHandler,roleHealthAndState,userSettings);
      }
    };
  }
}
