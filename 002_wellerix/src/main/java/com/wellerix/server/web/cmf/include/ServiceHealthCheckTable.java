/*
 * Holds the arguments for the health-test table template and hands them to
 * ServiceHealthCheckTableImpl, which writes the markup. Callers first set any optional values (id,
 * role, links, host, service) through the chained setters. They then call render or renderNoFlush
 * with the three required values. Those calls store the values in the shared ImplData, ask the
 * TemplateManager to build an implementation from it, render, and call reset. Because ImplData is
 * the one state shared between proxy and implementation, optional setters must run before the
 * render call that should see them.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;
import org.joda.time.Instant;

@Template(
    signature = "343D407251F0461B173E7EB2AD1585BD",
    requiredArguments = {
  @Argument(name = "instant", type = "Instant"),
  @Argument(name = "currentMode", type = "boolean"),
  @Argument(name = "key", type = "String") },
    optionalArguments = {
  @Argument(name = "id", type = "String"),
  @Argument(name = "role", type = "DbRole"),
  @Argument(name = "smonLink", type = "String"),
  @Argument(name = "hmonLink", type = "String"),
  @Argument(name = "host", type = "DbHost"),
  @Argument(name = "service", type = "DbService") })
public class ServiceHealthCheckTable extends AbstractTemplateProxy {
  protected String id;

  protected DbRole role;

  protected String smonLink;

  protected String hmonLink;

  protected DbHost host;

  protected DbService service;

  // Carries every argument from this proxy to the implementation's constructor. Each optional
  // argument is paired with an __IsNotDefault flag so the implementation can tell an unset value
  // from one set on purpose.
  public static class ImplData extends AbstractTemplateProxy.ImplData {
    private Instant m_instant;

    public void setInstant(Instant instant) {
      m_instant = instant;
    }

    public Instant getInstant() {
      return m_instant;
    }

    private boolean m_currentMode;

    public void setCurrentMode(boolean currentMode) {
      m_currentMode = currentMode;
    }

    public boolean getCurrentMode() {
      return m_currentMode;
    }

    private String m_key;

    public void setKey(String key) {
      m_key = key;
    }

    public String getKey() {
      return m_key;
    }

    private String m_id;

    /**
     * Set to true by setId even when the id passed is null. An explicit null is therefore kept,
     * and the implementation's "healthCheckTable" default is not applied.
     */
    private boolean m_id__IsNotDefault;

    public void setId(String id) {
      m_id = id;
      m_id__IsNotDefault = true;
    }

    public String getId() {
      return m_id;
    }

    public boolean getId__IsNotDefault() {
      return m_id__IsNotDefault;
    }

    private DbRole m_role;

    private boolean m_role__IsNotDefault;

    public void setRole(DbRole role) {
      m_role = role;
      m_role__IsNotDefault = true;
    }

    public DbRole getRole() {
      return m_role;
    }

    public boolean getRole__IsNotDefault() {
      return m_role__IsNotDefault;
    }

    private String m_smonLink;

    private boolean m_smonLink__IsNotDefault;

    public void setSmonLink(String smonLink) {
      m_smonLink = smonLink;
      m_smonLink__IsNotDefault = true;
    }

    public String getSmonLink() {
      return m_smonLink;
    }

    public boolean getSmonLink__IsNotDefault() {
      return m_smonLink__IsNotDefault;
    }

    private String m_hmonLink;

    private boolean m_hmonLink__IsNotDefault;

    public void setHmonLink(String hmonLink) {
      m_hmonLink = hmonLink;
      m_hmonLink__IsNotDefault = true;
    }

    public String getHmonLink() {
      return m_hmonLink;
    }

    public boolean getHmonLink__IsNotDefault() {
      return m_hmonLink__IsNotDefault;
    }

    private DbHost m_host;

    private boolean m_host__IsNotDefault;

    public void setHost(DbHost host) {
      m_host = host;
      m_host__IsNotDefault = true;
    }

    public DbHost getHost() {
      return m_host;
    }

    public boolean getHost__IsNotDefault() {
      return m_host__IsNotDefault;
    }

    private DbService m_service;

    private boolean m_service__IsNotDefault;

    public void setService(DbService service) {
      m_service = service;
      m_service__IsNotDefault = true;
    }

    public DbService getService() {
      return m_service;
    }

    public boolean getService__IsNotDefault() {
      return m_service__IsNotDefault;
    }
  }

  public interface Intf extends AbstractTemplateProxy.Intf {
    void renderNoFlush(final Writer jamonWriter) throws IOException;

  }

  // The base class gets its holder from this factory. Returning this subtype is what lets
  // getImplData below cast without failing.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ServiceHealthCheckTable.ImplData();
  }

  @Override
  public ServiceHealthCheckTable.ImplData getImplData() {
    return (ServiceHealthCheckTable.ImplData) super.getImplData();
  }

  public ServiceHealthCheckTable(TemplateManager p_manager) {
    super(p_manager);
  }

  protected ServiceHealthCheckTable(String p_path) {
    super(p_path);
  }

  // Identifies the template by its path. The TemplateManager resolves that path to an
  // implementation.
  public ServiceHealthCheckTable() {
    super("/com/wellerix/server/web/cmf/include/ServiceHealthCheckTable");
  }

  // Each optional setter writes into the current ImplData and returns this so calls can chain.
  // Values set after a render are lost to that render, because renderNoFlush calls reset once it
  // has written.
  public final ServiceHealthCheckTable setId(String p_id) {
    getImplData().setId(p_id);
    return this;
  }

  public final ServiceHealthCheckTable setRole(DbRole p_role) {
    getImplData().setRole(p_role);
    return this;
  }

  public final ServiceHealthCheckTable setSmonLink(String p_smonLink) {
    getImplData().setSmonLink(p_smonLink);
    return this;
  }

  public final ServiceHealthCheckTable setHmonLink(String p_hmonLink) {
    getImplData().setHmonLink(p_hmonLink);
    return this;
  }

  public final ServiceHealthCheckTable setHost(DbHost p_host) {
    getImplData().setHost(p_host);
    return this;
  }

  public final ServiceHealthCheckTable setService(DbService p_service) {
    getImplData().setService(p_service);
    return this;
  }

  // Builds a replacement implementation class by reflection, through its (TemplateManager,
  // ImplData) constructor, so it sees the same argument values. Runtime exceptions pass through
  // unchanged, and checked reflection failures are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
      Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class
          .getConstructor(
              new Class[] { org.jamon.TemplateManager.class,
                  ServiceHealthCheckTable.ImplData.class }).newInstance(
              new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    // Default path: builds the implementation in this package directly from the current arguments.
    return new ServiceHealthCheckTableImpl(getTemplateManager(), getImplData());
  }

  // Captures the required arguments and defers the work. renderTo goes through render, so the
  // writer is flushed each time the Renderer is used.
  public Renderer makeRenderer(final Instant instant, final boolean currentMode, final String key) {
    return new AbstractRenderer() {
      public void renderTo(final Writer jamonWriter) throws IOException {
        ServiceHealthCheckTable.this.render(jamonWriter, instant, currentMode, key);
      }
    };
  }

  // Same output as renderNoFlush, then flushes the writer.
  public void render(final Writer jamonWriter, final Instant instant, final boolean currentMode, final String key) throws IOException {
    renderNoFlush(jamonWriter, instant, currentMode, key);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter, final Instant instant, final boolean currentMode, final String key) throws IOException {
    ServiceHealthCheckTable.ImplData implData = getImplData();
    implData.setInstant(instant);
    implData.setCurrentMode(currentMode);
    implData.setKey(key);
    // The manager calls back one of the constructImpl overloads above. The implementation's
    // constructor copies the ImplData values, including the three just set.
    ServiceHealthCheckTable.Intf instance = (ServiceHealthCheckTable.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after the output is written. Optional values set for this render do not carry into
    // the next one.
    reset();
  }

}
