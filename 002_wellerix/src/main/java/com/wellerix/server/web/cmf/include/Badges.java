/*
 * Drives rendering of a badges template for a cluster from AggregateStatusController.BadgesModel
 * data, using the Jamon proxy base directly rather than the dialog base. render and renderNoFlush
 * put the model and cluster id into ImplData and have the TemplateManager build a BadgesImpl that
 * reads them. They then write through that instance and call reset(). serviceName and
 * hostsClusterFilter are optional and must be set fluently before the render call.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.AggregateStatusController;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;

/**
 * badgesModel and clusterId are required; serviceName and hostsClusterFilter are optional, and the
 * template declares no methods.
 */
@org.jamon.annotations.Template(signature="D5B11C56732B31FFE1D67CDDCE82C902", requiredArguments = {@org.jamon.annotations.Argument(name = "badgesModel", type = "BadgesModel"), @org.jamon.annotations.Argument(name = "clusterId", type = "Long")}, optionalArguments = {@org.jamon.annotations.Argument(name = "serviceName", type = "String"), @org.jamon.annotations.Argument(name = "hostsClusterFilter", type = "String")})
public class Badges
  extends AbstractTemplateProxy
{
  
  public Badges(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Takes a template path so a subclass can point the proxy at its own template.
  protected Badges(String p_path)
  {
    super(p_path);
  }
  
  public Badges()
  {
    super("/com/wellerix/server/web/cmf/include/Badges");
  }
  
  protected String serviceName;
  
  protected String hostsClusterFilter;

  // Required values have plain fields; each optional one has an __IsNotDefault flag raised by its
  // setter, letting the Impl tell an explicit null from an unset value.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    
    private AggregateStatusController.BadgesModel m_badgesModel;
    public void setBadgesModel(AggregateStatusController.BadgesModel badgesModel)
    {
      m_badgesModel = badgesModel;
    }
    public AggregateStatusController.BadgesModel getBadgesModel()
    {
      return m_badgesModel;
    }
    
    private Long m_clusterId;
    /**
     * clusterId is a boxed Long, so null is accepted here and passed on as is.
     */
    public void setClusterId(Long clusterId)
    {
      m_clusterId = clusterId;
    }
    public Long getClusterId()
    {
      return m_clusterId;
    }
    
    private String m_serviceName;
    private boolean m_serviceName__IsNotDefault;
    public void setServiceName(String serviceName)
    {
      m_serviceName = serviceName;
      m_serviceName__IsNotDefault = true;
    }
    public String getServiceName()
    {
      return m_serviceName;
    }
    public boolean getServiceName__IsNotDefault()
    {
      return m_serviceName__IsNotDefault;
    }
    
    private String m_hostsClusterFilter;
    private boolean m_hostsClusterFilter__IsNotDefault;
    public void setHostsClusterFilter(String hostsClusterFilter)
    {
      m_hostsClusterFilter = hostsClusterFilter;
      m_hostsClusterFilter__IsNotDefault = true;
    }
    public String getHostsClusterFilter()
    {
      return m_hostsClusterFilter;
    }
    public boolean getHostsClusterFilter__IsNotDefault()
    {
      return m_hostsClusterFilter__IsNotDefault;
    }
    
  }
  
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Returns this for chaining, e.g. badges.setServiceName(name).render(writer, model, clusterId).
  public final Badges setServiceName(String p_serviceName)
  {
    getImplData().setServiceName(p_serviceName);
    return this;
  }
  
  public final Badges setHostsClusterFilter(String p_hostsClusterFilter)
  {
    getImplData().setHostsClusterFilter(p_hostsClusterFilter);
    return this;
  }
  
  @SuppressWarnings("unchecked")
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Looks up a public constructor taking (TemplateManager, Badges.ImplData), so any Impl class
      // passed in must declare exactly that signature.
      return p_class
        .getConstructor(org.jamon.TemplateManager.class,
                        ImplData.class)
        .newInstance(getTemplateManager(),
                     getImplData());
    }
    catch (RuntimeException e)
    {
      // Runtime exceptions pass through unchanged; checked reflection failures, such as a missing
      // constructor or one that throws, are wrapped below.
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    // Builds the Impl directly, without reflection.
    return new BadgesImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer(final AggregateStatusController.BadgesModel badgesModel, final Long clusterId)
  {
    // Captures the model and cluster id; renderTo goes through render, which flushes the writer.
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Badges.this.render(jamonWriter, badgesModel, clusterId);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter, AggregateStatusController.BadgesModel badgesModel, Long clusterId)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, badgesModel, clusterId);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, AggregateStatusController.BadgesModel badgesModel, Long clusterId)
    throws java.io.IOException
  {
    // Both setters must run before constructImpl, since the Impl is built from ImplData's current
    // contents.
    ImplData implData = getImplData();
    implData.setBadgesModel(badgesModel);
    implData.setClusterId(clusterId);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
}
