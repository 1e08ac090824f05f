/*
 * Proxy for the health tests region. Callers may first set any of the optional subject, monitor
 * link and id arguments through the fluent setters, and then call render or renderNoFlush with the
 * required key. renderNoFlush stores the key, asks the template manager to build the
 * implementation from the ImplData, renders it and calls reset, so optional values do not carry
 * over into the next render. Each optional argument has an IsNotDefault flag that its setter
 * raises, which lets the implementation tell an explicit value, including null, from an unset one.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;

import java.io.IOException;

/**
 * Proxy for the health tests region of one role, service or host. The key is required; the
 * subject, the monitor links and the region id are optional.
 */
@org.jamon.annotations.Template(
  signature="25C48BC02FBF1C4332CA97A92440AFB0",
  requiredArguments={@org.jamon.annotations.Argument(name="key", type="String")},
  optionalArguments={@org.jamon.annotations.Argument(name="hmonLink", type="String"), @org.jamon.annotations.Argument(name="role", type="DbRole"), @org.jamon.annotations.Argument(name="smonLink", type="String"), @org.jamon.annotations.Argument(name="id", type="String"), @org.jamon.annotations.Argument(name="service", type="DbService"), @org.jamon.annotations.Argument(name="host", type="DbHost")}
)
public class HealthCheckTable
  extends org.jamon.AbstractTemplateProxy
{

  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * The key is required and is always set by renderNoFlush, so it has no IsNotDefault flag.
     */
    public void setKey(String key) { m_key = key; }
    private String m_key;
    public String getKey() { return m_key; }

    public void setHmonLink(String hmonLink)
    {
      m_hmonLink = hmonLink;
      // The flag is raised on every call, even when the value is null. An explicit null is
      // therefore still marked as not the default.
      m_hmonLink__IsNotDefault = true;
    }
    private String m_hmonLink;
    public String getHmonLink() { return m_hmonLink; }
    private boolean m_hmonLink__IsNotDefault;
    public boolean getHmonLink__IsNotDefault() { return m_hmonLink__IsNotDefault; }

    public void setRole(DbRole role)
    {
      m_role = role;
      m_role__IsNotDefault = true;
    }
    private DbRole m_role;
    public DbRole getRole() { return m_role; }
    private boolean m_role__IsNotDefault;
    public boolean getRole__IsNotDefault() { return m_role__IsNotDefault; }

    public void setSmonLink(String smonLink)
    {
      m_smonLink = smonLink;
      m_smonLink__IsNotDefault = true;
    }
    private String m_smonLink;
    public String getSmonLink() { return m_smonLink; }
    private boolean m_smonLink__IsNotDefault;
    public boolean getSmonLink__IsNotDefault() { return m_smonLink__IsNotDefault; }

    public void setId(String id)
    {
      m_id = id;
      m_id__IsNotDefault = true;
    }
    private String m_id;
    public String getId() { return m_id; }
    private boolean m_id__IsNotDefault;
    public boolean getId__IsNotDefault() { return m_id__IsNotDefault; }

    public void setService(DbService service)
    {
      m_service = service;
      m_service__IsNotDefault = true;
    }
    private DbService m_service;
    public DbService getService() { return m_service; }
    private boolean m_service__IsNotDefault;
    public boolean getService__IsNotDefault() { return m_service__IsNotDefault; }

    public void setHost(DbHost host)
    {
      m_host = host;
      m_host__IsNotDefault = true;
    }
    private DbHost m_host;
    public DbHost getHost() { return m_host; }
    private boolean m_host__IsNotDefault;
    public boolean getHost__IsNotDefault() { return m_host__IsNotDefault; }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter) throws IOException;
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData(); }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  public HealthCheckTable(org.jamon.TemplateManager p_manager) { super(p_manager); }

  protected HealthCheckTable(String p_path) { super(p_path); }

  public HealthCheckTable()
  {
    super("/com/wellerix/server/web/cmf/include/HealthCheckTable");
  }

  // Returns this so that optional arguments can be chained before render. Values set after a
  // render has reset the data apply only to the next render.
  public final HealthCheckTable setHmonLink(String p_hmonLink)
  {
    getImplData().setHmonLink(p_hmonLink);
    return this;
  }

  public final HealthCheckTable setRole(DbRole p_role)
  {
    getImplData().setRole(p_role);
    return this;
  }

  public final HealthCheckTable setSmonLink(String p_smonLink)
  {
    getImplData().setSmonLink(p_smonLink);
    return this;
  }

  public final HealthCheckTable setId(String p_id)
  {
    getImplData().setId(p_id);
    return this;
  }

  public final HealthCheckTable setService(DbService p_service)
  {
    getImplData().setService(p_service);
    return this;
  }

  public final HealthCheckTable setHost(DbHost p_host)
  {
    getImplData().setHost(p_host);
    return this;
  }

  // Builds a replacement implementation class through reflection. That class needs a public
  // (TemplateManager, HealthCheckTable.ImplData) constructor. Runtime exceptions pass through
  // unchanged, and checked reflection failures such as a missing constructor are wrapped in
  // RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, HealthCheckTable.ImplData.class }).newInstance(getTemplateManager(), getImplData());
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Default implementation, built directly from the current manager and argument data.
    return new HealthCheckTableImpl(getTemplateManager(), getImplData());
  }

  // Only the key is captured. The optional arguments are read from this proxy's ImplData when
  // renderTo runs, so they must be set beforehand, and the first render resets them.
  public org.jamon.Renderer makeRenderer(final String key) {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter) throws IOException {
        HealthCheckTable.this.render(jamonWriter, key);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final String key) throws IOException {
    renderNoFlush(jamonWriter, key);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final String key) throws IOException {
    ImplData implData = getImplData();
    implData.setKey(key);
    // The manager calls back into one of the constructImpl methods. The cast requires the result
    // to implement Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments, so the next call starts with no optional values set.
    reset();
  }
}
