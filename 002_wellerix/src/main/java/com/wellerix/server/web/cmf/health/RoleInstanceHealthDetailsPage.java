/*
 * Proxy for the role health details template, which callers use to pass arguments and start
 * rendering. Arguments are stored in a nested ImplData. renderNoFlush fills that ImplData, asks
 * the TemplateManager for an implementation, casts it to Intf and renders through it. The manager
 * builds that implementation through one of the constructImpl methods, passing the same ImplData.
 * Breadcrumbs is the only optional argument set here, through a chainable setter that must be
 * called before rendering. Two helpers, makeRenderer and makeParentRenderer, capture the arguments
 * so rendering can happen later or as a parent layout.
 */
package com.wellerix.server.web.cmf.health;

/**
 * The required argument names and order here match the parameter lists of makeRenderer, render and
 * renderNoFlush; the optional list adds breadcrumbs to the arguments taken by the inherited
 * layout.
 */
@org.jamon.annotations.Template(
  signature="60601CB5715A3B3CACBE776340BE34B7",
  inheritanceDepth=3,
  requiredArguments={ @org.jamon.annotations.Argument(name="role", type="DbRole"),
                      @org.jamon.annotations.Argument(name="healthTest", type="HealthTestDescriptor"),
                      @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"),
                      @org.jamon.annotations.Argument(name="advice", type="HealthAdvice"),
                      @org.jamon.annotations.Argument(name="actionItems", type="List<ActionItem>"),
                      @org.jamon.annotations.Argument(name="view", type="View"),
                      @org.jamon.annotations.Argument(name="alarmConfig", type="AlarmConfig"),
                      @org.jamon.annotations.Argument(name="viewContext", type="Map<String,String>"),
                      @org.jamon.annotations.Argument(name="editTriggerUrl", type="String"),
                      @org.jamon.annotations.Argument(name="smonStatusUrl", type="String") },
  optionalArguments={ @org.jamon.annotations.Argument(name="pageId", type="String"),
                      @org.jamon.annotations.Argument(name="pageClass", type="String"),
                      @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
                      @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
                      @org.jamon.annotations.Argument(name="bodyClass", type="String"),
                      @org.jamon.annotations.Argument(name="selectedAppTab", type="String"),
                      @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>") },
  methods={ @org.jamon.annotations.Method(name="bodyclass"),
            @org.jamon.annotations.Method(name="renderTitleBar"),
            @org.jamon.annotations.Method(name="pageclass"),
            @org.jamon.annotations.Method(name="title") }
)
public class RoleInstanceHealthDetailsPage
  extends com.wellerix.server.web.cmf.ClustersBase
{
  protected java.util.List<com.wellerix.server.web.common.Link> breadcrumbs;
  
  // Used when rendering through a TemplateManager, which is how renderNoFlush later gets its
  // implementation.
  public RoleInstanceHealthDetailsPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass give its own template path instead of this template's.
  protected RoleInstanceHealthDetailsPage(final String p_path)
  {
    super(p_path);
  }
  
  // Binds the proxy to this template's path with no explicit manager.
  public RoleInstanceHealthDetailsPage()
  {
    super("/com/wellerix/server/web/cmf/health/RoleInstanceHealthDetailsPage");
  }
  
  // Holds every argument for one render; setters store values and getters return them with no
  // checks, so nulls pass straight through to the implementation.
  public static class ImplData extends com.wellerix.server.web.cmf.ClustersBase.ImplData
  {
    public void setRole(com.wellerix.cmf.model.DbRole p_role)
    {
      m_role = p_role;
    }
    private com.wellerix.cmf.model.DbRole m_role;
    public com.wellerix.cmf.model.DbRole getRole()
    {
      return m_role;
    }
    public void setHealthTest(com.wellerix.cmon.kaiser.HealthTestDescriptor p_healthTest)
    {
      m_healthTest = p_healthTest;
    }
    private com.wellerix.cmon.kaiser.HealthTestDescriptor m_healthTest;
    public com.wellerix.cmon.kaiser.HealthTestDescriptor getHealthTest()
    {
      return m_healthTest;
    }
    public void setTimeControlModel(com.wellerix.server.web.common.TimeControlModel p_timeControlModel)
    {
      m_timeControlModel = p_timeControlModel;
    }
    private com.wellerix.server.web.common.TimeControlModel m_timeControlModel;
    public com.wellerix.server.web.common.TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
    public void setAdvice(com.wellerix.server.web.kaiser.HealthAdvice p_advice)
    {
      m_advice = p_advice;
    }
    private com.wellerix.server.web.kaiser.HealthAdvice m_advice;
    public com.wellerix.server.web.kaiser.HealthAdvice getAdvice()
    {
      return m_advice;
    }
    public void setActionItems(java.util.List<com.wellerix.server.web.kaiser.ActionItem> p_actionItems)
    {
      m_actionItems = p_actionItems;
    }
    private java.util.List<com.wellerix.server.web.kaiser.ActionItem> m_actionItems;
    public java.util.List<com.wellerix.server.web.kaiser.ActionItem> getActionItems()
    {
      return m_actionItems;
    }
    public void setView(com.wellerix.server.web.cmf.view.View p_view)
    {
      m_view = p_view;
    }
    private com.wellerix.server.web.cmf.view.View m_view;
    public com.wellerix.server.web.cmf.view.View getView()
    {
      return m_view;
    }
    public void setAlarmConfig(com.wellerix.cmon.AlarmConfig p_alarmConfig)
    {
      m_alarmConfig = p_alarmConfig;
    }
    private com.wellerix.cmon.AlarmConfig m_alarmConfig;
    public com.wellerix.cmon.AlarmConfig getAlarmConfig()
    {
      return m_alarmConfig;
    }
    public void setViewContext(java.util.Map<String,String> p_viewContext)
    {
      m_viewContext = p_viewContext;
    }
    private java.util.Map<String,String> m_viewContext;
    public java.util.Map<String,String> getViewContext()
    {
      return m_viewContext;
    }
    public void setEditTriggerUrl(String p_editTriggerUrl)
    {
      m_editTriggerUrl = p_editTriggerUrl;
    }
    private String m_editTriggerUrl;
    public String getEditTriggerUrl()
    {
      return m_editTriggerUrl;
    }
    public void setSmonStatusUrl(String p_smonStatusUrl)
    {
      m_smonStatusUrl = p_smonStatusUrl;
    }
    private String m_smonStatusUrl;
    public String getSmonStatusUrl()
    {
      return m_smonStatusUrl;
    }
    public void setBreadcrumbs(java.util.List<com.wellerix.server.web.common.Link> p_breadcrumbs)
    {
      m_breadcrumbs = p_breadcrumbs;
      // Records that a caller chose a value, even null, so the implementation's defaulting step
      // will not overwrite it.
      m_breadcrumbs__IsNotDefault = true;
    }
    private java.util.List<com.wellerix.server.web.common.Link> m_breadcrumbs;
    public java.util.List<com.wellerix.server.web.common.Link> getBreadcrumbs()
    {
      return m_breadcrumbs;
    }
    /**
     * Starts false for each new ImplData, which is how an unset breadcrumbs argument is told apart
     * from one set to null.
     */
    private boolean m_breadcrumbs__IsNotDefault;
    public boolean getBreadcrumbs__IsNotDefault()
    {
      return m_breadcrumbs__IsNotDefault;
    }
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.ClustersBase.Intf
  {
    /**
     * The single entry point the implementation exposes; all arguments already sit in the
     * ImplData, so only the writer is passed.
     */
    void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException;
  }
  // Returning this subclass's ImplData is what makes the cast in getImplData succeed.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  // Narrows the inherited ImplData so callers reach role-specific setters without casting.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Final and returning this, so a caller can chain setBreadcrumbs before a render call on the
  // same proxy.
  final public RoleInstanceHealthDetailsPage setBreadcrumbs(java.util.List<com.wellerix.server.web.common.Link> p_breadcrumbs)
  {
    getImplData().setBreadcrumbs(p_breadcrumbs);
    return this;
  }
  
  @SuppressWarnings("unchecked")
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflection requires the given class to have a public constructor taking exactly a
      // TemplateManager and this ImplData type; the implementation class below has that
      // constructor.
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, RoleInstanceHealthDetailsPage.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData()} );
    }
    catch(RuntimeException e)
    {
      // Unchecked exceptions pass through unchanged, so the caller sees the original type.
      throw e;
    }
    catch(Exception e)
    {
      // Checked reflection failures, such as a missing constructor or one that throws, are wrapped
      // because this method declares no checked exceptions.
      throw new RuntimeException(e);
    }
  }
  
  @SuppressWarnings("unchecked")
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Direct construction with the same manager and ImplData, without reflection.
    return new RoleInstanceHealthDetailsPageImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments in an anonymous renderer so output can be produced later to any writer;
  // each renderTo call goes through render and so ends with a flush.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbRole role, final com.wellerix.cmon.kaiser.HealthTestDescriptor healthTest, final com.wellerix.server.web.common.TimeControlModel timeControlModel, final com.wellerix.server.web.kaiser.HealthAdvice advice, final java.util.List<com.wellerix.server.web.kaiser.ActionItem> actionItems, final com.wellerix.server.web.cmf.view.View view, final com.wellerix.cmon.AlarmConfig alarmConfig, final java.util.Map<String,String> viewContext, final String editTriggerUrl, final String smonStatusUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, role, healthTest, timeControlModel, advice, actionItems, view, alarmConfig, viewContext, editTriggerUrl, smonStatusUrl);
      }
      
    }
   ;
  }
  
  public void render(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbRole role, final com.wellerix.cmon.kaiser.HealthTestDescriptor healthTest, final com.wellerix.server.web.common.TimeControlModel timeControlModel, final com.wellerix.server.web.kaiser.HealthAdvice advice, final java.util.List<com.wellerix.server.web.kaiser.ActionItem> actionItems, final com.wellerix.server.web.cmf.view.View view, final com.wellerix.cmon.AlarmConfig alarmConfig, final java.util.Map<String,String> viewContext, final String editTriggerUrl, final String smonStatusUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, role, healthTest, timeControlModel, advice, actionItems, view, alarmConfig, viewContext, editTriggerUrl, smonStatusUrl);
    // Only this variant flushes; renderNoFlush leaves the writer unflushed so output can continue
    // on it.
    jamonWriter.flush();
  }
  // Every required argument is stored before the implementation is built, because the
  // implementation's constructor copies values out of the ImplData once.
  public void renderNoFlush(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbRole role, final com.wellerix.cmon.kaiser.HealthTestDescriptor healthTest, final com.wellerix.server.web.common.TimeControlModel timeControlModel, final com.wellerix.server.web.kaiser.HealthAdvice advice, final java.util.List<com.wellerix.server.web.kaiser.ActionItem> actionItems, final com.wellerix.server.web.cmf.view.View view, final com.wellerix.cmon.AlarmConfig alarmConfig, final java.util.Map<String,String> viewContext, final String editTriggerUrl, final String smonStatusUrl)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setRole(role);
    implData.setHealthTest(healthTest);
    implData.setTimeControlModel(timeControlModel);
    implData.setAdvice(advice);
    implData.setActionItems(actionItems);
    implData.setView(view);
    implData.setAlarmConfig(alarmConfig);
    implData.setViewContext(viewContext);
    implData.setEditTriggerUrl(editTriggerUrl);
    implData.setSmonStatusUrl(smonStatusUrl);
    // The cast holds only if the manager returns an object implementing this template's Intf, such
    // as RoleInstanceHealthDetailsPageImpl.
    Intf child = (Intf) getTemplateManager().constructImpl(this);
    child.renderNoFlush(jamonWriter);
    // Runs only when rendering returns normally; an IOException from the child skips it.
    reset();
  }
  // Gives a subtemplate a ParentRenderer that, when the layout calls renderChild, renders this
  // page with the captured arguments and no flush.
  public com.wellerix.server.web.cmf.ClustersBase.ParentRenderer makeParentRenderer(final com.wellerix.cmf.model.DbRole role, final com.wellerix.cmon.kaiser.HealthTestDescriptor healthTest, final com.wellerix.server.web.common.TimeControlModel timeControlModel, final com.wellerix.server.web.kaiser.HealthAdvice advice, final java.util.List<com.wellerix.server.web.kaiser.ActionItem> actionItems, final com.wellerix.server.web.cmf.view.View view, final com.wellerix.cmon.AlarmConfig alarmConfig, final java.util.Map<String,String> viewContext, final String editTriggerUrl, final String smonStatusUrl)
  {
    return new com.wellerix.server.web.cmf.ClustersBase.ParentRenderer()
    {
      
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RoleInstanceHealthDetailsPage.this.renderNoFlush(jamonWriter, role, healthTest, timeControlModel, advice, actionItems, view, alarmConfig, viewContext, editTriggerUrl, smonStatusUrl);
      }
      
    }
  ;
  }
}
