/*
 * Renders health information for one cluster as a child of the HealthBase template. It takes an
 * instant and a current-mode flag, which are stored through setters inherited from HealthBase's
 * ImplData. It also takes the cluster, its health and state, the service handler registry and
 * whether the cluster has services. render and renderNoFlush fill ImplData, have the
 * TemplateManager build an implementation, write through it and then reset. makeParentRenderer
 * splits the arguments: it holds the four cluster arguments while the parent layout supplies the
 * instant and current-mode flag at render time. The annotation lists the overridable methods, such
 * as renderActionsMenu, that the implementation can replace.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.ClusterHealthAndState;

import org.joda.time.Instant;

/**
 * The annotation records the required arguments in call order and each overridable method with its
 * own arguments; an inheritanceDepth of 1 means there is a single parent template, HealthBase.
 */
@org.jamon.annotations.Template(
    signature="DBD1490D1E0890D24BF7706E34A21FE3",
    requiredArguments=
    {
      @org.jamon.annotations.Argument(name = "instant", type = "Instant"),
      @org.jamon.annotations.Argument(name = "currentMode", type = "boolean"),
      @org.jamon.annotations.Argument(name = "cluster", type = "DbCluster"),
      @org.jamon.annotations.Argument(name = "clusterHealthAndState", type = "ClusterHealthAndState"),
      @org.jamon.annotations.Argument(name = "shr", type = "ServiceHandlerRegistry"),
      @org.jamon.annotations.Argument(name = "hasServices", type = "boolean")
    },
    methods =
    {
      @org.jamon.annotations.Method(name = "renderMessageArea"),
      @org.jamon.annotations.Method(name = "renderMaintenanceMode"),
      @org.jamon.annotations.Method(name = "renderCommissionState"),
      @org.jamon.annotations.Method(name = "renderMessageAreaContent", requiredArguments=
        {
          @org.jamon.annotations.Argument(name = "health", type = "Summary"),
          @org.jamon.annotations.Argument(name = "healthUrl", type = "String"),
          @org.jamon.annotations.Argument(name = "message", type = "String")
        }),
      @org.jamon.annotations.Method(name = "renderContainerClass"),
      @org.jamon.annotations.Method(name = "renderActionsMenu"),
      @org.jamon.annotations.Method(name = "renderCommand", requiredArguments=
        {
          @org.jamon.annotations.Argument(name = "command", type = "BasicCommandHandler<?,?>"),
          @org.jamon.annotations.Argument(name = "formAction", type = "String"),
          @org.jamon.annotations.Argument(name = "enabled", type = "boolean")
        }),
      @org.jamon.annotations.Method(name = "renderMaintenanceModeContent", requiredArguments=
        {
          @org.jamon.annotations.Argument(name = "inEffectiveMaintenanceMode", type = "boolean"),
          @org.jamon.annotations.Argument(name = "inActualMaintenanceMode", type = "boolean"),
          @org.jamon.annotations.Argument(name = "maintenanceModeLink", type = "Link")
        })
    },
    inheritanceDepth = 1)
