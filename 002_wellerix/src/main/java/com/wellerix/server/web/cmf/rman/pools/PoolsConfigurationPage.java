/*
 * Holds the twelve arguments of the resource pools configuration page in an ImplData object. It
 * then asks Jamon's TemplateManager to build the rendering implementation around that data and has
 * the implementation write the page. render and makeRenderer both end in renderNoFlush.
 * renderNoFlush fills the ImplData first, because the implementation receives that same object
 * when it is constructed. Only after that does it construct and run the implementation. ImplData
 * extends the ClustersBase ImplData, so the base template's arguments travel in the same object as
 * this page's own.
 */
package com.wellerix.server.web.cmf.rman.pools;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;

/**
 * Proxy of the resource pools configuration page (PoolsConfigurationPageImpl) of a cluster's YARN or Impala service.
 */
@org.jamon.annotations.Template(signature="6D70065DD61782CE265F3330C3A0C22A", requiredArguments={ @org.jamon.annotations.Argument(name="cluster", type="DbCluster"), @org.jamon.annotations.Argument(name="service", type="DbService"), @org.jamon.annotations.Argument(name="pageModel", type="PoolsPageModel"), @org.jamon.annotations.Argument(name="helpLinks", type="java.util.List<com.wellerix.server.web.common.Link>"), @org.jamon.annotations.Argument(name="defaultValues", type="java.util.Map<String,String>"), @org.jamon.annotations.Argument(name="isFairsharePreemptionEnabled", type="boolean"), @org.jamon.annotations.Argument(name="isACLEnabled", type="boolean"), @org.jamon.annotations.Argument(name="cdhVersionAtLeast7", type="boolean"), @org.jamon.annotations.Argument(name="adminACL", type="String"), @org.jamon.annotations.Argument(name="capacitySchedulerConfigUrl", type="String"), @org.jamon.annotations.Argument(name="queueManagerConfigUrl", type="String"), @org.jamon.annotations.Argument(name="addQueueManagerUrl", type="String") }, inheritanceDepth=3)
public class PoolsConfigurationPage
  extends com.wellerix.server.web.cmf.ClustersBase
{
  // Carries the page's arguments from the proxy to the implementation. Each setter only stores its
  // argument and each getter only returns it, with no copying and no null checks. The
  // implementation reads whatever was stored when it renders.
  public static class ImplData
    extends com.wellerix.server.web.cmf.ClustersBase.ImplData
  {
    public void setCluster(DbCluster p_cluster)
    {
      m_cluster = p_cluster;
    }
    private DbCluster m_cluster;
    public DbCluster getCluster()
    {
      return m_cluster;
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

    public void setPageModel(PoolsPageModel p_pageModel)
    {
      m_pageModel = p_pageModel;
    }
    private PoolsPageModel m_pageModel;
    public PoolsPageModel getPageModel()
    {
      return m_pageModel;
    }

    public void setHelpLinks(java.util.List<com.wellerix.server.web.common.Link> p_helpLinks)
    {
      m_helpLinks = p_helpLinks;
    }
    private java.util.List<com.wellerix.server.web.common.Link> m_helpLinks;
    public java.util.List<com.wellerix.server.web.common.Link> getHelpLinks()
    {
      return m_helpLinks;
    }

    public void setDefaultValues(java.util.Map<String,String> p_defaultValues)
    {
      m_defaultValues = p_defaultValues;
    }
    private java.util.Map<String,String> m_defaultValues;
    public java.util.Map<String,String> getDefaultValues()
    {
      return m_defaultValues;
    }

    public void setIsFairsharePreemptionEnabled(boolean p_isFairsharePreemptionEnabled)
    {
      m_isFairsharePreemptionEnabled = p_isFairsharePreemptionEnabled;
    }
    /**
     * An unset boolean argument reads as false, because the field takes the Java default.
     */
    private boolean m_isFairsharePreemptionEnabled;
    public boolean getIsFairsharePreemptionEnabled()
    {
      return m_isFairsharePreemptionEnabled;
    }

    public void setIsACLEnabled(boolean p_isACLEnabled)
    {
      m_isACLEnabled = p_isACLEnabled;
    }
    private boolean m_isACLEnabled;
    public boolean getIsACLEnabled()
    {
      return m_isACLEnabled;
    }

    public void setCdhVersionAtLeast7(boolean p_cdhVersionAtLeast7)
    {
      m_cdhVersionAtLeast7 = p_cdhVersionAtLeast7;
    }
    private boolean m_cdhVersionAtLeast7;
    public boolean getCdhVersionAtLeast7()
    {
      return m_cdhVersionAtLeast7;
    }

    public void setAdminACL(String p_adminACL)
    {
      m_adminACL = p_adminACL;
    }
    private String m_adminACL;
    public String getAdminACL()
    {
      return m_adminACL;
    }

    public void setCapacitySchedulerConfigUrl(String p_capacitySchedulerConfigUrl)
    {
      m_capacitySchedulerConfigUrl = p_capacitySchedulerConfigUrl;
    }
    private String m_capacitySchedulerConfigUrl;
    public String getCapacitySchedulerConfigUrl()
    {
      return m_capacitySchedulerConfigUrl;
    }

    public void setQueueManagerConfigUrl(String p_queueManagerConfigUrl)
    {
      m_queueManagerConfigUrl = p_queueManagerConfigUrl;
    }
    private String m_queueManagerConfigUrl;
    public String getQueueManagerConfigUrl()
    {
      return m_queueManagerConfigUrl;
    }

    public void setAddQueueManagerUrl(String p_addQueueManagerUrl)
    {
      m_addQueueManagerUrl = p_addQueueManagerUrl;
    }
    private String m_addQueueManagerUrl;
    public String getAddQueueManagerUrl()
    {
      return m_addQueueManagerUrl;
    }
  }
  // The type the template manager returns from constructImpl. renderNoFlush writes the page from
  // the ImplData without flushing the writer.
  public interface Intf
    extends com.wellerix.server.web.cmf.ClustersBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Lets a subclass bind the proxy to a template path other than this page's own.
  protected PoolsConfigurationPage(String path)
  {
    super(path);
  }

  // Uses the given TemplateManager instead of the default one to locate and construct the
  // implementation.
  public PoolsConfigurationPage(org.jamon.TemplateManager manager)
  {
    super(manager);
  }

  // The fixed path names this page's template, which the template manager uses to find its
  // implementation.
  public PoolsConfigurationPage()
  {
    super("/com/wellerix/server/web/cmf/rman/pools/PoolsConfigurationPage");
  }


  // Called by the base proxy to create its data object. Returning this subclass is what lets the
  // cast in getImplData succeed.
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

  // Builds an implementation of the given class by reflection. getConstructor matches parameter
  // types exactly, so the class needs a public (TemplateManager, ImplData) constructor.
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
      // A runtime exception is rethrown as it is, so the wrapping below does not nest it inside
      // another RuntimeException.
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflection failures, such as a missing constructor or an exception thrown inside
      // one, become unchecked, since this method declares none.
      throw new RuntimeException(e);
    }
  }

  // The default implementation is constructed directly, with no reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new PoolsConfigurationPageImpl(getTemplateManager(), getImplData());
  }

  // The arguments are captured in final parameters, and nothing renders until renderTo runs. Each
  // renderTo call goes through render, so the writer is flushed at the end.
  public org.jamon.Renderer makeRenderer(final DbCluster cluster, final DbService service, final PoolsPageModel pageModel, final java.util.List<com.wellerix.server.web.common.Link> helpLinks, final java.util.Map<String,String> defaultValues, final boolean isFairsharePreemptionEnabled, final boolean isACLEnabled, final boolean cdhVersionAtLeast7, final String adminACL, final String capacitySchedulerConfigUrl, final String queueManagerConfigUrl, final String addQueueManagerUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        PoolsConfigurationPage.this.render(jamonWriter, cluster, service, pageModel, helpLinks, defaultValues, isFairsharePreemptionEnabled, isACLEnabled, cdhVersionAtLeast7, adminACL, capacitySchedulerConfigUrl, queueManagerConfigUrl, addQueueManagerUrl);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, DbCluster cluster, DbService service, PoolsPageModel pageModel, java.util.List<com.wellerix.server.web.common.Link> helpLinks, java.util.Map<String,String> defaultValues, boolean isFairsharePreemptionEnabled, boolean isACLEnabled, boolean cdhVersionAtLeast7, String adminACL, String capacitySchedulerConfigUrl, String queueManagerConfigUrl, String addQueueManagerUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, cluster, service, pageModel, helpLinks, defaultValues, isFairsharePreemptionEnabled, isACLEnabled, cdhVersionAtLeast7, adminACL, capacitySchedulerConfigUrl, queueManagerConfigUrl, addQueueManagerUrl);
    // Flushing is the only difference from renderNoFlush.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, DbCluster cluster, DbService service, PoolsPageModel pageModel, java.util.List<com.wellerix.server.web.common.Link> helpLinks, java.util.Map<String,String> defaultValues, boolean isFairsharePreemptionEnabled, boolean isACLEnabled, boolean cdhVersionAtLeast7, String adminACL, String capacitySchedulerConfigUrl, String queueManagerConfigUrl, String addQueueManagerUrl)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setService(service);
    implData.setPageModel(pageModel);
    implData.setHelpLinks(helpLinks);
    implData.setDefaultValues(defaultValues);
    implData.setIsFairsharePreemptionEnabled(isFairsharePreemptionEnabled);
    implData.setIsACLEnabled(isACLEnabled);
    implData.setCdhVersionAtLeast7(cdhVersionAtLeast7);
    implData.setAdminACL(adminACL);
    implData.setCapacitySchedulerConfigUrl(capacitySchedulerConfigUrl);
    implData.setQueueManagerConfigUrl(queueManagerConfigUrl);
    implData.setAddQueueManagerUrl(addQueueManagerUrl);
    // Must follow the setters, because the implementation's constructor receives the ImplData and
    // reads the arguments from it.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Not in a finally block, so if rendering throws, reset() is skipped.
    reset();
  }
}
