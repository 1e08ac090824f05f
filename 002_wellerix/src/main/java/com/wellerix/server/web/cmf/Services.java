/*
 * Exposes the services page as a Jamon template proxy that takes fourteen required values. Callers
 * pass them through render, renderNoFlush, makeRenderer or makeParentRenderer, and each of these
 * paths ends in renderNoFlush. That method copies the values into the ImplData held by the proxy,
 * asks the TemplateManager to build an implementation for this proxy, renders it through Intf,
 * then calls reset. The optional loggedIn and selectedAppTab values come from ServicesBase.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The requiredArguments list matches, in order, the value parameters of render and renderNoFlush.
 * inheritanceDepth 3 is one above the 2 declared on ServicesBase, which this class extends.
 */
@Template(signature="7F7F7536A0BEE996E0CF1188AE497077", optionalArguments={
  @Argument(name="loggedIn", type="boolean"),
  @Argument(name="selectedAppTab", type="String") }, requiredArguments={
  @Argument(name="clusters", type="Collection<DbCluster>"),
  @Argument(name="clusterHealthAndState", type="ClusterHealthAndState"),
  @Argument(name="serviceHelpers", type="Collection<ServiceTableHelper>"),
  @Argument(name="serviceHealthAndState", type="ServiceHealthAndState"),
  @Argument(name="timeControlModel", type="TimeControlModel"),
  @Argument(name="shr", type="ServiceHandlerRegistry"),
  @Argument(name="redirectErrorMsg", type="String"),
  @Argument(name="addClusterUrl", type="String"),
  @Argument(name="showBeginTrial", type="boolean"),
  @Argument(name="showEndTrial", type="boolean"),
  @Argument(name="durationDays", type="int"),
  @Argument(name="showTrialCountDown", type="boolean"),
  @Argument(name="trialDaysLeft", type="int"),
  @Argument(name="smonUrl", type="String") }, methods={
  @Method(name="title"),
  @Method(name="bodyclass") }, inheritanceDepth=3)
