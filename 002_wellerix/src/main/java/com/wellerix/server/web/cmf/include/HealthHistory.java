/*
 * Proxy through which callers render the health-history include. Optional role, host and service
 * are set fluently on the proxy's ImplData. render or renderNoFlush then stores the two required
 * arguments in that same ImplData, asks the TemplateManager to build the implementation, and
 * renders it. Because every argument travels through that one ImplData, the optional setters must
 * be called before the render call they should affect.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.TimeControlModel;

@org.jamon.annotations.Template(
  signature = "FCA625230E7B15CE6C5B839B03887D29",
  requiredArguments =
  {
    @org.jamon.annotations.Argument(name = "healthHistoryElementId", type = "String"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel")
  },
  optionalArguments =
  {
    @org.jamon.annotations.Argument(name = "role", type = "DbRole"),
    @org.jamon.annotations.Argument(name = "host", type = "DbHost"),
    @org.jamon.annotations.Argument(name = "service", type = "DbService")
  })
public class HealthHistory
  extends org.jamon.AbstractTemplateProxy
{
  // Carries all arguments to the implementation. Required values are plain fields. Each optional
  // value is paired with an __IsNotDefault flag, so the implementation can tell a value that was
  // never set from one that was supplied.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setHealthHistoryElementId(final String p_healthHistoryElementId)
    {
      m_healthHistoryElementId = p_healthHistoryElementId;
    }
    private String m_healthHistoryElementId;
    public String getHealthHistoryElementId()
    {
      return m_healthHistoryElementId;
    }
    public void setTimeControlModel(final TimeControlModel p_timeControlModel)
    {
      m_timeControlModel = p_timeControlModel;
    }
    private TimeControlModel m_timeControlModel;
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
    public void setRole(final DbRole p_role)
    {
      m_role = p_role;
      // The flag is set even when p_role is null, so setRole(null) counts as supplied; the same
      // holds for host and service below.
      m_role__IsNotDefault = true;
    }
    private DbRole m_role;
    public DbRole getRole()
    {
      return m_role;
    }
    private boolean m_role__IsNotDefault;
    public boolean getRole__IsNotDefault()
    {
      return m_role__IsNotDefault;
    }
    public void setHost(final DbHost p_host)
    {
      m_host = p_host;
      m_host__IsNotDefault = true;
    }
    private DbHost m_host;
    public DbHost getHost()
    {
      return m_host;
    }
    private boolean m_host__IsNotDefault;
    public boolean getHost__IsNotDefault()
    {
      return m_host__IsNotDefault;
    }
    public void setService(final DbService p_service)
    {
      m_service = p_service;
      m_service__IsNotDefault = true;
    }
    private DbService m_service;
    public DbService getService()
    {
      return m_service;
    }
    private boolean m_service__IsNotDefault;
    public boolean getService__IsNotDefault()
    {
      return m_service__IsNotDefault;
    }
  }
  // The object returned by the TemplateManager is cast to this interface in renderNoFlush, so the
  // implementation class must implement it.
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Supplies the ImplData subclass that getImplData casts back to; returning any other type would
  // make that cast fail.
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
  
  public HealthHistory(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected HealthHistory(String p_path)
  {
    super(p_path);
  }
  
  public HealthHistory()
  {
    super("/com/wellerix/server/web/cmf/include/HealthHistory");
  }
  
  // Each setter writes straight into ImplData and returns this for chaining, e.g. new
  // HealthHistory(manager).setHost(h).render(writer, id, model).
  public final HealthHistory setRole(final DbRole p_role)
  {
    getImplData().setRole(p_role);
    return this;
  }
  protected DbRole role;
  public final HealthHistory setHost(final DbHost p_host)
  {
    getImplData().setHost(p_host);
    return this;
  }
  protected DbHost host;
  public final HealthHistory setService(final DbService p_service)
  {
    getImplData().setService(p_service);
    return this;
  }
  protected DbService service;

  // Reflectively calls the given class's (TemplateManager, ImplData) constructor, the shape
  // HealthHistoryImpl has. Runtime exceptions pass through unchanged. Checked ones, such as
  // NoSuchMethodException when the class lacks that constructor, are wrapped in a
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(org.jamon.TemplateManager.class, ImplData.class).newInstance(getTemplateManager(), getImplData());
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
    return new HealthHistoryImpl(getTemplateManager(), getImplData());
  }
  
  // Captures only the two required arguments and defers rendering until renderTo. Optional values
  // are read from ImplData at that later time, not when the renderer is made.
  public org.jamon.Renderer makeRenderer(final String healthHistoryElementId, final TimeControlModel timeControlModel)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HealthHistory.this.render(jamonWriter, healthHistoryElementId, timeControlModel);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final String healthHistoryElementId, final TimeControlModel timeControlModel)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, healthHistoryElementId, timeControlModel);
    // Flushes after the whole include is written; renderNoFlush leaves flushing to the caller.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final String healthHistoryElementId, final TimeControlModel timeControlModel)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // These must be set before the implementation is constructed, because its constructor copies
    // every argument out of ImplData.
    implData.setHealthHistoryElementId(healthHistoryElementId);
    implData.setTimeControlModel(timeControlModel);
    ((Intf) getTemplateManager().constructImpl(this)).renderNoFlush(jamonWriter);
    // Runs only after a successful render; if rendering throws, reset is skipped and ImplData
    // keeps the values written above.
    reset();
  }

}
