/*
 * Proxy for a Jamon template that renders a table of a cluster's services. It takes seven required
 * arguments and one optional message. render, renderNoFlush and makeRenderer accept only the
 * required ones; the message must be set beforehand through setMessage. renderNoFlush stores
 * everything in ImplData, has the template manager construct an implementation from that data,
 * renders, and then calls reset(). render adds a flush of the writer.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.ClusterHealthAndState;
import com.wellerix.server.web.cmf.ControllerUtils;
import com.wellerix.server.web.cmf.ServiceHealthAndState;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
  signature="CA337E0A43C3EAF3D5AEBCC73D87BA2B",
  requiredArguments={ @Argument(name="serviceHelpersForCluster", type="Collection<ServiceTableHelper>"), @Argument(name="cluster", type="DbCluster"), @Argument(name="clusterHealthAndState", type="ClusterHealthAndState"), @Argument(name="hasServices", type="boolean"), @Argument(name="shr", type="ServiceHandlerRegistry"), @Argument(name="serviceHealthAndState", type="ServiceHealthAndState"), @Argument(name="currentMode", type="boolean") },
  optionalArguments={ @Argument(name="message", type="String") }
)
public class ServicesTable
  extends org.jamon.AbstractTemplateProxy
{
   public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final Writer jamonWriter)
      throws IOException;
  }

  // Argument holder shared with the implementation. Required arguments are plain fields. The
  // optional message also records whether it was set, so the implementation can apply its default
  // only when the caller gave none.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setServiceHelpersForCluster(Collection<ControllerUtils.ServiceTableHelper> value) {  m_serviceHelpersForCluster = value;  }
    private   Collection<ControllerUtils.ServiceTableHelper> m_serviceHelpersForCluster;
    public Collection<ControllerUtils.ServiceTableHelper> getServiceHelpersForCluster() { return m_serviceHelpersForCluster; }
    public void setCluster(DbCluster value) {  m_cluster = value;  }
    private   DbCluster m_cluster;
    public DbCluster getCluster() { return m_cluster; }
    public void setClusterHealthAndState(ClusterHealthAndState value) {  m_clusterHealthAndState = value;  }
    private   ClusterHealthAndState m_clusterHealthAndState;
    public ClusterHealthAndState getClusterHealthAndState() { return m_clusterHealthAndState; }
    /**
     * hasServices and currentMode are primitives, so a flag that is never set reads as false.
     */
    public void setHasServices(boolean value) {  m_hasServices = value;  }
    private   boolean m_hasServices;
    public boolean getHasServices() { return m_hasServices; }
    public void setShr(ServiceHandlerRegistry value) {  m_shr = value;  }
    private   ServiceHandlerRegistry m_shr;
    public ServiceHandlerRegistry getShr() { return m_shr; }
    public void setServiceHealthAndState(ServiceHealthAndState value) {  m_serviceHealthAndState = value;  }
    private   ServiceHealthAndState m_serviceHealthAndState;
    public ServiceHealthAndState getServiceHealthAndState() { return m_serviceHealthAndState; }
    public void setCurrentMode(boolean value) {  m_currentMode = value;  }
    private   boolean m_currentMode;
    public boolean getCurrentMode() { return m_currentMode; }
    /**
     * Setting the message, even to null, marks it as not default.
     */
    public void setMessage(String value) { m_message = value;  m_message__IsNotDefault = true; }
    private   String m_message;
    public String getMessage() { return m_message; }
    public boolean getMessage__IsNotDefault() { return m_message__IsNotDefault; }
    private boolean m_message__IsNotDefault;
  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData)(super.getImplData());
  }

  public ServicesTable(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ServicesTable(String p_path)
  {
    super(p_path);
  }

  // The no-argument constructor binds the proxy to the template's fixed path.
  public ServicesTable()
  {
    super("/com/wellerix/server/web/cmf/include/ServicesTable");
  }

  protected String message;
  
  // Returns the proxy so the call can be chained into a render call. Because renderNoFlush ends
  // with reset(), set the message again before each render.
  public final ServicesTable setMessage(String p_message)
  {
    getImplData().setMessage(p_message);
    return this;
  }
  

  // Builds an implementation through its (TemplateManager, ImplData) constructor. Runtime
  // exceptions are rethrown as they are. Checked reflection failures become RuntimeException,
  // including InvocationTargetException, which wraps an error thrown by the constructor itself.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { TemplateManager.class , ImplData.class}).newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  // Constructs the default implementation directly, without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ServicesTableImpl(getTemplateManager(), getImplData());
  }
  
  // Holds the required arguments until renderTo is called; that call goes through render and
  // therefore flushes.
  public org.jamon.Renderer makeRenderer(final Collection<ControllerUtils.ServiceTableHelper> serviceHelpersForCluster, final DbCluster cluster, final ClusterHealthAndState clusterHealthAndState, final boolean hasServices, final ServiceHandlerRegistry shr, final ServiceHealthAndState serviceHealthAndState, final boolean currentMode)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServicesTable.this.render(jamonWriter, serviceHelpersForCluster, cluster, clusterHealthAndState, hasServices, shr, serviceHealthAndState, currentMode);
      }
    };
  }
  
  public void render(final Writer jamonWriter, final Collection<ControllerUtils.ServiceTableHelper> serviceHelpersForCluster, final DbCluster cluster, final ClusterHealthAndState clusterHealthAndState, final boolean hasServices, final ServiceHandlerRegistry shr, final ServiceHealthAndState serviceHealthAndState, final boolean currentMode)
    throws IOException
  {
    renderNoFlush(jamonWriter, serviceHelpersForCluster, cluster, clusterHealthAndState, hasServices, shr, serviceHealthAndState, currentMode);
    jamonWriter.flush();
  }
  
  // Order matters here. Arguments are stored before the implementation is constructed, because its
  // constructor reads them from ImplData. reset() runs only after rendering and is skipped if
  // rendering throws.
  public void renderNoFlush(final Writer jamonWriter, final Collection<ControllerUtils.ServiceTableHelper> serviceHelpersForCluster, final DbCluster cluster, final ClusterHealthAndState clusterHealthAndState, final boolean hasServices, final ServiceHandlerRegistry shr, final ServiceHealthAndState serviceHealthAndState, final boolean currentMode)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setServiceHelpersForCluster(serviceHelpersForCluster);
    implData.setCluster(cluster);
    implData.setClusterHealthAndState(clusterHealthAndState);
    implData.setHasServices(hasServices);
    implData.setShr(shr);
    implData.setServiceHealthAndState(serviceHealthAndState);
    implData.setCurrentMode(currentMode);
    ((ServicesTable.Intf) getTemplateManager().constructImpl(this)).renderNoFlush(jamonWriter);
    reset();
  }
  
}
