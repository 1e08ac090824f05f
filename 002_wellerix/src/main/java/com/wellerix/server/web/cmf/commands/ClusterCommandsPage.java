/*
 * Proxy for the commands page of one cluster. Its required arguments are the cluster and time
 * control model, both held in ClusterBase's ImplData, and the URLs of the active and recent
 * command data. renderNoFlush stores all four in ImplData and builds ClusterCommandsPageImpl
 * through the TemplateManager. It then renders that implementation and resets the proxy, so each
 * render supplies every argument again. render adds a flush, and makeRenderer defers the call
 * until renderTo.
 */
package com.wellerix.server.web.cmf.commands;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.common.TimeControlModel;

/**
 * The commands page of one cluster: its active and recent commands tables, filled from the two data URLs.
 */
@org.jamon.annotations.Template(signature="21E5206440D5A34134020892CCBBE4E9", requiredArguments={ @org.jamon.annotations.Argument(name="cluster", type="DbCluster"), @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"), @org.jamon.annotations.Argument(name="activeDataUrl", type="String"), @org.jamon.annotations.Argument(name="recentDataUrl", type="String") }, inheritanceDepth=4)
public class ClusterCommandsPage
  extends com.wellerix.server.web.cmf.ClusterBase
{
  // Adds the two data URLs to ClusterBase's data. The cluster and time control model use the
  // inherited setters.
  public static class ImplData
    extends com.wellerix.server.web.cmf.ClusterBase.ImplData
  {
    public void setActiveDataUrl(String p_activeDataUrl)
    {
      m_activeDataUrl = p_activeDataUrl;
    }
    private String m_activeDataUrl;
    public String getActiveDataUrl()
    {
      return m_activeDataUrl;
    }

    public void setRecentDataUrl(String p_recentDataUrl)
    {
      m_recentDataUrl = p_recentDataUrl;
    }
    private String m_recentDataUrl;
    public String getRecentDataUrl()
    {
      return m_recentDataUrl;
    }
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.ClusterBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  protected ClusterCommandsPage(String path)
  {
    super(path);
  }

  public ClusterCommandsPage(org.jamon.TemplateManager manager)
  {
    super(manager);
  }

  public ClusterCommandsPage()
  {
    super("/com/wellerix/server/web/cmf/commands/ClusterCommandsPage");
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

  // Builds the given implementation class through its (TemplateManager, ImplData) constructor.
  // Runtime exceptions pass through, and checked ones are wrapped.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new ClusterCommandsPageImpl(getTemplateManager(), getImplData());
  }

  // The cluster, time model and both URLs are captured here and used only when the renderer runs.
  public org.jamon.Renderer makeRenderer(final DbCluster cluster, final TimeControlModel timeControlModel, final String activeDataUrl, final String recentDataUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ClusterCommandsPage.this.render(jamonWriter, cluster, timeControlModel, activeDataUrl, recentDataUrl);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, DbCluster cluster, TimeControlModel timeControlModel, String activeDataUrl, String recentDataUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, cluster, timeControlModel, activeDataUrl, recentDataUrl);
    jamonWriter.flush();
  }

  // All four arguments must be stored before constructImpl, since the implementation reads the
  // URLs in its constructor and the layout reads the cluster.
  public void renderNoFlush(java.io.Writer jamonWriter, DbCluster cluster, TimeControlModel timeControlModel, String activeDataUrl, String recentDataUrl)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setTimeControlModel(timeControlModel);
    implData.setActiveDataUrl(activeDataUrl);
    implData.setRecentDataUrl(recentDataUrl);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
