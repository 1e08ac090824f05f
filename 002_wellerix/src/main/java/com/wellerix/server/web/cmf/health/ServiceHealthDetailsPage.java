/*
 * Renders the detail page for one health test of a service by collecting the page's arguments in a
 * shared ImplData and letting the Jamon template manager build an implementation that writes the
 * markup. Callers pass the eleven required values to render, renderNoFlush, makeRenderer or
 * makeParentRenderer. Each of these ends in renderNoFlush, which stores the values in ImplData,
 * asks the template manager for an Intf instance, writes to the writer and then calls reset. The
 * optional breadcrumbs value travels through the same ImplData, so it has to be set with
 * setBreadcrumbs before a render call for the page to see it.
 */
package com.wellerix.server.web.cmf.health;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.kaiser.ActionItem;
import com.wellerix.server.web.kaiser.HealthAdvice;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The required argument names and types here match, in order, the parameters of render and
 * renderNoFlush. The optional list also names arguments that this class does not store itself,
 * alongside breadcrumbs.
 */
@Template(signature = "3C6EEFE272DA0D159970306AE6D28C34", inheritanceDepth = 3, requiredArguments = {@Argument(name = "service", type = "DbService"),
        @Argument(name = "nameserviceName", type = "String"),
        @Argument(name = "healthTest", type = "HealthTestDescriptor"),
        @Argument(name = "timeControlModel", type = "TimeControlModel"),
        @Argument(name = "advice", type = "HealthAdvice"), @Argument(name = "actionItems", type = "List<ActionItem>"),
        @Argument(name = "view", type = "View"), @Argument(name = "alarmConfig", type = "AlarmConfig"),
        @Argument(name = "viewContext", type = "Map<String,String>"),
        @Argument(name = "editTriggerUrl", type = "String"), @Argument(name = "smonStatusUrl", type = "String")}, optionalArguments = {@Argument(name = "pageId", type = "String"),
        @Argument(name = "pageClass", type = "String"), @Argument(name = "loggedIn", type = "boolean"),
        @Argument(name = "allowNoLicense", type = "boolean"), @Argument(name = "bodyClass", type = "String"),
        @Argument(name = "selectedAppTab", type = "String"), @Argument(name = "breadcrumbs", type = "List<Link>")}, methods = {@Method(name = "bodyclass"),
        @Method(name = "renderTitleBar"), @Method(name = "pageclass"), @Method(name = "title")})
public class ServiceHealthDetailsPage extends com.wellerix.server.web.cmf.ClustersBase {

  protected List<com.wellerix.server.web.common.Link> breadcrumbs;

// ServiceHealthDetailsPageImpl implements this contract; renderNoFlush writes the whole page to
// the writer without flushing it.
public interface Intf extends com.wellerix.server.web.cmf.ClustersBase.Intf
{

public void renderNoFlush(final Writer jamonWriter)
  throws IOException;

}

// Mutable holder for one render's arguments. renderNoFlush fills it and the implementation's
// constructor reads it, so each render overwrites the values from the previous one.
public static class ImplData extends com.wellerix.server.web.cmf.ClustersBase.ImplData {
  private DbService m_service;
  public void setService(final DbService service)
  {
    m_service = service;
  }
  public DbService getService()
  {
    return m_service;
  }
  private String m_nameserviceName;
  public void setNameserviceName(final String nameserviceName)
  {
    m_nameserviceName = nameserviceName;
  }
  public String getNameserviceName()
  {
    return m_nameserviceName;
  }
  private HealthTestDescriptor m_healthTest;
  public void setHealthTest(final HealthTestDescriptor healthTest)
  {
    m_healthTest = healthTest;
  }
  public HealthTestDescriptor getHealthTest()
  {
    return m_healthTest;
  }
  private TimeControlModel m_timeControlModel;
  public void setTimeControlModel(final TimeControlModel timeControlModel)
  {
    m_timeControlModel = timeControlModel;
  }
  public TimeControlModel getTimeControlModel()
  {
    return m_timeControlModel;
  }
  private HealthAdvice m_advice;
  public void setAdvice(final HealthAdvice advice)
  {
    m_advice = advice;
  }
  public HealthAdvice getAdvice()
  {
    return m_advice;
  }
  private List<ActionItem> m_actionItems;
  public void setActionItems(final List<ActionItem> actionItems)
  {
    m_actionItems = actionItems;
  }
  public List<ActionItem> getActionItems()
  {
    return m_actionItems;
  }
  private View m_view;
  public void setView(final View view)
  {
    m_view = view;
  }
  public View getView()
  {
    return m_view;
  }
  private AlarmConfig m_alarmConfig;
  public void setAlarmConfig(final AlarmConfig alarmConfig)
  {
    m_alarmConfig = alarmConfig;
  }
  public AlarmConfig getAlarmConfig()
  {
    return m_alarmConfig;
  }
  private Map<String,String> m_viewContext;
  public void setViewContext(final Map<String,String> viewContext)
  {
    m_viewContext = viewContext;
  }
  public Map<String,String> getViewContext()
  {
    return m_viewContext;
  }
  private String m_editTriggerUrl;
  public void setEditTriggerUrl(final String editTriggerUrl)
  {
    m_editTriggerUrl = editTriggerUrl;
  }
  public String getEditTriggerUrl()
  {
    return m_editTriggerUrl;
  }
  private String m_smonStatusUrl;
  public void setSmonStatusUrl(final String smonStatusUrl)
  {
    m_smonStatusUrl = smonStatusUrl;
  }
  public String getSmonStatusUrl()
  {
    return m_smonStatusUrl;
  }
  private List<com.wellerix.server.web.common.Link> m_breadcrumbs;
  /**
   * Records whether setBreadcrumbs was ever called, even with null, so the implementation can tell
   * an explicit value from an untouched default.
   */
  private boolean m_breadcrumbs__IsNotDefault;
  /**
   * Setting any value, null included, marks breadcrumbs as given, so the implementation's default
   * step leaves it alone.
   */
  public void setBreadcrumbs(final List<com.wellerix.server.web.common.Link> breadcrumbs)
  {
    m_breadcrumbs = breadcrumbs;
    m_breadcrumbs__IsNotDefault = true;
  }
  public List<com.wellerix.server.web.common.Link> getBreadcrumbs()
  {
    return m_breadcrumbs;
  }
  public boolean getBreadcrumbs__IsNotDefault()
  {
    return m_breadcrumbs__IsNotDefault;
  }
}
// Fluent setter that returns this, so it can be chained before render; the value has to be in
// ImplData before renderNoFlush builds the implementation.
final public ServiceHealthDetailsPage setBreadcrumbs(final List<com.wellerix.server.web.common.Link> breadcrumbs) {
  getImplData().setBreadcrumbs(breadcrumbs);
  return this;
}


