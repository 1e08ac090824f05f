/*
 * Front-end type for the cluster configuration page. It adds three required arguments,
 * metadataJsonUrl, title and userSettings, to the cluster and time control model of ClusterBase. A
 * render call stores all five in ImplData, asks the template manager to build the implementation
 * from that data, renders through the Intf method and then calls reset. render flushes the writer
 * afterwards and renderNoFlush does not. makeRenderer delays the call until renderTo, and
 * makeParentRenderer lets this page act as the child of another template.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.common.TimeControlModel;

import java.util.Map;

@org.jamon.annotations.Template(
  signature="486C364B82B39296F0B9ED7546869C13",
  requiredArguments={ 
    @org.jamon.annotations.Argument(name="cluster", type="DbCluster"),
    @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"),
    @org.jamon.annotations.Argument(name="metadataJsonUrl", type="String"),
    @org.jamon.annotations.Argument(name="title", type="String"),
    @org.jamon.annotations.Argument(name="userSettings", type="Map<String,String>")},
  optionalArguments={ 
    @org.jamon.annotations.Argument(name="pageId", type="String"),
    @org.jamon.annotations.Argument(name="minUpdateIntervalInMS", type="int"),
    @org.jamon.annotations.Argument(name="pageClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedTabText", type="String"),
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String")},
inheritanceDepth=4,
  methods={ 
    @org.jamon.annotations.Method(name="bodyclass"),
    @org.jamon.annotations.Method(name="renderTitleBar"),
    @org.jamon.annotations.Method(name="pageclass"),
    @org.jamon.annotations.Method(name="title")})
public class ClusterConfig2
  extends ClusterBase
{

  public  ClusterConfig2(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ClusterConfig2(String p_path)
  {
    super(p_path);
  }
  // Builds the proxy from a template path rather than from a TemplateManager.
  public  ClusterConfig2()
  {
    super("/com/cloudera/server/web/cmf/ClusterConfig2");
  }
  
  // The three fields here are required, so they carry no __IsNotDefault flags.
  public static class ImplData
    extends ClusterBase.ImplData
  {
    private String m_metadataJsonUrl;
    public void setMetadataJsonUrl(String metadataJsonUrl)
    {
      m_metadataJsonUrl = metadataJsonUrl;
    }
    public String getMetadataJsonUrl()
    {
      return m_metadataJsonUrl;
    }
    private String m_title;
    public void setTitle(String title)
    {
      m_title = title;
    }
    public String getTitle()
    {
      return m_title;
    }
    private Map<String,String> m_userSettings;
    public void setUserSettings(Map<String,String> userSettings)
    {
      m_userSettings = userSettings;
    }
    public Map<String,String> getUserSettings()
    {
      return m_userSettings;
    }
  }
  public interface Intf
    extends ClusterBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Returning this subclass is what lets getImplData cast to ClusterConfig2.ImplData.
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
  
  // Builds a chosen implementation class reflectively through its (TemplateManager, ImplData)
  // constructor. Runtime exceptions pass through unchanged, while checked ones, such as a missing
  // constructor, are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class,ImplData.class }).newInstance(new Object[] { getTemplateManager(),getImplData() });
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
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ClusterConfig2Impl(getTemplateManager(), getImplData());
  }
  
  // Only captures the arguments; nothing is written until renderTo is called.
  public org.jamon.Renderer makeRenderer(final DbCluster cluster, final TimeControlModel timeControlModel, final String metadataJsonUrl, final String title, final Map<String,String> userSettings)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ClusterConfig2.this.render(jamonWriter, cluster, timeControlModel, metadataJsonUrl, title, userSettings);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final DbCluster cluster, final TimeControlModel timeControlModel, final String metadataJsonUrl, final String title, final Map<String,String> userSettings)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, cluster, timeControlModel, metadataJsonUrl, title, userSettings);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbCluster cluster, final TimeControlModel timeControlModel, final String metadataJsonUrl, final String title, final Map<String,String> userSettings)
    throws java.io.IOException
  {
    // The arguments must be in ImplData before constructImpl, because the implementation
    // constructor reads them and applies the defaults at that point.
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setTimeControlModel(timeControlModel);
    implData.setMetadataJsonUrl(metadataJsonUrl);
    implData.setTitle(title);
    implData.setUserSettings(userSettings);
    // The cast needs the built implementation to implement ClusterConfig2.Intf, which
    // ClusterConfig2Impl does.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only when rendering returns normally; an exception skips it.
    reset();
  }
  // The three page arguments are fixed now, while the cluster and time control model arrive later
  // through ClusterBase.ParentRenderer.renderChild.
  public ClusterBase.ParentRenderer makeParentRenderer(final String metadataJsonUrl, final String title, final Map<String,String> userSettings)
  {
    return new ClusterBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter, DbCluster cluster, TimeControlModel timeControlModel)
        throws java.io.IOException
      {
        ClusterConfig2.this.renderNoFlush(jamonWriter, cluster, timeControlModel, metadataJsonUrl, title, userSettings);
      }
    };
  }
}
