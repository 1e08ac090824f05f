/*
 * Proxy for the ServiceChartsV2 template, which needs id, defaultView, view and key, and
 * optionally takes a role, service and host. Optional values go in beforehand through the chaining
 * setters, which store them in ImplData together with an IsNotDefault flag. render and
 * renderNoFlush copy the required values into that same ImplData. The template manager then builds
 * the implementation from it, renders the implementation and calls reset. The markup itself comes
 * from ServiceChartsV2Impl.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.view.View;

@org.jamon.annotations.Template(
    signature = "19852FCDE3F0DB81762D8949946EF38A",
    requiredArguments = {
        @org.jamon.annotations.Argument(name = "id", type = "String"),
        @org.jamon.annotations.Argument(name = "defaultView", type = "boolean"),
        @org.jamon.annotations.Argument(name = "view", type = "View"),
        @org.jamon.annotations.Argument(name = "key", type = "String") },
    optionalArguments = {
        @org.jamon.annotations.Argument(name = "role", type = "DbRole"),
        @org.jamon.annotations.Argument(name = "service", type = "DbService"),
        @org.jamon.annotations.Argument(name = "host", type = "DbHost") }
    )
public class ServiceChartsV2
  extends org.jamon.AbstractTemplateProxy
{

  // The setters below store optional values only in ImplData, not in these fields.
  protected DbRole role;
  protected DbService service;
  protected DbHost host;

  // Holds every argument for one render; the implementation is built from this object.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {

    private String m_id;
    public void setId(String id)
    {
      m_id = id;
    }
    public String getId()
    {
      return m_id;
    }

    private boolean m_defaultView;
    public void setDefaultView(boolean defaultView)
    {
      m_defaultView = defaultView;
    }
    public boolean getDefaultView()
    {
      return m_defaultView;
    }

    private View m_view;
    public void setView(View view)
    {
      m_view = view;
    }
    public View getView()
    {
      return m_view;
    }

    private String m_key;
    public void setKey(String key)
    {
      m_key = key;
    }
    public String getKey()
    {
      return m_key;
    }

    /**
     * Each optional argument pairs its value with a flag that any setter call raises. This lets an
     * explicit null be told apart from a value never set.
     */
    private DbRole m_role;
    private boolean m_role__IsNotDefault;
    public void setRole(DbRole p_role)
    {
      m_role = p_role;
      m_role__IsNotDefault = true;
    }
    public DbRole getRole()
    {
      return m_role;
    }
    public boolean getRole__IsNotDefault()
    {
      return m_role__IsNotDefault;
    }

    private DbService m_service;
    private boolean m_service__IsNotDefault;
    public void setService(DbService p_service)
    {
      m_service = p_service;
      m_service__IsNotDefault = true;
    }
    public DbService getService()
    {
      return m_service;
    }
    public boolean getService__IsNotDefault()
    {
      return m_service__IsNotDefault;
    }

    private DbHost m_host;
    private boolean m_host__IsNotDefault;
    public void setHost(DbHost p_host)
    {
      m_host = p_host;
      m_host__IsNotDefault = true;
    }
    public DbHost getHost()
    {
      return m_host;
    }
    public boolean getHost__IsNotDefault()
    {
      return m_host__IsNotDefault;
    }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException;
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ServiceChartsV2.ImplData();
  }

  @Override
  public ServiceChartsV2.ImplData getImplData()
  {
    return (ServiceChartsV2.ImplData) super.getImplData();
  }

  // Returns this so optional setters can be chained before rendering, e.g. new
  // ServiceChartsV2(manager).setRole(r).setHost(h).render(w, id, true, view, key).
  public final ServiceChartsV2 setRole(DbRole p_role)
  {
    getImplData().setRole(p_role);
    return this;
  }

  public final ServiceChartsV2 setService(DbService p_service)
  {
    getImplData().setService(p_service);
    return this;
  }

  public final ServiceChartsV2 setHost(DbHost p_host)
  {
    getImplData().setHost(p_host);
    return this;
  }

  // Reflectively builds an alternative implementation, which needs a public (TemplateManager,
  // ServiceChartsV2.ImplData) constructor. Checked reflection failures are wrapped in
  // RuntimeException, and runtime exceptions are rethrown unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
          .getConstructor(new Class [] { org.jamon.TemplateManager.class,  ServiceChartsV2.ImplData.class } )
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

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ServiceChartsV2Impl(getTemplateManager(), getImplData());
  }

  // Captures the four required arguments so that rendering with them is deferred until renderTo is
  // called.
  public org.jamon.Renderer makeRenderer(
    final String id, final boolean defaultView, final View view, final String key)
  {
    return new org.jamon.AbstractRenderer() {

      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter
        , id, defaultView, view, key);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter
    , final String id, final boolean defaultView, final View view, final String key)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter
        , id, defaultView, view, key);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter
    , final String id, final boolean defaultView, final View view, final String key)
    throws java.io.IOException
  {
    // Required arguments are written into the ImplData that already holds the optional ones, so
    // the implementation reads everything from one object.
    ServiceChartsV2.ImplData implData = getImplData();
    implData.setId(id);
    implData.setDefaultView(defaultView);
    implData.setView(view);
    implData.setKey(key);
    ServiceChartsV2.Intf instance;
    // The implementation is built here, after all arguments are in place; setting them after this
    // point would not affect this render.
    instance = (ServiceChartsV2.Intf) getTemplateManager().constructImpl(this );
    instance.renderNoFlush(jamonWriter
      );
    // reset runs after rendering, once the implementation has written its output.
    reset();
  }

  public ServiceChartsV2(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ServiceChartsV2(String p_path)
  {
    super(p_path);
  }

  // Default constructor that identifies the template by a fixed path string.
  public ServiceChartsV2()
  {
    super("/com/cloudera/server/web/cmf/include/ServiceChartsV2");
  }
}
