/*
 * Collects the arguments for one render, asks the template manager for an implementation and
 * resets once it has written. Optional values go in through chained setters before render, because
 * render sets the two required values and then builds the implementation from the data as it
 * stands. After a render the data starts over, so each call needs its optional values set again.
 * makeRenderer defers the same render until a writer is supplied.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;

/**
 * Proxy for the template that writes the log links of a role (its log at a point in time, and the
 * process's stdout and stderr). Required arguments are role and roleHandler; label and
 * timeControlModel are optional.
 */
@org.jamon.annotations.Template(
  signature="CF7784EF670AA34BB761F7D4A6328A60",
  requiredArguments={@org.jamon.annotations.Argument(name="role", type="DbRole"), @org.jamon.annotations.Argument(name="roleHandler", type="RoleHandler")},
  optionalArguments={@org.jamon.annotations.Argument(name="label", type="String"), @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel")}
)
public class RoleLogLinks
  extends org.jamon.AbstractTemplateProxy
{

  // Holds the arguments for a single render; the implementation reads them in its constructor.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setRole(DbRole role) { m_role = role; }
    private DbRole m_role;
    public DbRole getRole() { return m_role; }

    public void setRoleHandler(RoleHandler roleHandler) { m_roleHandler = roleHandler; }
    private RoleHandler m_roleHandler;
    public RoleHandler getRoleHandler() { return m_roleHandler; }

    /**
     * Setting the label also marks it as given, so an explicit null stays null instead of being
     * replaced by the default label.
     */
    public void setLabel(String label)
    {
      m_label = label;
      m_label__IsNotDefault = true;
    }
    private String m_label;
    public String getLabel() { return m_label; }
    /**
     * Starts false; only the setter turns it true, and nothing here turns it back.
     */
    private boolean m_label__IsNotDefault;
    public boolean getLabel__IsNotDefault() { return m_label__IsNotDefault; }

    public void setTimeControlModel(TimeControlModel timeControlModel)
    {
      m_timeControlModel = timeControlModel;
      m_timeControlModel__IsNotDefault = true;
    }
    private TimeControlModel m_timeControlModel;
    public TimeControlModel getTimeControlModel() { return m_timeControlModel; }
    private boolean m_timeControlModel__IsNotDefault;
    public boolean getTimeControlModel__IsNotDefault() { return m_timeControlModel__IsNotDefault; }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter) throws IOException;
  }

  // The proxy base calls this to create its data holder, so getImplData's cast below always finds
  // this ImplData type.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData(); }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  public RoleLogLinks(org.jamon.TemplateManager p_manager) { super(p_manager); }

  protected RoleLogLinks(String p_path) { super(p_path); }

  public RoleLogLinks()
  {
    super("/com/wellerix/server/web/cmf/include/RoleLogLinks");
  }

  // Returns this proxy so calls can be chained, for example new
  // RoleLogLinks().setLabel(x).render(w, role, handler); the value lasts only until that render
  // resets the proxy.
  public final RoleLogLinks setLabel(String p_label)
  {
    getImplData().setLabel(p_label);
    return this;
  }

  public final RoleLogLinks setTimeControlModel(TimeControlModel p_timeControlModel)
  {
    getImplData().setTimeControlModel(p_timeControlModel);
    return this;
  }

  // Builds an implementation by reflection, which requires a public constructor taking
  // (TemplateManager, ImplData); a class without one fails with the lookup error wrapped.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, RoleLogLinks.ImplData.class }).newInstance(getTemplateManager(), getImplData());
    }
    catch(RuntimeException e)
    {
      // Runtime exceptions pass through unchanged, so only checked reflection failures get wrapped
      // below.
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Used when no other implementation class is chosen; it receives the same data object that the
    // setters filled.
    return new RoleLogLinksImpl(getTemplateManager(), getImplData());
  }

  // The role and handler are captured now, but nothing is written until renderTo, which then
  // renders and flushes.
  public org.jamon.Renderer makeRenderer(final DbRole role, final RoleHandler roleHandler) {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter) throws IOException {
        RoleLogLinks.this.render(jamonWriter, role, roleHandler);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, DbRole role, RoleHandler roleHandler) throws IOException {
    renderNoFlush(jamonWriter, role, roleHandler);
    // Flushing sets render apart from renderNoFlush, which leaves flushing to the caller so that
    // several pieces can be written before one flush.
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, DbRole role, RoleHandler roleHandler) throws IOException {
    ImplData implData = getImplData();
    // The required values are stored before the implementation is built, because its constructor
    // copies them into final fields.
    implData.setRole(role);
    implData.setRoleHandler(roleHandler);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the data for the next render; if the implementation throws, this line is not reached
    // and the values stay set.
    reset();
  }
}
