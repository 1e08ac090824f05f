/*
 * Renders the error page for a role whose activity-monitoring firehose cannot be reached, as a
 * Jamon template proxy on top of the ClustersBase page. A caller passes the throwable and the role
 * to render, renderNoFlush, makeRenderer or makeParentRenderer. The proxy stores them in its
 * ImplData and asks the template manager for an implementation object, which copies them in its
 * constructor. It then renders the page and resets the proxy, so the arguments must be set before
 * the implementation is built.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbRole;

/**
 * Jamon reads these argument lists and overridable sections; the two required arguments match, in
 * order, the parameters of every render method below.
 */
@org.jamon.annotations.Template(
  signature = "19FF819C1CA4F306665AF94386F48893",
  inheritanceDepth = 3,
  requiredArguments = { @org.jamon.annotations.Argument(name="e", type="Throwable"), @org.jamon.annotations.Argument(name="activityMonitoringRole", type="DbRole")  },
  optionalArguments = { @org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String")  },
  methods = { @org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="title")  }
)
public class ActivityFirehoseUnavailable
  extends com.wellerix.server.web.cmf.ClustersBase
{
  public ActivityFirehoseUnavailable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass supply its own template path.
  protected ActivityFirehoseUnavailable(String p_path)
  {
    super(p_path);
  }

  // Path under which the template manager finds this template.
  public ActivityFirehoseUnavailable()
  {
    super("/com/wellerix/server/web/cmon/ActivityFirehoseUnavailable");
  }

  // Carries e and the role from renderNoFlush to the implementation constructor; extending the
  // parent's ImplData keeps the inherited optional arguments in the same object.
  public static class ImplData extends com.wellerix.server.web.cmf.ClustersBase.ImplData
  {
    public void setE(Throwable e)
    {
      m_e = e;
    }
    private Throwable m_e;
    public Throwable getE()
    {
      return m_e;
    }
    public void setActivityMonitoringRole(DbRole activityMonitoringRole)
    {
      m_activityMonitoringRole = activityMonitoringRole;
    }
    private DbRole m_activityMonitoringRole;
    public DbRole getActivityMonitoringRole()
    {
      return m_activityMonitoringRole;
    }
  }
  public interface Intf extends com.wellerix.server.web.cmf.ClustersBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Returning this subclass is what makes the cast in getImplData hold.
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

  // Reflective construction needs a public (TemplateManager, ImplData) constructor; runtime
  // exceptions pass through unchanged, and checked reflection failures are wrapped.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e)
    {
      throw e;
    } catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ActivityFirehoseUnavailableImpl(this.getTemplateManager(), getImplData());
  }

  // The controller's exception handler wraps this in a model-and-view; each renderTo renders with
  // the captured arguments and flushes.
  public org.jamon.Renderer makeRenderer(final Throwable e, final DbRole activityMonitoringRole)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ActivityFirehoseUnavailable.this.render(jamonWriter, e, activityMonitoringRole);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final Throwable e, final DbRole activityMonitoringRole)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, e, activityMonitoringRole);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final Throwable e, final DbRole activityMonitoringRole)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setE(e);
    implData.setActivityMonitoringRole(activityMonitoringRole);
    // Runs only after both setters, because the implementation reads the arguments once, at
    // construction.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // For an enclosing template: renderChild writes without flushing, leaving the writer to the
  // parent.
  public ParentRenderer makeParentRenderer(final Throwable e, final DbRole activityMonitoringRole)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ActivityFirehoseUnavailable.this.renderNoFlush(jamonWriter, e, activityMonitoringRole);
      }
    };
  }
}
