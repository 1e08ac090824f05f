/*
 * Proxy for the event search widget template, which carries its arguments into a separately
 * constructed implementation object. The two required arguments, timeRange and searchOnLoad, are
 * passed at render time. The six optional ones are set beforehand through chainable setters that
 * store them in ImplData and flag them as explicitly set. renderNoFlush writes the required
 * arguments into the same ImplData, asks the TemplateManager for an implementation, renders it,
 * and then calls reset(). Optional setters therefore have to run before render for their values to
 * reach the implementation.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.TimeRange;

import java.util.List;

import org.jamon.Renderer;
import org.jamon.annotations.Argument;

@org.jamon.annotations.Template(
  signature="D58887B41A320488627EEF0AE331E7ED",
  requiredArguments={@Argument(name="timeRange", type="TimeRange"), @Argument(name="searchOnLoad", type="boolean")},
  optionalArguments={@Argument(name="nameservice", type="String"), @Argument(name="dbRole", type="DbRole"), @Argument(name="types", type="List<String>"), @Argument(name="dbService", type="DbService"), @Argument(name="serviceNames", type="List<String>"), @Argument(name="dbHost", type="DbHost")}
)
public class EventSearchWidget
  extends org.jamon.AbstractTemplateProxy
{
  // Holds one render's arguments. Each optional setter also raises an __IsNotDefault flag, so the
  // implementation can tell an explicit null apart from never set. For example, setDbRole(null)
  // leaves getDbRole() null but getDbRole__IsNotDefault() true.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData {
    public void setTimeRange(TimeRange p_timeRange)
    {
      m_timeRange = p_timeRange;
    }
    private TimeRange m_timeRange;
    public TimeRange getTimeRange()
    {
      return m_timeRange;
    }
    public void setSearchOnLoad(boolean p_searchOnLoad)
    {
      m_searchOnLoad = p_searchOnLoad;
    }
    private boolean m_searchOnLoad;
    public boolean getSearchOnLoad()
    {
      return m_searchOnLoad;
    }
    public void setNameservice(String p_nameservice)
    {
      m_nameservice = p_nameservice;
      m_nameservice__IsNotDefault = true;
    }
    private String m_nameservice;
    public String getNameservice()
    {
      return m_nameservice;
    }
    /**
     * Stays false until setNameservice is called, even with null. Nothing shown here clears it
     * again.
     */
    private boolean m_nameservice__IsNotDefault;
    public boolean getNameservice__IsNotDefault()
    {
      return m_nameservice__IsNotDefault;
    }
    public void setDbRole(DbRole p_dbRole)
    {
      m_dbRole = p_dbRole;
      m_dbRole__IsNotDefault = true;
    }
    private DbRole m_dbRole;
    public DbRole getDbRole()
    {
      return m_dbRole;
    }
    private boolean m_dbRole__IsNotDefault;
    public boolean getDbRole__IsNotDefault()
    {
      return m_dbRole__IsNotDefault;
    }
    public void setTypes(List<String> p_types)
    {
      m_types = p_types;
      m_types__IsNotDefault = true;
    }
    private List<String> m_types;
    public List<String> getTypes()
    {
      return m_types;
    }
    private boolean m_types__IsNotDefault;
    public boolean getTypes__IsNotDefault()
    {
      return m_types__IsNotDefault;
    }
    public void setDbService(DbService p_dbService)
    {
      m_dbService = p_dbService;
      m_dbService__IsNotDefault = true;
    }
    private DbService m_dbService;
    public DbService getDbService()
    {
      return m_dbService;
    }
    private boolean m_dbService__IsNotDefault;
    public boolean getDbService__IsNotDefault()
    {
      return m_dbService__IsNotDefault;
    }
    public void setServiceNames(List<String> p_serviceNames)
    {
      m_serviceNames = p_serviceNames;
      m_serviceNames__IsNotDefault = true;
    }
    private List<String> m_serviceNames;
    public List<String> getServiceNames()
    {
      return m_serviceNames;
    }
    private boolean m_serviceNames__IsNotDefault;
    public boolean getServiceNames__IsNotDefault()
    {
      return m_serviceNames__IsNotDefault;
    }
    public void setDbHost(DbHost p_dbHost)
    {
      m_dbHost = p_dbHost;
      m_dbHost__IsNotDefault = true;
    }
    private DbHost m_dbHost;
    public DbHost getDbHost()
    {
      return m_dbHost;
    }
    private boolean m_dbHost__IsNotDefault;
    public boolean getDbHost__IsNotDefault()
    {
      return m_dbHost__IsNotDefault;
    }
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Supplies this template's ImplData subclass, which is what makes the cast in getImplData below
  // hold.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  
  public EventSearchWidget(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected EventSearchWidget(String p_path)
  {
    super(p_path);
  }
  
  // The no-argument form fixes the template path, so this proxy is looked up under its own package
  // path.
  public EventSearchWidget()
  {
    super("/com/wellerix/server/web/cmf/include/EventSearchWidget");
  }
  
  // Each optional setter delegates to ImplData and returns this, so calls can be chained before
  // render.
  public final EventSearchWidget setNameservice(String p_nameservice)
  {
    getImplData().setNameservice(p_nameservice);
    return this;
  }
  public final EventSearchWidget setDbRole(DbRole p_dbRole)
  {
    getImplData().setDbRole(p_dbRole);
    return this;
  }
  public final EventSearchWidget setTypes(List<String> p_types)
  {
    getImplData().setTypes(p_types);
    return this;
  }
  public final EventSearchWidget setDbService(DbService p_dbService)
  {
    getImplData().setDbService(p_dbService);
    return this;
  }
  public final EventSearchWidget setServiceNames(List<String> p_serviceNames)
  {
    getImplData().setServiceNames(p_serviceNames);
    return this;
  }
  public final EventSearchWidget setDbHost(DbHost p_dbHost)
  {
    getImplData().setDbHost(p_dbHost);
    return this;
  }
  
  // Builds an arbitrary implementation class by reflection. That class must have a public
  // (TemplateManager, ImplData) constructor. Runtime exceptions are rethrown unchanged, while
  // checked ones such as NoSuchMethodException are wrapped in RuntimeException.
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
  
  // Default construction always yields EventSearchWidgetImpl, sharing this proxy's ImplData.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new EventSearchWidgetImpl(getTemplateManager(), getImplData());
  }
  // The returned Renderer captures the two required arguments. Each renderTo call goes through
  // render, which also flushes the writer.
  public Renderer makeRenderer(final TimeRange timeRange, final boolean searchOnLoad) {
    return new org.jamon.AbstractRenderer() {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        EventSearchWidget.this.render(jamonWriter, timeRange, searchOnLoad);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final TimeRange timeRange, final boolean searchOnLoad)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, timeRange, searchOnLoad);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final TimeRange timeRange, final boolean searchOnLoad)
    throws java.io.IOException
  {
    // Required arguments go into the same ImplData as the optional ones before construction, so
    // the implementation sees all of them together.
    ImplData implData = getImplData();
    implData.setTimeRange(timeRange);
    implData.setSearchOnLoad(searchOnLoad);
    // The cast holds only if the manager returns an implementation that implements this template's
    // Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() runs only after rendering completes. If the implementation throws, it is skipped.
    reset();
  }
}