public class ClusterHealth
  extends com.wellerix.server.web.cmf.include.HealthBase
{
  public ClusterHealth(org.jamon.TemplateManager p_manager) { super(p_manager); }

  protected ClusterHealth(String p_path) { super(p_path); }

  public ClusterHealth() { super("/com/wellerix/server/web/cmf/include/ClusterHealth"); }

  // Only the four cluster-specific arguments live here; the instant and current-mode values are
  // kept by the inherited HealthBase ImplData.
  public static class ImplData
    extends com.wellerix.server.web.cmf.include.HealthBase.ImplData
  {
    public void setCluster(DbCluster p_cluster) { m_cluster = p_cluster; }
    private DbCluster m_cluster;
    public DbCluster getCluster() { return m_cluster; }
    public void setClusterHealthAndState(ClusterHealthAndState p_clusterHealthAndState) { m_clusterHealthAndState = p_clusterHealthAndState; }
    private ClusterHealthAndState m_clusterHealthAndState;
    public ClusterHealthAndState getClusterHealthAndState() { return m_clusterHealthAndState; }
    public void setShr(ServiceHandlerRegistry p_shr) { m_shr = p_shr; }
    private ServiceHandlerRegistry m_shr;
    public ServiceHandlerRegistry getShr() { return m_shr; }
    public void setHasServices(boolean p_hasServices) { m_hasServices = p_hasServices; }
    private boolean m_hasServices;
    public boolean getHasServices() { return m_hasServices; }
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.include.HealthBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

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

  // The substitute implementation class must have a public (TemplateManager, ImplData)
  // constructor. Checked reflection failures come back as RuntimeException, and runtime exceptions
  // are rethrown as they are.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(
           new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // By default, ClusterHealthImpl is built from the data already set on this proxy.
    return new ClusterHealthImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(
    final Instant p_instant,
    final boolean p_currentMode,
    final DbCluster p_cluster,
    final ClusterHealthAndState p_clusterHealthAndState,
    final ServiceHandlerRegistry p_shr,
    final boolean p_hasServices)
  {
    // Creating the Renderer writes nothing; all six arguments are captured, and every renderTo
    // call passes them to render, which flushes at the end.
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ClusterHealth.this.render(jamonWriter, p_instant, p_currentMode, p_cluster, p_clusterHealthAndState, p_shr, p_hasServices);
      }
    };
  }

  public void render(
     final java.io.Writer jamonWriter,
     final Instant p_instant,
     final boolean p_currentMode,
     final DbCluster p_cluster,
     final ClusterHealthAndState p_clusterHealthAndState,
     final ServiceHandlerRegistry p_shr,
     final boolean p_hasServices)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_instant, p_currentMode, p_cluster, p_clusterHealthAndState, p_shr, p_hasServices);
    // The flush is the only difference from renderNoFlush, so any output buffered by the Writer is
    // pushed out once the template is complete.
    jamonWriter.flush();
  }

  public void renderNoFlush(
     final java.io.Writer jamonWriter,
     final Instant p_instant,
     final boolean p_currentMode,
     final DbCluster p_cluster,
     final ClusterHealthAndState p_clusterHealthAndState,
     final ServiceHandlerRegistry p_shr,
     final boolean p_hasServices)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // These two setters are inherited from HealthBase's ImplData, and the other four are declared
    // in this class.
    implData.setInstant(p_instant);
    implData.setCurrentMode(p_currentMode);
    implData.setCluster(p_cluster);
    implData.setClusterHealthAndState(p_clusterHealthAndState);
    implData.setShr(p_shr);
    implData.setHasServices(p_hasServices);
    // The implementation must be built after all six setters have run, because its constructors
    // read ImplData only once.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset after writing keeps these arguments from staying on the proxy for a later render.
    reset();
  }

  // The caller fixes the cluster, health state, registry and hasServices here. The parent template
  // calls renderChild later with its own instant and current-mode flag, and renderChild merges the
  // two sets of arguments.
  public ParentRenderer makeParentRenderer(
    final DbCluster p_cluster,
    final ClusterHealthAndState p_clusterHealthAndState,
    final ServiceHandlerRegistry p_shr,
    final boolean p_hasServices)
  {
    return new ParentRenderer() {
      @Override
      protected void renderChild(
        final java.io.Writer jamonWriter,
        final Instant p_instant,
        final boolean p_currentMode)
        throws java.io.IOException
      {
        // renderNoFlush is used because the child output is part of the parent's larger write, and
        // flushing is left to whoever renders the parent.
        ClusterHealth.this.renderNoFlush(jamonWriter, p_instant, p_currentMode, p_cluster, p_clusterHealthAndState, p_shr, p_hasServices);
      }
    };
  }
}
