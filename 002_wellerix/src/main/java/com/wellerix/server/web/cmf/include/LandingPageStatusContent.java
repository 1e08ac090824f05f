/*
 * Holds the four arguments of the status-content template and renders it through Jamon: two
 * request-failure flags, the list of cluster models and a display limit. The render methods copy
 * the arguments into this proxy's ImplData. They then have the TemplateManager build an
 * implementation, LandingPageStatusContentImpl by default, which reads the arguments in its
 * constructor and writes the markup, and finally reset the proxy. render adds a flush,
 * renderNoFlush leaves flushing to the caller, and makeRenderer defers both until renderTo is
 * called.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.AggregateStatusController;

import java.util.List;

@org.jamon.annotations.Template(
  signature = "09ED4C50156D2EC68FDD5D42EC2098F6",
  requiredArguments =
  {
    @org.jamon.annotations.Argument(name = "smonRequestFailed", type = "boolean")
    , @org.jamon.annotations.Argument(name = "hmonRequestFailed", type = "boolean")
    , @org.jamon.annotations.Argument(name = "clusters", type = "List<ClusterModel>")
    , @org.jamon.annotations.Argument(name = "fullLimit", type = "long")
  })
public class LandingPageStatusContent
  extends org.jamon.AbstractTemplateProxy
{
  // Per-render argument holder; the clusters list is kept as the caller's reference, not a copy.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private boolean m_smonRequestFailed;
    public void setSmonRequestFailed(boolean smonRequestFailed)
    {
      m_smonRequestFailed = smonRequestFailed;
    }
    public boolean getSmonRequestFailed()
    {
      return m_smonRequestFailed;
    }

    private boolean m_hmonRequestFailed;
    public void setHmonRequestFailed(boolean hmonRequestFailed)
    {
      m_hmonRequestFailed = hmonRequestFailed;
    }
    public boolean getHmonRequestFailed()
    {
      return m_hmonRequestFailed;
    }

    private List<AggregateStatusController.ClusterModel> m_clusters;
    public void setClusters(List<AggregateStatusController.ClusterModel> clusters)
    {
      m_clusters = clusters;
    }
    public List<AggregateStatusController.ClusterModel> getClusters()
    {
      return m_clusters;
    }

    /**
     * Cluster count at or below which every cluster gets its own full panel; above it the
     * implementation switches to a compact table.
     */
    private long m_fullLimit;
    public void setFullLimit(long fullLimit)
    {
      m_fullLimit = fullLimit;
    }
    public long getFullLimit()
    {
      return m_fullLimit;
    }

  }
  public LandingPageStatusContent(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected LandingPageStatusContent(String p_path)
  {
    super(p_path);
  }

  public LandingPageStatusContent()
  {
    super("/com/wellerix/server/web/cmf/include/LandingPageStatusContent");
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  // Reflective construction requires the implementation class to declare a public
  // (TemplateManager, ImplData) constructor; checked failures become RuntimeException, and runtime
  // exceptions are rethrown as they are.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] {
            org.jamon.TemplateManager.class,
            ImplData.class })
        .newInstance(new Object[] {
            getTemplateManager(),
            getImplData() });
    }
    catch (final RuntimeException e)
    {
      throw e;
    }
    catch (final Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new LandingPageStatusContentImpl(getTemplateManager(), getImplData());
  }

  // Captures all four arguments, including the list reference, so the content can be written
  // later; each renderTo flushes through render.
  public org.jamon.Renderer makeRenderer(final boolean smonRequestFailed, final boolean hmonRequestFailed, final List<AggregateStatusController.ClusterModel> clusters, final long fullLimit) {
      return new org.jamon.AbstractRenderer() {
        @Override
        public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          LandingPageStatusContent.this.render(jamonWriter
            , smonRequestFailed
            , hmonRequestFailed
            , clusters
            , fullLimit
          );
        }

      };

  }

  public void render(java.io.Writer jamonWriter, boolean smonRequestFailed, boolean hmonRequestFailed, List<AggregateStatusController.ClusterModel> clusters, long fullLimit)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter    , smonRequestFailed, hmonRequestFailed, clusters, fullLimit);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, boolean smonRequestFailed, boolean hmonRequestFailed, List<AggregateStatusController.ClusterModel> clusters, long fullLimit)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setSmonRequestFailed(smonRequestFailed);
    implData.setHmonRequestFailed(hmonRequestFailed);
    implData.setClusters(clusters);
    implData.setFullLimit(fullLimit);

    // Works only if the manager returns an implementation of this template's Intf, such as
    // LandingPageStatusContentImpl.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the stored arguments once output is written; an exception from rendering skips this
    // call.
    reset();
  }


  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

}