public class Services
  extends ServicesBase
{
  public Services(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass supply its own template path instead of the fixed path used by the no-argument
  // constructor.
  protected Services(String p_path)
  {
    super(p_path);
  }
  
  public Services()
  {
    // The path names this template so a manager can locate it; it must stay in step with the
    // package and class name.
    super("/com/wellerix/server/web/cmf/Services");
  }
  
  // Carries the required arguments from the proxy to the implementation. Until renderNoFlush sets
  // them, object fields are null, booleans are false and ints are 0.
  public static class ImplData
    extends ServicesBase.ImplData
  {
    private Collection<DbCluster> m_clusters;
    
    public void setClusters(Collection<DbCluster> p_clusters)
    {
      m_clusters = p_clusters;
    }
    
    public Collection<DbCluster> getClusters()
    {
      return m_clusters;
    }
    
    private ClusterHealthAndState m_clusterHealthAndState;
    
    public void setClusterHealthAndState(ClusterHealthAndState p_clusterHealthAndState)
    {
      m_clusterHealthAndState = p_clusterHealthAndState;
    }
    
    public ClusterHealthAndState getClusterHealthAndState()
    {
      return m_clusterHealthAndState;
    }
    
    /**
     * This field is typed as ControllerUtils.ServiceTableHelper, while the annotation spells the
     * type as ServiceTableHelper.
     */
    private Collection<ControllerUtils.ServiceTableHelper> m_serviceHelpers;
    
    public void setServiceHelpers(Collection<ControllerUtils.ServiceTableHelper> p_serviceHelpers)
    {
      m_serviceHelpers = p_serviceHelpers;
    }
    
    public Collection<ControllerUtils.ServiceTableHelper> getServiceHelpers()
    {
      return m_serviceHelpers;
    }
    
    private ServiceHealthAndState m_serviceHealthAndState;
    
    public void setServiceHealthAndState(ServiceHealthAndState p_serviceHealthAndState)
    {
      m_serviceHealthAndState = p_serviceHealthAndState;
    }
    
    public ServiceHealthAndState getServiceHealthAndState()
    {
      return m_serviceHealthAndState;
    }
    
    private TimeControlModel m_timeControlModel;
    
    public void setTimeControlModel(TimeControlModel p_timeControlModel)
    {
      m_timeControlModel = p_timeControlModel;
    }
    
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
    
    private ServiceHandlerRegistry m_shr;
    
    public void setShr(ServiceHandlerRegistry p_shr)
    {
      m_shr = p_shr;
    }
    
    public ServiceHandlerRegistry getShr()
    {
      return m_shr;
    }
    
    private String m_redirectErrorMsg;
    
    public void setRedirectErrorMsg(String p_redirectErrorMsg)
    {
      m_redirectErrorMsg = p_redirectErrorMsg;
    }
    
    public String getRedirectErrorMsg()
    {
      return m_redirectErrorMsg;
    }
    
    private String m_addClusterUrl;
    
    public void setAddClusterUrl(String p_addClusterUrl)
    {
      m_addClusterUrl = p_addClusterUrl;
    }
    
    public String getAddClusterUrl()
    {
      return m_addClusterUrl;
    }
    
    private boolean m_showBeginTrial;
    
    public void setShowBeginTrial(boolean p_showBeginTrial)
    {
      m_showBeginTrial = p_showBeginTrial;
    }
    
    public boolean getShowBeginTrial()
    {
      return m_showBeginTrial;
    }
    
    private boolean m_showEndTrial;
    
    public void setShowEndTrial(boolean p_showEndTrial)
    {
      m_showEndTrial = p_showEndTrial;
    }
    
    public boolean getShowEndTrial()
    {
      return m_showEndTrial;
    }
    
    /**
     * Stored as given, with no range check, so a negative or zero count passes through to the
     * implementation unchanged.
     */
    private int m_durationDays;
    
    public void setDurationDays(int p_durationDays)
    {
      m_durationDays = p_durationDays;
    }
    
    public int getDurationDays()
    {
      return m_durationDays;
    }
    
    private boolean m_showTrialCountDown;
    
    public void setShowTrialCountDown(boolean p_showTrialCountDown)
    {
      m_showTrialCountDown = p_showTrialCountDown;
    }
    
    public boolean getShowTrialCountDown()
    {
      return m_showTrialCountDown;
    }
    
    /**
     * Also unchecked. For example, a caller passing -1 hands -1 to the implementation.
     */
    private int m_trialDaysLeft;
    
    public void setTrialDaysLeft(int p_trialDaysLeft)
    {
      m_trialDaysLeft = p_trialDaysLeft;
    }
    
    public int getTrialDaysLeft()
    {
      return m_trialDaysLeft;
    }
    
    private String m_smonUrl;
    
    public void setSmonUrl(String p_smonUrl)
    {
      m_smonUrl = p_smonUrl;
    }
    
    public String getSmonUrl()
    {
      return m_smonUrl;
    }
  }
  
  // An implementation must implement this interface, because renderNoFlush casts whatever the
  // manager constructs to Intf before rendering.
  public static abstract interface Intf
    extends ServicesBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  // Overriding this makes the base proxy hold a Services.ImplData, which is what lets getImplData
  // below cast without failing.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Looks up a public constructor taking exactly (TemplateManager, ImplData). A class without
      // one fails with NoSuchMethodException, which is wrapped below.
      return (AbstractTemplateImpl)p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions, including those thrown by the constructor itself, propagate
      // unchanged rather than being wrapped twice.
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflection failures are wrapped so that callers of this method need not declare
      // them.
      throw new RuntimeException(e);
    }
  }
  
  protected AbstractTemplateImpl constructImpl()
  {
    // Builds ServicesImpl directly, without reflection, using the same manager and ImplData as the
    // reflective path.
    return new ServicesImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer(final Collection<DbCluster> clusters, final ClusterHealthAndState clusterHealthAndState, final Collection<ControllerUtils.ServiceTableHelper> serviceHelpers, final ServiceHealthAndState serviceHealthAndState, final TimeControlModel timeControlModel, final ServiceHandlerRegistry shr, final String redirectErrorMsg, final String addClusterUrl, final boolean showBeginTrial, final boolean showEndTrial, final int durationDays, final boolean showTrialCountDown, final int trialDaysLeft, final String smonUrl)
  {
    // The fourteen values are captured now, but nothing is rendered until renderTo is called.
    // Because renderTo goes through render, the writer is flushed at the end.
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        Services.this.render(jamonWriter, clusters, clusterHealthAndState, serviceHelpers, serviceHealthAndState, timeControlModel, shr, redirectErrorMsg, addClusterUrl, showBeginTrial, showEndTrial, durationDays, showTrialCountDown, trialDaysLeft, smonUrl);
      }
    };
  }
  
  public void render(Writer jamonWriter, Collection<DbCluster> clusters, ClusterHealthAndState clusterHealthAndState, Collection<ControllerUtils.ServiceTableHelper> serviceHelpers, ServiceHealthAndState serviceHealthAndState, TimeControlModel timeControlModel, ServiceHandlerRegistry shr, String redirectErrorMsg, String addClusterUrl, boolean showBeginTrial, boolean showEndTrial, int durationDays, boolean showTrialCountDown, int trialDaysLeft, String smonUrl)
    throws IOException
  {
    // Flushing happens only after the whole template has been written, and only on this path, not
    // when renderNoFlush is called directly.
    renderNoFlush(jamonWriter, clusters, clusterHealthAndState, serviceHelpers, serviceHealthAndState, timeControlModel, shr, redirectErrorMsg, addClusterUrl, showBeginTrial, showEndTrial, durationDays, showTrialCountDown, trialDaysLeft, smonUrl);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, Collection<DbCluster> clusters, ClusterHealthAndState clusterHealthAndState, Collection<ControllerUtils.ServiceTableHelper> serviceHelpers, ServiceHealthAndState serviceHealthAndState, TimeControlModel timeControlModel, ServiceHandlerRegistry shr, String redirectErrorMsg, String addClusterUrl, boolean showBeginTrial, boolean showEndTrial, int durationDays, boolean showTrialCountDown, int trialDaysLeft, String smonUrl)
    throws IOException
  {
    // All fourteen setters must run before constructImpl, because the implementation reads its
    // arguments from this ImplData when it is built.
    ImplData implData = getImplData();
    implData.setClusters(clusters);
    implData.setClusterHealthAndState(clusterHealthAndState);
    implData.setServiceHelpers(serviceHelpers);
    implData.setServiceHealthAndState(serviceHealthAndState);
    implData.setTimeControlModel(timeControlModel);
    implData.setShr(shr);
    implData.setRedirectErrorMsg(redirectErrorMsg);
    implData.setAddClusterUrl(addClusterUrl);
    implData.setShowBeginTrial(showBeginTrial);
    implData.setShowEndTrial(showEndTrial);
    implData.setDurationDays(durationDays);
    implData.setShowTrialCountDown(showTrialCountDown);
    implData.setTrialDaysLeft(trialDaysLeft);
    implData.setSmonUrl(smonUrl);
    ((Intf)getTemplateManager().constructImpl(this)).renderNoFlush(jamonWriter);
    // reset runs only after the implementation returns normally. If rendering throws an
    // IOException, this line is not reached.
    reset();
  }
  
  public ParentRenderer makeParentRenderer(final Collection<DbCluster> clusters, final ClusterHealthAndState clusterHealthAndState, final Collection<ControllerUtils.ServiceTableHelper> serviceHelpers, final ServiceHealthAndState serviceHealthAndState, final TimeControlModel timeControlModel, final ServiceHandlerRegistry shr, final String redirectErrorMsg, final String addClusterUrl, final boolean showBeginTrial, final boolean showEndTrial, final int durationDays, final boolean showTrialCountDown, final int trialDaysLeft, final String smonUrl)
  {
    // Uses renderNoFlush rather than render, so the enclosing parent template decides when the
    // shared writer is flushed.
    return new ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        Services.this.renderNoFlush(jamonWriter, clusters, clusterHealthAndState, serviceHelpers, serviceHealthAndState, timeControlModel, shr, redirectErrorMsg, addClusterUrl, showBeginTrial, showEndTrial, durationDays, showTrialCountDown, trialDaysLeft, smonUrl);
      }
    };
  }
}
