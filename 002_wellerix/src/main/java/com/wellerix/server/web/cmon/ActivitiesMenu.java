/*
 * Proxy for the template that renders the activities navigation menu from a list of clusters and
 * two maps from each cluster to its MapReduce and Impala services. renderNoFlush stores the three
 * required arguments in ImplData, asks the TemplateManager to construct the implementation,
 * renders through its Intf, then calls reset. render adds a flush, and makeRenderer defers the
 * whole call to a later renderTo. ActivitiesMenuImpl reads ImplData in its constructor, so the
 * arguments must be stored before construction.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;

import java.io.Writer;
import java.util.List;
import java.util.Map;

@org.jamon.annotations.Template(
  signature = "088037B9765BAB57608CA0C272A2EA16",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "clusters", type = "List<DbCluster>"),
    @org.jamon.annotations.Argument(name = "clustersToMRServices", type = "Map<DbCluster,List<DbService>>"),
    @org.jamon.annotations.Argument(name = "clustersToImpalaServices", type = "Map<DbCluster,List<DbService>>")})
public class ActivitiesMenu
  extends org.jamon.AbstractTemplateProxy
{

  public ActivitiesMenu(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ActivitiesMenu(String p_path)
  {
    super(p_path);
  }

  public ActivitiesMenu()
  {
    // Uses the template's own path with no explicit manager.
    super("/com/wellerix/server/web/cmon/ActivitiesMenu");
  }

  // All three arguments are required, so no IsNotDefault flags are kept.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {

    public void setClusters(List<DbCluster> clusters)
    {
      m_clusters = clusters;
    }
    private List<DbCluster> m_clusters;
    public List<DbCluster> getClusters()
    {
      return m_clusters;
    }

    public void setClustersToMRServices(Map<DbCluster,List<DbService>> clustersToMRServices)
    {
      m_clustersToMRServices = clustersToMRServices;
    }
    private Map<DbCluster,List<DbService>> m_clustersToMRServices;
    public Map<DbCluster,List<DbService>> getClustersToMRServices()
    {
      return m_clustersToMRServices;
    }

    public void setClustersToImpalaServices(Map<DbCluster,List<DbService>> clustersToImpalaServices)
    {
      m_clustersToImpalaServices = clustersToImpalaServices;
    }
    private Map<DbCluster,List<DbService>> m_clustersToImpalaServices;
    public Map<DbCluster,List<DbService>> getClustersToImpalaServices()
    {
      return m_clustersToImpalaServices;
    }

  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    /**
     * The arguments were already stored in ImplData, so only the writer is passed.
     */
    public void renderNoFlush(Writer jamonWriter)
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


  // Reflectively calls the given class's constructor taking (TemplateManager, ImplData). Runtime
  // exceptions pass through unchanged, and checked ones, such as NoSuchMethodException when that
  // constructor is missing, are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Builds the default implementation directly, without reflection.
    return new com.wellerix.server.web.cmon.ActivitiesMenuImpl(getTemplateManager(), getImplData());
  }

  // The arguments are captured now; each renderTo call renders them and flushes the writer.
  public org.jamon.Renderer makeRenderer(final List<DbCluster> clusters, final Map<DbCluster,List<DbService>> clustersToMRServices, final Map<DbCluster,List<DbService>> clustersToImpalaServices)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(Writer jamonWriter)
        throws java.io.IOException
      {
        ActivitiesMenu.this.render(jamonWriter, clusters, clustersToMRServices, clustersToImpalaServices);
      }
    };
  }

  public void render(Writer jamonWriter, final List<DbCluster> clusters, final Map<DbCluster,List<DbService>> clustersToMRServices, final Map<DbCluster,List<DbService>> clustersToImpalaServices)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, clusters, clustersToMRServices, clustersToImpalaServices);
    // Flushes only after the whole menu is written.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, final List<DbCluster> clusters, final Map<DbCluster,List<DbService>> clustersToMRServices, final Map<DbCluster,List<DbService>> clustersToImpalaServices)
    throws java.io.IOException
  {
    // Arguments must be stored before constructImpl, because the implementation copies them out of
    // ImplData when it is built.
    ImplData implData = getImplData();
    implData.setClusters(clusters);
    implData.setClustersToMRServices(clustersToMRServices);
    implData.setClustersToImpalaServices(clustersToImpalaServices);
    ((Intf) getTemplateManager().constructImpl(this)).renderNoFlush(jamonWriter);
    // Runs only when rendering returns normally; if rendering throws, reset is skipped.
    this.reset();
  }

}
