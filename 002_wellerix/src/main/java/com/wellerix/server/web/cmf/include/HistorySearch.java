/*
 * Proxy for a history-search template: the caller sets the optional service and entity types with
 * chained setters, then calls render with the required list of static filters. renderNoFlush
 * stores the filters in ImplData, asks the TemplateManager for an implementation, renders through
 * its Intf and then resets the proxy. ImplData is the shared state that carries every argument
 * from the setters to the implementation, which is built either by reflection or directly as
 * HistorySearchImpl.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.filter.Filter;

import java.io.Writer;
import java.util.List;

/**
 * Records the argument names and types: the filter list is required, and the service and entity
 * types are optional.
 */
@org.jamon.annotations.Template(
  signature="769135FF1A8707342A767FAB3A98B122",
  requiredArguments={@org.jamon.annotations.Argument(name="staticFilters", type="List<Filter>")},
  optionalArguments={@org.jamon.annotations.Argument(name="serviceType", type="String"), @org.jamon.annotations.Argument(name="entityType", type="String")}
)
public class HistorySearch
  extends org.jamon.AbstractTemplateProxy
{
  // Holds the arguments between the setter calls and rendering, and is handed to the
  // implementation's constructor.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * The required argument has no default flag, because render always sets it.
     */
    public void setStaticFilters(List<Filter> p_staticFilters)
    {
      m_staticFilters = p_staticFilters;
    }
    private List<Filter> m_staticFilters;
    public List<Filter> getStaticFilters()
    {
      return m_staticFilters;
    }

    /**
     * Setting the value marks it non-default even when null is passed, so the implementation can
     * tell an explicit null from an argument that was never set.
     */
    public void setServiceType(String p_serviceType)
    {
      m_serviceType = p_serviceType;
      m_serviceType__IsNotDefault = true;
    }
    private String m_serviceType;
    public String getServiceType()
    {
      return m_serviceType;
    }
    /**
     * Stays false until setServiceType is called.
     */
    private boolean m_serviceType__IsNotDefault;
    public boolean getServiceType__IsNotDefault()
    {
      return m_serviceType__IsNotDefault;
    }

    public void setEntityType(String p_entityType)
    {
      m_entityType = p_entityType;
      m_entityType__IsNotDefault = true;
    }
    private String m_entityType;
    public String getEntityType()
    {
      return m_entityType;
    }
    /**
     * Stays false until setEntityType is called.
     */
    private boolean m_entityType__IsNotDefault;
    public boolean getEntityType__IsNotDefault()
    {
      return m_entityType__IsNotDefault;
    }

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

  // Returns the proxy so calls can chain, for example setServiceType(t).setEntityType(e).render(w,
  // filters).
  public final HistorySearch setServiceType(String p_serviceType)
  {
    getImplData().setServiceType(p_serviceType);
    return this;
  }

  public final HistorySearch setEntityType(String p_entityType)
  {
    getImplData().setEntityType(p_entityType);
    return this;
  }

  protected HistorySearch(java.lang.String p_path)
  {
    super(p_path);
  }

  public HistorySearch(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Uses the template's own path for lookup by the default manager.
  public HistorySearch()
  {
    super("/com/wellerix/server/web/cmf/include/HistorySearch");
  }

  // Looks up a constructor taking (TemplateManager, ImplData). Unchecked exceptions are rethrown
  // as they are, while checked ones from the lookup or the call are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [ ] { getTemplateManager(), getImplData() });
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
    return new HistorySearchImpl(getTemplateManager(), getImplData());
  }

  // The renderer keeps the filter list, and each renderTo goes through render, so every call also
  // flushes the writer.
  public org.jamon.Renderer makeRenderer(final List<Filter> staticFilters)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws java.io.IOException
      {
        HistorySearch.this.render(jamonWriter, staticFilters);
      }

    };
  }

  public void render(Writer jamonWriter, List<Filter> staticFilters)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, staticFilters);
    // Flushing is done only here, so nested renders through renderNoFlush leave flushing to the
    // outer caller.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, List<Filter> staticFilters)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The filters must be stored before constructImpl, because the implementation receives this
    // ImplData.
    implData.setStaticFilters(staticFilters);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // The reset comes after rendering so that arguments set for this call do not carry into the
    // next; if rendering throws, it is never reached.
    reset();
  }


  // The contract the implementation class fulfils, and what renderNoFlush casts the constructed
  // instance to.
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws java.io.IOException;
  }
}
