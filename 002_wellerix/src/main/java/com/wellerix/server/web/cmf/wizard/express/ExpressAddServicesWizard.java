/*
 * Collects the inputs for a page that adds services to a cluster and hands them to a separate
 * implementation class, which writes the output. A caller passes the fourteen required values to
 * render, renderNoFlush, makeRenderer or makeParentRenderer. renderNoFlush copies them onto the
 * proxy's ImplData through its setters, asks the template manager for an implementation, lets it
 * write to the writer, then calls reset. The implementation reads the values back through the
 * ImplData getters, so ImplData is the state the two sides share.
 */
package com.wellerix.server.web.cmf.wizard.express;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.wizard.service.ServiceEntry;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

import org.jamon.annotations.Template;

/**
 * The requiredArguments list follows the same order as the value parameters of render,
 * renderNoFlush, makeRenderer and makeParentRenderer. None of the optionalArguments have setters
 * in this class, and renderNoFlush never sets them. The methods entry names the template's
 * methods: renderWizardTitleBar takes a title, and renderKOStep takes an id and a componentName.
 */
@Template(
  signature="C0301F3F599E84783143FCD16BEC7637"
  ,requiredArguments={@org.jamon.annotations.Argument(name = "returnUrl", type = "String"),@org.jamon.annotations.Argument(name = "cluster", type = "DbCluster"),@org.jamon.annotations.Argument(name = "serviceHandlers", type = "Collection<ServiceHandler>"),@org.jamon.annotations.Argument(name = "availableServices", type = "List<ServiceEntry>"),@org.jamon.annotations.Argument(name = "canAddMgmtService", type = "boolean"),@org.jamon.annotations.Argument(name = "canAddNavigator", type = "boolean"),@org.jamon.annotations.Argument(name = "packageServices", type = "Multimap<String,String>"),@org.jamon.annotations.Argument(name = "missingServiceTypes", type = "Multimap<String,String>"),@org.jamon.annotations.Argument(name = "defaultDatanodeTranceiverPort", type = "long"),@org.jamon.annotations.Argument(name = "defaultDatanodeWebPort", type = "long"),@org.jamon.annotations.Argument(name = "isHDFSUsingSSL", type = "boolean"),@org.jamon.annotations.Argument(name = "canEnableKerberos", type = "boolean"),@org.jamon.annotations.Argument(name = "mustEnableKerberos", type = "boolean"),@org.jamon.annotations.Argument(name = "manageKrb", type = "boolean")}
  ,optionalArguments={@org.jamon.annotations.Argument(name = "pageId", type = "String"),@org.jamon.annotations.Argument(name = "pageClass", type = "String"),@org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),@org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),@org.jamon.annotations.Argument(name = "showSideBar", type = "boolean"),@org.jamon.annotations.Argument(name = "showFooter", type = "boolean"),@org.jamon.annotations.Argument(name = "bodyClass", type = "String"),@org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")}
  ,methods = {@org.jamon.annotations.Method(name = "bodyclass"),@org.jamon.annotations.Method(name = "renderWizardFooter"),@org.jamon.annotations.Method(name = "renderTitleBar"),@org.jamon.annotations.Method(name = "pageclass"),@org.jamon.annotations.Method(name = "renderWizardTitleBar", requiredArguments = {@org.jamon.annotations.Argument(name = "title", type = "String")}),@org.jamon.annotations.Method(name = "title"),@org.jamon.annotations.Method(name = "wizardHelpBoilerplate"),@org.jamon.annotations.Method(name = "renderKOStep", requiredArguments = {@org.jamon.annotations.Argument(name = "id", type = "String"),@org.jamon.annotations.Argument(name = "componentName", type = "String")})}
  ,inheritanceDepth=3
)
public class ExpressAddServicesWizard
  extends com.wellerix.server.web.cmf.WizardBase
{
  // Takes a template path, so a subclass can name its own template while reusing this argument
  // handling.
  protected ExpressAddServicesWizard(String p_path)
  {
    super(p_path);
  }
  
  // Variant for callers that already hold a TemplateManager; the other two constructors take none.
  public ExpressAddServicesWizard(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Uses this template's own path, which matches the class's package path, so a no-argument
  // instance resolves to this page.
  public ExpressAddServicesWizard()
  {
    super("/com/wellerix/server/web/cmf/wizard/express/ExpressAddServicesWizard");
  }
  
  // Carries one render's arguments from renderNoFlush to the implementation. Each field is written
  // by a setter just before the implementation is built, and the implementation reads it through
  // the matching getter. Until set, object fields are null and primitive fields are false or 0.
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
    public void setReturnUrl(String p_returnUrl)
    {
      m_returnUrl = p_returnUrl;
    }
    
    /**
     * Stored exactly as given, with no null or format check at this level.
     */
    private String m_returnUrl;
    public String getReturnUrl()
    {
      return m_returnUrl;
    }
    
    public void setCluster(DbCluster p_cluster)
    {
      m_cluster = p_cluster;
    }
    
    private DbCluster m_cluster;
    public DbCluster getCluster()
    {
      return m_cluster;
    }
    
    public void setServiceHandlers(Collection<ServiceHandler> p_serviceHandlers)
    {
      m_serviceHandlers = p_serviceHandlers;
    }
    
    private Collection<ServiceHandler> m_serviceHandlers;
    public Collection<ServiceHandler> getServiceHandlers()
    {
      return m_serviceHandlers;
    }
    
    public void setAvailableServices(List<ServiceEntry> p_availableServices)
    {
      m_availableServices = p_availableServices;
    }
    
    private List<ServiceEntry> m_availableServices;
    public List<ServiceEntry> getAvailableServices()
    {
      return m_availableServices;
    }
    
    public void setCanAddMgmtService(boolean p_canAddMgmtService)
    {
      m_canAddMgmtService = p_canAddMgmtService;
    }
    
    private boolean m_canAddMgmtService;
    public boolean getCanAddMgmtService()
    {
      return m_canAddMgmtService;
    }
    
    public void setCanAddNavigator(boolean p_canAddNavigator)
    {
      m_canAddNavigator = p_canAddNavigator;
    }
    
    private boolean m_canAddNavigator;
    public boolean getCanAddNavigator()
    {
      return m_canAddNavigator;
    }
    
    public void setPackageServices(Multimap<String,String> p_packageServices)
    {
      m_packageServices = p_packageServices;
    }
    
    /**
     * A Guava Multimap, so one String key can map to several String values. The setter keeps the
     * caller's reference, so changes the caller makes to it before rendering are seen by the
     * implementation.
     */
    private Multimap<String,String> m_packageServices;
    public Multimap<String,String> getPackageServices()
    {
      return m_packageServices;
    }
    
    public void setMissingServiceTypes(Multimap<String,String> p_missingServiceTypes)
    {
      m_missingServiceTypes = p_missingServiceTypes;
    }
    
    private Multimap<String,String> m_missingServiceTypes;
    public Multimap<String,String> getMissingServiceTypes()
    {
      return m_missingServiceTypes;
    }
    
    public void setDefaultDatanodeTranceiverPort(long p_defaultDatanodeTranceiverPort)
    {
      m_defaultDatanodeTranceiverPort = p_defaultDatanodeTranceiverPort;
    }
    
    /**
     * Held as a long to match the long parameter, with no range check, so any value, including a
     * negative one, passes through unchanged.
     */
    private long m_defaultDatanodeTranceiverPort;
    public long getDefaultDatanodeTranceiverPort()
    {
      return m_defaultDatanodeTranceiverPort;
    }
    
    public void setDefaultDatanodeWebPort(long p_defaultDatanodeWebPort)
    {
      m_defaultDatanodeWebPort = p_defaultDatanodeWebPort;
    }
    
    private long m_defaultDatanodeWebPort;
    public long getDefaultDatanodeWebPort()
    {
      return m_defaultDatanodeWebPort;
    }
    
    public void setIsHDFSUsingSSL(boolean p_isHDFSUsingSSL)
    {
      m_isHDFSUsingSSL = p_isHDFSUsingSSL;
    }
    
    private boolean m_isHDFSUsingSSL;
    public boolean getIsHDFSUsingSSL()
    {
      return m_isHDFSUsingSSL;
    }
    
    public void setCanEnableKerberos(boolean p_canEnableKerberos)
    {
      m_canEnableKerberos = p_canEnableKerberos;
    }
    
    private boolean m_canEnableKerberos;
    public boolean getCanEnableKerberos()
    {
      return m_canEnableKerberos;
    }
    
    public void setMustEnableKerberos(boolean p_mustEnableKerberos)
    {
      m_mustEnableKerberos = p_mustEnableKerberos;
    }
    
    private boolean m_mustEnableKerberos;
    public boolean getMustEnableKerberos()
    {
      return m_mustEnableKerberos;
    }
    
    public void setManageKrb(boolean p_manageKrb)
    {
      m_manageKrb = p_manageKrb;
    }
    
    private boolean m_manageKrb;
    public boolean getManageKrb()
    {
      return m_manageKrb;
    }
    
  }
  
  // The contract an implementation must meet. Its renderNoFlush takes only the writer because the
  // arguments arrive through ImplData. renderNoFlush below casts the manager's result to this
  // type, so an implementation that does not implement it fails with ClassCastException.
  public interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
    
  }
  
  // Returns this class's ImplData rather than the parent's; the downcast in getImplData depends on
  // it and would throw ClassCastException otherwise.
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
  
  // Builds an implementation by reflection, looking up a public constructor that takes exactly a
  // TemplateManager and this class's ImplData. A class without that constructor fails with
  // NoSuchMethodException, which arrives wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(org.jamon.TemplateManager.class, ImplData.class)
                    .newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions pass through unchanged rather than being wrapped a second time.
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflection failures are wrapped, including InvocationTargetException. An exception
      // thrown inside the implementation's constructor therefore surfaces as the cause of that
      // exception, not as the direct cause of the RuntimeException.
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Default path: constructs ExpressAddServicesWizardImpl directly with the same two arguments,
    // without reflection.
    return new ExpressAddServicesWizardImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments in an AbstractRenderer without rendering anything. Work happens only
  // when renderTo is called, possibly much later, and each call runs the full render, including
  // the flush. The captured collections are read at that time, not at capture time.
  public org.jamon.Renderer makeRenderer(final String returnUrl, final DbCluster cluster, final Collection<ServiceHandler> serviceHandlers, final List<ServiceEntry> availableServices, final boolean canAddMgmtService, final boolean canAddNavigator, final Multimap<String,String> packageServices, final Multimap<String,String> missingServiceTypes, final long defaultDatanodeTranceiverPort, final long defaultDatanodeWebPort, final boolean isHDFSUsingSSL, final boolean canEnableKerberos, final boolean mustEnableKerberos, final boolean manageKrb)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ExpressAddServicesWizard.this.render(jamonWriter, returnUrl, cluster, serviceHandlers, availableServices, canAddMgmtService, canAddNavigator, packageServices, missingServiceTypes, defaultDatanodeTranceiverPort, defaultDatanodeWebPort, isHDFSUsingSSL, canEnableKerberos, mustEnableKerberos, manageKrb);
      }
    };
  }
  
  // Same as renderNoFlush, but flushes the writer once the implementation has finished; prefer
  // renderNoFlush when this output is only part of what the writer will receive.
  public void render(Writer jamonWriter, String returnUrl, DbCluster cluster, Collection<ServiceHandler> serviceHandlers, List<ServiceEntry> availableServices, boolean canAddMgmtService, boolean canAddNavigator, Multimap<String,String> packageServices, Multimap<String,String> missingServiceTypes, long defaultDatanodeTranceiverPort, long defaultDatanodeWebPort, boolean isHDFSUsingSSL, boolean canEnableKerberos, boolean mustEnableKerberos, boolean manageKrb)
    throws IOException
  {
    renderNoFlush(jamonWriter, returnUrl, cluster, serviceHandlers, availableServices, canAddMgmtService, canAddNavigator, packageServices, missingServiceTypes, defaultDatanodeTranceiverPort, defaultDatanodeWebPort, isHDFSUsingSSL, canEnableKerberos, mustEnableKerberos, manageKrb);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, String returnUrl, DbCluster cluster, Collection<ServiceHandler> serviceHandlers, List<ServiceEntry> availableServices, boolean canAddMgmtService, boolean canAddNavigator, Multimap<String,String> packageServices, Multimap<String,String> missingServiceTypes, long defaultDatanodeTranceiverPort, long defaultDatanodeWebPort, boolean isHDFSUsingSSL, boolean canEnableKerberos, boolean mustEnableKerberos, boolean manageKrb)
    throws IOException
  {
    // All fourteen setters must run before constructImpl, because the implementation is built
    // around this ImplData and reads its values from it.
    ImplData implData = getImplData();
    implData.setReturnUrl(returnUrl);
    implData.setCluster(cluster);
    implData.setServiceHandlers(serviceHandlers);
    implData.setAvailableServices(availableServices);
    implData.setCanAddMgmtService(canAddMgmtService);
    implData.setCanAddNavigator(canAddNavigator);
    implData.setPackageServices(packageServices);
    implData.setMissingServiceTypes(missingServiceTypes);
    implData.setDefaultDatanodeTranceiverPort(defaultDatanodeTranceiverPort);
    implData.setDefaultDatanodeWebPort(defaultDatanodeWebPort);
    implData.setIsHDFSUsingSSL(isHDFSUsingSSL);
    implData.setCanEnableKerberos(canEnableKerberos);
    implData.setMustEnableKerberos(mustEnableKerberos);
    implData.setManageKrb(manageKrb);
    // The manager is given the proxy itself and picks the implementation; the cast to Intf is what
    // allows the writer-only renderNoFlush call.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after the implementation returns normally. If instance.renderNoFlush throws
    // IOException, this line is skipped and the values set above stay on ImplData.
    reset();
  }
  
  // Returns a WizardBase.ParentRenderer whose renderChild writes this page. It calls renderNoFlush
  // rather than render, so writing this page's content does not flush the writer partway through
  // the output around it.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final String returnUrl, final DbCluster cluster, final Collection<ServiceHandler> serviceHandlers, final List<ServiceEntry> availableServices, final boolean canAddMgmtService, final boolean canAddNavigator, final Multimap<String,String> packageServices, final Multimap<String,String> missingServiceTypes, final long defaultDatanodeTranceiverPort, final long defaultDatanodeWebPort, final boolean isHDFSUsingSSL, final boolean canEnableKerberos, final boolean mustEnableKerberos, final boolean manageKrb)
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        ExpressAddServicesWizard.this.renderNoFlush(jamonWriter, returnUrl, cluster, serviceHandlers, availableServices, canAddMgmtService, canAddNavigator, packageServices, missingServiceTypes, defaultDatanodeTranceiverPort, defaultDatanodeWebPort, isHDFSUsingSSL, canEnableKerberos, mustEnableKerberos, manageKrb);
      }
    };
  }
}
