/*
 * Proxy for the host health-test details page template. It gathers the page's ten required
 * arguments and an optional breadcrumb list into an ImplData, then has the TemplateManager build
 * the implementation that writes the page. A render call stores every argument in ImplData, asks
 * the manager to construct an Intf from this proxy, renders through it and then calls reset.
 * render flushes the Writer afterwards and renderNoFlush does not, while makeRenderer and
 * makeParentRenderer capture the arguments so the same call can run later. Optional values such as
 * breadcrumbs have to be set on the proxy before the render call that should use them.
 */
package com.wellerix.server.web.cmf.health;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.kaiser.ActionItem;
import com.wellerix.server.web.kaiser.HealthAdvice;

import java.util.List;
import java.util.Map;

/**
 * The required arguments are listed in the same order as the parameters of render, renderNoFlush,
 * makeRenderer and makeParentRenderer.
 */
@org.jamon.annotations.Template(
  signature="DF26B058CA4727A147B77B75261550C5",
  inheritanceDepth=3,
  requiredArguments={
      @org.jamon.annotations.Argument(name = "host", type = "DbHost"),
      @org.jamon.annotations.Argument(name = "healthTest", type = "HealthTestDescriptor"),
      @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
      @org.jamon.annotations.Argument(name = "advice", type = "HealthAdvice"),
      @org.jamon.annotations.Argument(name = "actionItems", type = "List<ActionItem>"),
      @org.jamon.annotations.Argument(name = "view", type = "View"),
      @org.jamon.annotations.Argument(name = "alarmConfig", type = "AlarmConfig"),
      @org.jamon.annotations.Argument(name = "viewContext", type = "Map<String,String>"),
      @org.jamon.annotations.Argument(name = "editTriggerUrl", type = "String"),
      @org.jamon.annotations.Argument(name = "hmonStatusUrl", type = "String")},
  optionalArguments={
      @org.jamon.annotations.Argument(name = "pageId", type = "String"),
      @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
      @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
      @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
      @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
      @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
      @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>")},
  methods={
      @org.jamon.annotations.Method(name = "bodyclass"),
      @org.jamon.annotations.Method(name = "renderTitleBar"),
      @org.jamon.annotations.Method(name = "pageclass"),
      @org.jamon.annotations.Method(name = "title")
    })
public class HostHealthDetailsPage
  extends com.wellerix.server.web.cmf.ClustersBase
{
  protected List<Link> breadcrumbs;
  public HostHealthDetailsPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  // Takes a template path; the public no-argument constructor passes this page's own path.
  protected HostHealthDetailsPage(String p_path)
  {
    super(p_path);
  }
  public HostHealthDetailsPage()
  {
    super("/com/wellerix/server/web/cmf/health/HostHealthDetailsPage");
  }

  // Holds the arguments for one render; makeImplData creates this subclass, which is what lets the
  // cast in getImplData succeed.
  public static class ImplData
    extends com.wellerix.server.web.cmf.ClustersBase.ImplData
  {
    private DbHost m_host;
    private HealthTestDescriptor m_healthTest;
    private TimeControlModel m_timeControlModel;
    private HealthAdvice m_advice;
    private List<ActionItem> m_actionItems;
    private View m_view;
    private AlarmConfig m_alarmConfig;
    private Map<String,String> m_viewContext;
    private String m_editTriggerUrl;
    private String m_hmonStatusUrl;
    private List<Link> m_breadcrumbs;
    /**
     * Only setBreadcrumbs sets this, and it becomes true even when null is passed, so it tells an
     * explicitly set value apart from the default.
     */
    private boolean m_breadcrumbs__IsNotDefault;
    public void setHost(DbHost host)
    {
      m_host = host;
    }
    public DbHost getHost()
    {
      return m_host;
    }
    public void setHealthTest(HealthTestDescriptor healthTest)
    {
      m_healthTest = healthTest;
    }
    public HealthTestDescriptor getHealthTest()
    {
      return m_healthTest;
    }
    public void setTimeControlModel(TimeControlModel timeControlModel)
    {
      m_timeControlModel = timeControlModel;
    }
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
    public void setAdvice(HealthAdvice advice)
    {
      m_advice = advice;
    }
    public HealthAdvice getAdvice()
    {
      return m_advice;
    }
    public void setActionItems(List<ActionItem> actionItems)
    {
      m_actionItems = actionItems;
    }
    public List<ActionItem> getActionItems()
    {
      return m_actionItems;
    }
    public void setView(View view)
    {
      m_view = view;
    }
    public View getView()
    {
      return m_view;
    }
    public void setAlarmConfig(AlarmConfig alarmConfig)
    {
      m_alarmConfig = alarmConfig;
    }
    public AlarmConfig getAlarmConfig()
    {
      return m_alarmConfig;
    }
    public void setViewContext(Map<String,String> viewContext)
    {
      m_viewContext = viewContext;
    }
    public Map<String,String> getViewContext()
    {
      return m_viewContext;
    }
    public void setEditTriggerUrl(String editTriggerUrl)
    {
      m_editTriggerUrl = editTriggerUrl;
    }
    public String getEditTriggerUrl()
    {
      return m_editTriggerUrl;
    }
    public void setHmonStatusUrl(String hmonStatusUrl)
    {
      m_hmonStatusUrl = hmonStatusUrl;
    }
    public String getHmonStatusUrl()
    {
      return m_hmonStatusUrl;
    }
    public void setBreadcrumbs(List<Link> breadcrumbs)
    {
      m_breadcrumbs = breadcrumbs;
      m_breadcrumbs__IsNotDefault = true;
    }
    public List<Link> getBreadcrumbs()
    {
      return m_breadcrumbs;
    }
    public boolean getBreadcrumbs__IsNotDefault()
    {
      return m_breadcrumbs__IsNotDefault;
    }
  }
  public static  interface Intf
    extends com.wellerix.server.web.cmf.ClustersBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  // Must return this ImplData type, otherwise the cast in getImplData throws ClassCastException.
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

  // Returns this proxy so that calls can be chained before render.
  public final com.wellerix.server.web.cmf.health.HostHealthDetailsPage setBreadcrumbs(List<Link> breadcrumbs)
  {
    getImplData().setBreadcrumbs(breadcrumbs);
    return this;
  }

  // Builds the given implementation class through its (TemplateManager, ImplData) constructor, so
  // that class must declare one. Runtime exceptions pass through unchanged, while checked
  // reflection exceptions, such as a missing constructor, are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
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

  // Builds HostHealthDetailsPageImpl directly, with no reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HostHealthDetailsPageImpl(getTemplateManager(), getImplData());
  }

  // The returned renderer captures the arguments; each renderTo call goes through render and
  // therefore flushes the Writer.
  public org.jamon.Renderer makeRenderer(final DbHost host, final HealthTestDescriptor healthTest, final TimeControlModel timeControlModel, final HealthAdvice advice, final List<ActionItem> actionItems, final View view, final AlarmConfig alarmConfig, final Map<String,String> viewContext, final String editTriggerUrl, final String hmonStatusUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HostHealthDetailsPage.this.render(jamonWriter, host, healthTest, timeControlModel, advice, actionItems, view, alarmConfig, viewContext, editTriggerUrl, hmonStatusUrl);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final DbHost host, final HealthTestDescriptor healthTest, final TimeControlModel timeControlModel, final HealthAdvice advice, final List<ActionItem> actionItems, final View view, final AlarmConfig alarmConfig, final Map<String,String> viewContext, final String editTriggerUrl, final String hmonStatusUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, host, healthTest, timeControlModel, advice, actionItems, view, alarmConfig, viewContext, editTriggerUrl, hmonStatusUrl);
    jamonWriter.flush();
  }

  // Every required argument is written into ImplData before the implementation is built from it.
  public void renderNoFlush(final java.io.Writer jamonWriterOuter, final DbHost host, final HealthTestDescriptor healthTest, final TimeControlModel timeControlModel, final HealthAdvice advice, final List<ActionItem> actionItems, final View view, final AlarmConfig alarmConfig, final Map<String,String> viewContext, final String editTriggerUrl, final String hmonStatusUrl)
    throws java.io.IOException
  {
    final ImplData implData = getImplData();
    implData.setHost(host);
    implData.setHealthTest(healthTest);
    implData.setTimeControlModel(timeControlModel);
    implData.setAdvice(advice);
    implData.setActionItems(actionItems);
    implData.setView(view);
    implData.setAlarmConfig(alarmConfig);
    implData.setViewContext(viewContext);
    implData.setEditTriggerUrl(editTriggerUrl);
    implData.setHmonStatusUrl(hmonStatusUrl);

    // The manager is handed this proxy and returns the implementation, which is cast to Intf to
    // reach the single-Writer renderNoFlush.
    final Intf instance = (Intf)  getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriterOuter);
    // Runs only after the implementation has rendered without throwing; an IOException from it
    // skips reset.
    reset();
  }

  // Lets an enclosing template render this page as its child; renderChild calls renderNoFlush, so
  // no flush happens here.
  public ParentRenderer makeParentRenderer(final DbHost host, final HealthTestDescriptor healthTest, final TimeControlModel timeControlModel, final HealthAdvice advice, final List<ActionItem> actionItems, final View view, final AlarmConfig alarmConfig, final Map<String,String> viewContext, final String editTriggerUrl, final String hmonStatusUrl)
  {
    return new ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
        {
          HostHealthDetailsPage.this.renderNoFlush(jamonWriter, host, healthTest, timeControlModel, advice, actionItems, view, alarmConfig, viewContext, editTriggerUrl, hmonStatusUrl);
        }
    };
  }
}