  // Uses the caller's template manager instead of the default one.
  public ServiceHealthDetailsPage(org.jamon.TemplateManager p_manager)
    {
        super(p_manager);
    }

  protected ServiceHealthDetailsPage(String p_path)
  {
    super(p_path);
  }

  // The path is the template's location, which the template manager uses to find the
  // implementation.
  public ServiceHealthDetailsPage()
  {
    super("/com/wellerix/server/web/cmf/health/ServiceHealthDetailsPage");
  }

  // Overriding this makes the base class hold this subclass's ImplData, which keeps the cast in
  // getImplData valid.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  public ImplData getImplData()
  {
    return ((ImplData) (super.getImplData()));
  }

  // Looks up the constructor that takes a TemplateManager and ImplData by reflection. Runtime
  // exceptions are rethrown unchanged, and checked ones such as a missing constructor are wrapped
  // in a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }

  // Default path, which builds ServiceHealthDetailsPageImpl directly with no reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ServiceHealthDetailsPageImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments and defers the write; nothing is stored in ImplData until renderTo
  // runs, and that call also flushes the writer.
  public org.jamon.Renderer makeRenderer(final DbService service, final String nameserviceName, final HealthTestDescriptor healthTest, final TimeControlModel timeControlModel, final HealthAdvice advice, final List<ActionItem> actionItems, final View view, final AlarmConfig alarmConfig, final Map<String,String> viewContext, final String editTriggerUrl, final String smonStatusUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        ServiceHealthDetailsPage.this.render(jamonWriter, service, nameserviceName, healthTest, timeControlModel, advice, actionItems, view, alarmConfig, viewContext, editTriggerUrl, smonStatusUrl);
      }
    };
  }

  // Writes the whole page and then flushes, so output reaches the underlying stream before this
  // returns.
  public void render(final Writer jamonWriter, final DbService service, final String nameserviceName, final HealthTestDescriptor healthTest, final TimeControlModel timeControlModel, final HealthAdvice advice, final List<ActionItem> actionItems, final View view, final AlarmConfig alarmConfig, final Map<String,String> viewContext, final String editTriggerUrl, final String smonStatusUrl)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, nameserviceName, healthTest, timeControlModel, advice, actionItems, view, alarmConfig, viewContext, editTriggerUrl, smonStatusUrl);
    jamonWriter.flush();
  }

  // Every argument has to be copied into ImplData before the implementation is built, because its
  // constructor reads the values only once into final fields.
  public void renderNoFlush(final Writer jamonWriter, final DbService service, final String nameserviceName, final HealthTestDescriptor healthTest, final TimeControlModel timeControlModel, final HealthAdvice advice, final List<ActionItem> actionItems, final View view, final AlarmConfig alarmConfig, final Map<String,String> viewContext, final String editTriggerUrl, final String smonStatusUrl)
    throws IOException
  {
    ImplData implData = getImplData();
    
    implData.setService(service);
    
    implData.setNameserviceName(nameserviceName);
    
    implData.setHealthTest(healthTest);
    
    implData.setTimeControlModel(timeControlModel);
    
    implData.setAdvice(advice);
    
    implData.setActionItems(actionItems);
    
    implData.setView(view);
    
    implData.setAlarmConfig(alarmConfig);
    
    implData.setViewContext(viewContext);
    
    implData.setEditTriggerUrl(editTriggerUrl);
    
    implData.setSmonStatusUrl(smonStatusUrl);
    
    // The template manager builds the implementation from this proxy, either through constructImpl
    // or through a subclass found by path.
    final Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after the write has finished, so the values from this call stay in ImplData for
    // the whole render.
    reset();
  }

  // Lets a ClustersBase layout render this page as its child. renderChild uses the no-flush path,
  // which leaves flushing to the enclosing renderer.
  public com.wellerix.server.web.cmf.ClustersBase.ParentRenderer makeParentRenderer(final DbService service, final String nameserviceName, final HealthTestDescriptor healthTest, final TimeControlModel timeControlModel, final HealthAdvice advice, final List<ActionItem> actionItems, final View view, final AlarmConfig alarmConfig, final Map<String,String> viewContext, final String editTriggerUrl, final String smonStatusUrl)
  {
    return new com.wellerix.server.web.cmf.ClustersBase.ParentRenderer()
    {
      // Each call re-stores the captured arguments, so the same ParentRenderer can render more
      // than once.
      final protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceHealthDetailsPage.this.renderNoFlush(jamonWriter, service, nameserviceName, healthTest, timeControlModel, advice, actionItems, view, alarmConfig, viewContext, editTriggerUrl, smonStatusUrl);
      }
    };
  }

}
