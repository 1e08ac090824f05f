/*
 * Jamon template proxy for a service page that shows the configuration of one role config group.
 * Callers pass the service, its handler, the group, a metadata JSON URL and user settings.
 * renderNoFlush stores these in ImplData, has the template manager build the implementation,
 * renders it and calls reset. setRequiredAuthorities must be called before rendering, because the
 * implementation reads the value from ImplData when it is constructed. makeParentRenderer lets a
 * ServiceBase parent supply the service and handler, while this proxy supplies the group-specific
 * values.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Declares five required arguments, optional page settings, and the overridable sections
 * bodyclass, renderTitleBar, pageclass and title.
 */
@Template(
  signature = "23D158EF7F7734824C7FD54B40758591",
  inheritanceDepth = 4,
  requiredArguments = {
    @Argument(name = "service", type = "DbService"),
    @Argument(name = "serviceHandler", type = "ServiceHandler"),
    @Argument(name = "group", type = "DbRoleConfigGroup"),
    @Argument(name = "metadataJsonUrl", type = "String"),
    @Argument(name = "userSettings", type = "Map<String,String>")
  },
  optionalArguments = {
    @Argument(name = "pageId", type = "String"),
    @Argument(name = "selectedPathType", type = "CmfPath.Type"),
    @Argument(name = "timeControlModel", type = "TimeControlModel"),
    @Argument(name = "pageClass", type = "String"),
    @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "allowNoLicense", type = "boolean"),
    @Argument(name = "minUpdateIntervalInMS", type = "int"),
    @Argument(name = "bodyClass", type = "String"),
    @Argument(name = "selectedAppTab", type = "String"),
    @Argument(name = "requiredAuthorities", type = "Set<String>")
  },
  methods = {
    @Method(name = "bodyclass"),
    @Method(name = "renderTitleBar"),
    @Method(name = "pageclass"),
    @Method(name = "title")
  })
public class RoleConfigGroupConfig2
  extends ServiceBase
{
  protected java.util.Set<String> requiredAuthorities;
  
  public RoleConfigGroupConfig2(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RoleConfigGroupConfig2(String p_path)
  {
    super(p_path);
  }
  
  public RoleConfigGroupConfig2()
  {
    super("/com/cloudera/server/web/cmf/RoleConfigGroupConfig2");
  }
  
  // Supplies the subclass ImplData, so the cast in getImplData succeeds and the group-specific
  // fields exist.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  // Stores the set and marks it as given, so the implementation's null default is not applied. It
  // returns this so the call can be chained before render.
  public final RoleConfigGroupConfig2 setRequiredAuthorities(final java.util.Set<String> p_requiredAuthorities)
  {
    getImplData().setRequiredAuthorities(p_requiredAuthorities);
    return this;
  }
  
  // Builds an implementation of the given class through its (TemplateManager, ImplData)
  // constructor. Unchecked reflection exceptions pass through. Checked ones, including a wrapped
  // constructor failure, become RuntimeException.
  @SuppressWarnings("unchecked")
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return (org.jamon.AbstractTemplateImpl)
        p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
               .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  // Builds the default implementation, RoleConfigGroupConfig2Impl, directly without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new RoleConfigGroupConfig2Impl(getTemplateManager(), getImplData());
  }
  
  // Captures all five arguments for deferred rendering; renderTo goes through render, so the
  // writer is flushed afterwards.
  public org.jamon.Renderer makeRenderer(
    final DbService service
    , final ServiceHandler serviceHandler
    , final DbRoleConfigGroup group
    , final String metadataJsonUrl
    , final java.util.Map<String, String> userSettings
  ) {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleConfigGroupConfig2.this.render(jamonWriter,service,serviceHandler,group,metadataJsonUrl,userSettings);
      }
    };
  }
  public void render(
    java.io.Writer jamonWriter
    , final DbService service
    , final ServiceHandler serviceHandler
    , final DbRoleConfigGroup group
    , final String metadataJsonUrl
    , final java.util.Map<String, String> userSettings
  )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,service,serviceHandler,group,metadataJsonUrl,userSettings);
    jamonWriter.flush();
  }
  public void renderNoFlush(
    java.io.Writer jamonWriter
    , final DbService service
    , final ServiceHandler serviceHandler
    , final DbRoleConfigGroup group
    , final String metadataJsonUrl
    , final java.util.Map<String, String> userSettings
  )
    throws java.io.IOException
  {
    // Every argument must be on ImplData before constructImpl, because the implementation copies
    // them into final fields in its constructor.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setGroup(group);
    implData.setMetadataJsonUrl(metadataJsonUrl);
    implData.setUserSettings(userSettings);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after a render that returned normally.
    reset();
  }
  
  // service and serviceHandler are not captured here: the parent passes them to renderChild.
  // group, metadataJsonUrl and userSettings come from this call.
  public ServiceBase.ParentRenderer makeParentRenderer(
    final DbRoleConfigGroup group
    , final String metadataJsonUrl
    , final java.util.Map<String, String> userSettings
  ) {
    return new ParentRenderer() {
      @Override
      protected void renderChild(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
        throws java.io.IOException
      {
        RoleConfigGroupConfig2.this.renderNoFlush(jamonWriter,service,serviceHandler,group,metadataJsonUrl,userSettings);
      }
    };
  }
  // The contract the constructed implementation must meet; renderNoFlush casts the template
  // manager's result to it.
  public interface Intf
    extends ServiceBase.Intf
  {
    
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Holds the group-specific arguments by reference; the service and serviceHandler setters used
  // in renderNoFlush come from ServiceBase.ImplData.
  public static class ImplData
    extends ServiceBase.ImplData
  {
    
    private DbRoleConfigGroup m_group;
    public void setGroup(DbRoleConfigGroup p_group)
    {
      m_group = p_group;
    }
    public DbRoleConfigGroup getGroup()
    {
      return m_group;
    }
    
    private String m_metadataJsonUrl;
    public void setMetadataJsonUrl(String p_metadataJsonUrl)
    {
      m_metadataJsonUrl = p_metadataJsonUrl;
    }
    public String getMetadataJsonUrl()
    {
      return m_metadataJsonUrl;
    }
    
    private java.util.Map<String, String> m_userSettings;
    public void setUserSettings(java.util.Map<String, String> p_userSettings)
    {
      m_userSettings = p_userSettings;
    }
    public java.util.Map<String, String> getUserSettings()
    {
      return m_userSettings;
    }
    
    private java.util.Set<String> m_requiredAuthorities;
    /**
     * Separates an explicit set from no call at all. setRequiredAuthorities(null) still sets this
     * flag to true, so the default logic leaves the value alone.
     */
    private boolean m_requiredAuthorities__IsNotDefault;
    public void setRequiredAuthorities(java.util.Set<String> p_requiredAuthorities)
    {
      m_requiredAuthorities = p_requiredAuthorities;
      m_requiredAuthorities__IsNotDefault = true;
    }
    public java.util.Set<String> getRequiredAuthorities()
    {
      return m_requiredAuthorities;
    }
    public boolean getRequiredAuthorities__IsNotDefault()
    {
      return m_requiredAuthorities__IsNotDefault;
    }
    
  }
}
