/*
 * Defines the abstract activities layout layer that sits between SimpleBase and the activity page
 * templates. It adds a required service argument and optional breadcrumbs and timeControlModel
 * arguments, all held in ImplData until the implementation is built. Each optional value carries
 * an IsNotDefault flag, so defaults are later applied only to arguments the caller never set.
 * ParentRenderer lets a child template render inside this layout: its makeParentRenderer wraps the
 * child's callback so that it fits the callback SimpleBase.ParentRenderer expects.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.SimpleBase;
import com.wellerix.server.web.common.TimeControlModel;

import java.util.List;

@org.jamon.annotations.Template(
  signature = "AC818C6D5B8FAF4A27CB94D5CDB00EF3",
  inheritanceDepth = 2,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "service", type = "DbService")},
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
    @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel")},
  methods = {
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "bodyclass")})
public abstract class ActivitiesBase
  extends SimpleBase
{

  public ActivitiesBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ActivitiesBase(String p_path)
  {
    super(p_path);
  }

  // ActivitiesBaseImpl's constructor reads these argument values, so every setter must run before
  // the implementation is constructed.
  public static class ImplData
    extends SimpleBase.ImplData
  {

    public void setService(DbService service)
    {
      m_service = service;
    }
    /**
     * Required argument, so it has no IsNotDefault flag and is never given a default.
     */
    private DbService m_service;
    public DbService getService()
    {
      return m_service;
    }

    public void setBreadcrumbs(List<Link> breadcrumbs)
    {
      m_breadcrumbs = breadcrumbs;
      // The flag is raised even for a null value, so an explicit null is kept rather than replaced
      // by the default.
      m_breadcrumbs__IsNotDefault = true;
    }
    private List<Link> m_breadcrumbs;
    public List<Link> getBreadcrumbs()
    {
      return m_breadcrumbs;
    }
    /**
     * Stays false until setBreadcrumbs runs; ActivitiesBaseImpl reads it to decide whether to
     * apply the default.
     */
    private boolean m_breadcrumbs__IsNotDefault;
    public boolean getBreadcrumbs__IsNotDefault()
    {
      return m_breadcrumbs__IsNotDefault;
    }

    public void setTimeControlModel(TimeControlModel timeControlModel)
    {
      m_timeControlModel = timeControlModel;
      m_timeControlModel__IsNotDefault = true;
    }
    private TimeControlModel m_timeControlModel;
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
    /**
     * Works like the breadcrumbs flag and is checked in the same way when defaults are filled.
     */
    private boolean m_timeControlModel__IsNotDefault;
    public boolean getTimeControlModel__IsNotDefault()
    {
      return m_timeControlModel__IsNotDefault;
    }

  }

  @Override
  public ImplData getImplData()
  {
    // The cast succeeds only when the stored ImplData is this class or a subclass such as
    // ActivityBase.ImplData; otherwise it throws ClassCastException.
    return (ImplData) super.getImplData();
  }

  // Each setter forwards to the enclosing template and returns this renderer, so a child can chain
  // options before rendering.
  public abstract class ParentRenderer
  {
    protected ParentRenderer() {}

    public final ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      ActivitiesBase.this.setLoggedIn(p_loggedIn);
      return this;
    }

    public final ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      ActivitiesBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }

    public final ParentRenderer setBreadcrumbs(List<Link> p_breadcrumbs)
    {
      ActivitiesBase.this.setBreadcrumbs(p_breadcrumbs);
      return this;
    }

    public final ParentRenderer setTimeControlModel(TimeControlModel p_timeControlModel)
    {
      ActivitiesBase.this.setTimeControlModel(p_timeControlModel);
      return this;
    }

    /**
     * Captures service and returns a SimpleBase.ParentRenderer whose one-argument renderChild
     * calls this renderer's two-argument version, so each layer adds back its own required
     * argument.
     */
    public SimpleBase.ParentRenderer makeParentRenderer(
      final DbService service)
    {
      return new SimpleBase.ParentRenderer() {
        @Override
        protected void renderChild(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          ActivitiesBase.ParentRenderer.this.renderChild(jamonWriter, service);
        }
      };
    }

    /**
     * Implemented by the child template; it writes the body that appears inside this layout.
     */
    abstract protected void renderChild(
      java.io.Writer jamonWriter,
      DbService service)
      throws java.io.IOException;
  }

  // The value goes into ImplData, not into the protected field below, and returns this for
  // chaining.
  public final ActivitiesBase setBreadcrumbs(List<Link> p_breadcrumbs)
  {
    getImplData().setBreadcrumbs(p_breadcrumbs);
    return this;
  }

  protected List<Link> breadcrumbs;

  public final ActivitiesBase setTimeControlModel(TimeControlModel p_timeControlModel)
  {
    getImplData().setTimeControlModel(p_timeControlModel);
    return this;
  }

  protected TimeControlModel timeControlModel;

  public interface Intf
    extends SimpleBase.Intf
  {

  }

}
