/*
 * Holds a Jamon template proxy for a modal dialog that collects the settings for sending
 * diagnostic data: clusters, services, role types, hosts, time range, size and comments. A caller
 * passes the fifteen required values to render, renderNoFlush, makeRenderer or makeParentRenderer.
 * Every path ends in renderNoFlush, which copies the values into this proxy's single ImplData,
 * asks the TemplateManager for an implementation object and has it write to the Writer. The
 * implementation reads its inputs only from that ImplData, so all setters must run before
 * constructImpl, and reset() runs afterwards.
 */
package com.wellerix.server.web.cmf.datacollection;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.common.TimeRange;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

/**
 * Declares the template's arguments to Jamon; the required list has the same names and order as
 * the parameters of the render methods below. The optional arguments and the named methods
 * (cancelButton, footer, dismissButton, and so on) are not parameters of any method in this class.
 */
@org.jamon.annotations.Template(
  signature = "2E330100C229C9270FBF0C8D7D68E127",
  inheritanceDepth = 1,
    requiredArguments = {
        @org.jamon.annotations.Argument(name = "shr", type = "ServiceHandlerRegistry"),
        @org.jamon.annotations.Argument(name = "systemIdentifier", type = "String"),
        @org.jamon.annotations.Argument(name = "phoneHome", type = "boolean"),
        @org.jamon.annotations.Argument(name = "dataSelectionMethod", type = "String"),
        @org.jamon.annotations.Argument(name = "timeRange", type = "TimeRange"),
        @org.jamon.annotations.Argument(name = "defaultSizeMB", type = "int"),
        @org.jamon.annotations.Argument(name = "allowAllClusters", type = "boolean"),
        @org.jamon.annotations.Argument(name = "allowAllServices", type = "boolean"),
        @org.jamon.annotations.Argument(name = "clusters", type = "Collection<DbCluster>"),
        @org.jamon.annotations.Argument(name = "services", type = "Collection<DbService>"),
        @org.jamon.annotations.Argument(name = "roleTypes", type = "Collection<RoleTypeInfo>"),
        @org.jamon.annotations.Argument(name = "hosts", type = "Collection<DbHost>"),
        @org.jamon.annotations.Argument(name = "comments", type = "String"),
        @org.jamon.annotations.Argument(name = "showComments", type = "boolean"),
        @org.jamon.annotations.Argument(name = "showFilteringOptions", type = "boolean") },
  optionalArguments = {
        @org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean"),
        @org.jamon.annotations.Argument(name = "backdrop", type = "String"),
        @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
        @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
        @org.jamon.annotations.Argument(name = "templateId", type = "String"),
        @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
        @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean"),
        @org.jamon.annotations.Argument(name = "dialogClass", type = "String"),
        @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
        @org.jamon.annotations.Argument(name = "id", type = "String"),
        @org.jamon.annotations.Argument(name = "showModalObservable", type = "String"),
        @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
        @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean") },
  methods = {
        @org.jamon.annotations.Method(name = "cancelButton"),
        @org.jamon.annotations.Method(name = "footer"),
        @org.jamon.annotations.Method(name = "dismissButton", requiredArguments = {
            @org.jamon.annotations.Argument(name = "label", type = "String"),
            @org.jamon.annotations.Argument(name = "clazz", type = "String") }),
        @org.jamon.annotations.Method(name = "closeButton", optionalArguments = {
            @org.jamon.annotations.Argument(name = "clazz", type = "String") }),
        @org.jamon.annotations.Method(name = "subtitle"),
        @org.jamon.annotations.Method(name = "end"),
        @org.jamon.annotations.Method(name = "title") })
public class SendDiagnosticData
  extends com.wellerix.server.web.common.ModalDialogBase
{
  // Keeps the given manager, which getTemplateManager() later returns when renderNoFlush needs an
  // implementation built.
  public SendDiagnosticData(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass point the proxy at a different template path.
  protected SendDiagnosticData(String p_path)
  {
    super(p_path);
  }
  
  // Names this dialog's template by its path under the source root; the manager resolves the
  // implementation from this path.
  public SendDiagnosticData()
  {
    super("/com/wellerix/server/web/cmf/datacollection/SendDiagnosticData");
  }
  
  // Per-render argument holder: one private field with a getter and setter for each required
  // argument. Setters keep the reference they are given, so collections passed in are read later
  // by the implementation as they stand at render time.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
{
    
    public void setShr(ServiceHandlerRegistry p_shr)
    {
      m_shr = p_shr;
    }
    private ServiceHandlerRegistry m_shr;
    public ServiceHandlerRegistry getShr()
    {
      return m_shr;
    }
    
    public void setSystemIdentifier(String p_systemIdentifier)
    {
      m_systemIdentifier = p_systemIdentifier;
    }
    private String m_systemIdentifier;
    public String getSystemIdentifier()
    {
      return m_systemIdentifier;
    }
    
    public void setPhoneHome(boolean p_phoneHome)
    {
      m_phoneHome = p_phoneHome;
    }
    private boolean m_phoneHome;
    public boolean getPhoneHome()
    {
      return m_phoneHome;
    }
    
    public void setDataSelectionMethod(String p_dataSelectionMethod)
    {
      m_dataSelectionMethod = p_dataSelectionMethod;
    }
    private String m_dataSelectionMethod;
    public String getDataSelectionMethod()
    {
      return m_dataSelectionMethod;
    }
    
    public void setTimeRange(TimeRange p_timeRange)
    {
      m_timeRange = p_timeRange;
    }
    private TimeRange m_timeRange;
    public TimeRange getTimeRange()
    {
      return m_timeRange;
    }
    
    /**
     * Plain int, so an unset value reads as 0 rather than null.
     */
    public void setDefaultSizeMB(int p_defaultSizeMB)
    {
      m_defaultSizeMB = p_defaultSizeMB;
    }
    private int m_defaultSizeMB;
    public int getDefaultSizeMB()
    {
      return m_defaultSizeMB;
    }
    
    public void setAllowAllClusters(boolean p_allowAllClusters)
    {
      m_allowAllClusters = p_allowAllClusters;
    }
    private boolean m_allowAllClusters;
    public boolean getAllowAllClusters()
    {
      return m_allowAllClusters;
    }
    
    public void setAllowAllServices(boolean p_allowAllServices)
    {
      m_allowAllServices = p_allowAllServices;
    }
    private boolean m_allowAllServices;
    public boolean getAllowAllServices()
    {
      return m_allowAllServices;
    }
    
    public void setClusters(Collection<DbCluster> p_clusters)
    {
      m_clusters = p_clusters;
    }
    private Collection<DbCluster> m_clusters;
    public Collection<DbCluster> getClusters()
    {
      return m_clusters;
    }
    
    public void setServices(Collection<DbService> p_services)
    {
      m_services = p_services;
    }
    private Collection<DbService> m_services;
    public Collection<DbService> getServices()
    {
      return m_services;
    }
    
    /**
     * The element type is the nested RoleTypeInfo of SupportController in the same package.
     */
    public void setRoleTypes(Collection<SupportController.RoleTypeInfo> p_roleTypes)
    {
      m_roleTypes = p_roleTypes;
    }
    private Collection<SupportController.RoleTypeInfo> m_roleTypes;
    public Collection<SupportController.RoleTypeInfo> getRoleTypes()
    {
      return m_roleTypes;
    }
    
    public void setHosts(Collection<DbHost> p_hosts)
    {
      m_hosts = p_hosts;
    }
    private Collection<DbHost> m_hosts;
    public Collection<DbHost> getHosts()
    {
      return m_hosts;
    }
    
    public void setComments(String p_comments)
    {
      m_comments = p_comments;
    }
    private String m_comments;
    public String getComments()
    {
      return m_comments;
    }
    
    public void setShowComments(boolean p_showComments)
    {
      m_showComments = p_showComments;
    }
    private boolean m_showComments;
    public boolean getShowComments()
    {
      return m_showComments;
    }
    
    public void setShowFilteringOptions(boolean p_showFilteringOptions)
    {
      m_showFilteringOptions = p_showFilteringOptions;
    }
    private boolean m_showFilteringOptions;
    public boolean getShowFilteringOptions()
    {
      return m_showFilteringOptions;
    }
    
  }
  // Contract the constructed implementation must meet; its renderNoFlush takes only the Writer
  // because every other input is already in ImplData.
  public static interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf

  {
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;
 
  }
  // Supplies this class's ImplData subclass so that the cast in getImplData() always succeeds.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  // Narrows the base type so callers can reach the dialog-specific setters without casting.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Builds an implementation of the given class reflectively through its (TemplateManager,
  // ImplData) constructor, passing this proxy's manager and ImplData. Unchecked exceptions are
  // rethrown as they are, and checked reflection failures are wrapped in RuntimeException. An
  // exception thrown inside the constructor arrives wrapped, because reflection reports it as an
  // InvocationTargetException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl) p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
    } catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  // Direct path that skips reflection and gives the implementation the same manager and ImplData
  // pair.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new SendDiagnosticDataImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments and renders nothing until renderTo is called; renderTo goes through
  // render, so that output is flushed.
  public org.jamon.Renderer makeRenderer(final ServiceHandlerRegistry shr, final String systemIdentifier, final boolean phoneHome, final String dataSelectionMethod, final TimeRange timeRange, final int defaultSizeMB, final boolean allowAllClusters, final boolean allowAllServices, final Collection<DbCluster> clusters, final Collection<DbService> services, final Collection<SupportController.RoleTypeInfo> roleTypes, final Collection<DbHost> hosts, final String comments, final boolean showComments, final boolean showFilteringOptions)
  {
    return new org.jamon.AbstractRenderer() {
      
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        SendDiagnosticData.this.render(jamonWriter, shr, systemIdentifier, phoneHome, dataSelectionMethod, timeRange, defaultSizeMB, allowAllClusters, allowAllServices, clusters, services, roleTypes, hosts, comments, showComments, showFilteringOptions);
      }
      
    };
  }
  
  // Same as renderNoFlush, then flushes the writer once everything is written.
  public void render(final Writer jamonWriter, final ServiceHandlerRegistry shr, final String systemIdentifier, final boolean phoneHome, final String dataSelectionMethod, final TimeRange timeRange, final int defaultSizeMB, final boolean allowAllClusters, final boolean allowAllServices, final Collection<DbCluster> clusters, final Collection<DbService> services, final Collection<SupportController.RoleTypeInfo> roleTypes, final Collection<DbHost> hosts, final String comments, final boolean showComments, final boolean showFilteringOptions)
    throws IOException
  {
    renderNoFlush(jamonWriter, shr, systemIdentifier, phoneHome, dataSelectionMethod, timeRange, defaultSizeMB, allowAllClusters, allowAllServices, clusters, services, roleTypes, hosts, comments, showComments, showFilteringOptions);
    jamonWriter.flush();
  }
  
  // Fills ImplData, renders and resets in that order. The writer is left unflushed so that an
  // enclosing template can keep writing to it.
  public void renderNoFlush(final Writer jamonWriter, final ServiceHandlerRegistry shr, final String systemIdentifier, final boolean phoneHome, final String dataSelectionMethod, final TimeRange timeRange, final int defaultSizeMB, final boolean allowAllClusters, final boolean allowAllServices, final Collection<DbCluster> clusters, final Collection<DbService> services, final Collection<SupportController.RoleTypeInfo> roleTypes, final Collection<DbHost> hosts, final String comments, final boolean showComments, final boolean showFilteringOptions)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setShr(shr);
    implData.setSystemIdentifier(systemIdentifier);
    implData.setPhoneHome(phoneHome);
    implData.setDataSelectionMethod(dataSelectionMethod);
    implData.setTimeRange(timeRange);
    implData.setDefaultSizeMB(defaultSizeMB);
    implData.setAllowAllClusters(allowAllClusters);
    implData.setAllowAllServices(allowAllServices);
    implData.setClusters(clusters);
    implData.setServices(services);
    implData.setRoleTypes(roleTypes);
    implData.setHosts(hosts);
    implData.setComments(comments);
    implData.setShowComments(showComments);
    implData.setShowFilteringOptions(showFilteringOptions);
    // The manager picks the implementation class for this proxy; the cast fails unless that class
    // implements SendDiagnosticData.Intf.
    SendDiagnosticData.Intf instance = (SendDiagnosticData.Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only when the implementation returns normally; an IOException or runtime exception from
    // rendering propagates before this call.
    reset();
  }
  
  // For use as a child inside another template: renderChild calls renderNoFlush, so the enclosing
  // render decides when to flush.
  public ParentRenderer makeParentRenderer(final ServiceHandlerRegistry shr, final String systemIdentifier, final boolean phoneHome, final String dataSelectionMethod, final TimeRange timeRange, final int defaultSizeMB, final boolean allowAllClusters, final boolean allowAllServices, final Collection<DbCluster> clusters, final Collection<DbService> services, final Collection<SupportController.RoleTypeInfo> roleTypes, final Collection<DbHost> hosts, final String comments, final boolean showComments, final boolean showFilteringOptions)
  {
    return new ParentRenderer()
    {
      
      @Override
      protected void renderChild(final Writer jamonWriter) throws IOException
      {
        SendDiagnosticData.this.renderNoFlush(jamonWriter, shr, systemIdentifier, phoneHome, dataSelectionMethod, timeRange, defaultSizeMB, allowAllClusters, allowAllServices, clusters, services, roleTypes, hosts, comments, showComments, showFilteringOptions);
      }
    };
  }
  
}
