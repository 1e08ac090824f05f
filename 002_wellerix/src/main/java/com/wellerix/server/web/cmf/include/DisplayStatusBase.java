/*
 * Declares the abstract proxy side of the status bar parent template. Its argument holder carries
 * the single currentMode flag. ParentRenderer lets a child template be rendered with currentMode
 * supplied only at render time: makeRenderer keeps the flag and later calls render, render calls
 * renderNoFlush and then flushes, and renderNoFlush hands off to the child's renderChild.
 */
package com.wellerix.server.web.cmf.include;

/**
 * Parent template of the cluster, service, role and host display status bars. The methods list
 * names the units the children override or call; currentMode is the one argument every child
 * passes on.
 */
@org.jamon.annotations.Template(signature="2F0D3C4AE9A1B7C85D6E4F3A1B2C9D70", requiredArguments={ @org.jamon.annotations.Argument(name="currentMode", type="boolean") }, methods={ @org.jamon.annotations.Method(name="renderMessageArea"), @org.jamon.annotations.Method(name="renderMaintenanceModeContent", requiredArguments={ @org.jamon.annotations.Argument(name="inEffectiveMaintenanceMode", type="boolean"), @org.jamon.annotations.Argument(name="inActualMaintenanceMode", type="boolean"), @org.jamon.annotations.Argument(name="maintenanceModeLink", type="Link") }), @org.jamon.annotations.Method(name="renderContainerClass"), @org.jamon.annotations.Method(name="renderMaintenanceMode"), @org.jamon.annotations.Method(name="renderMessageAreaContent", requiredArguments={ @org.jamon.annotations.Argument(name="status", type="DisplayStatus"), @org.jamon.annotations.Argument(name="url", type="String"), @org.jamon.annotations.Argument(name="message", type="String"), @org.jamon.annotations.Argument(name="currentMode", type="boolean") }), @org.jamon.annotations.Method(name="renderActionsMenu"), @org.jamon.annotations.Method(name="renderCommissionStateContent", requiredArguments={ @org.jamon.annotations.Argument(name="commissionState", type="CommissionState") }), @org.jamon.annotations.Method(name="renderCommissionState"), @org.jamon.annotations.Method(name="renderOutdatedConfig", requiredArguments={ @org.jamon.annotations.Argument(name="stalenessStatus", type="ConfigStalenessStatus"), @org.jamon.annotations.Argument(name="clientConfigsStalenessStatus", type="ConfigStalenessStatus"), @org.jamon.annotations.Argument(name="service", type="DbService") }) })
public abstract class DisplayStatusBase
  extends org.jamon.AbstractTemplateProxy
{
  // Builds the proxy from a template path, which is passed unchanged to the base proxy.
  protected DisplayStatusBase(String p_path)
  {
    super(p_path);
  }

  // Builds the proxy from a template manager, which the base proxy then uses to construct
  // implementations.
  public DisplayStatusBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Holds currentMode between the caller setting it and an implementation reading it; the boolean
  // stays false until setCurrentMode is called.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setCurrentMode(boolean p_currentMode)
    {
      m_currentMode = p_currentMode;
    }
    private boolean m_currentMode;
    public boolean getCurrentMode()
    {
      return m_currentMode;
    }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
  }

  @Override
  public ImplData getImplData()
  {
    // The cast succeeds only if the base proxy's data object is this ImplData or a subclass of it;
    // otherwise a ClassCastException is thrown.
    return (ImplData) (super.getImplData());
  }

  // Lets a child supply its own arguments while the caller gives currentMode at render time.
  public abstract class ParentRenderer
  {
    protected ParentRenderer() { }

    /**
     * Each child's renderer implements this to write its own output for the given mode, using
     * whatever other arguments it captured.
     */
    protected abstract void renderChild(java.io.Writer jamonWriter, boolean currentMode)
      throws java.io.IOException;

    public void render(java.io.Writer jamonWriter, boolean currentMode)
      throws java.io.IOException
    {
      // Writes everything first and then flushes once at the end; renderNoFlush leaves flushing to
      // the caller.
      renderNoFlush(jamonWriter, currentMode);
      jamonWriter.flush();
    }

    public void renderNoFlush(java.io.Writer jamonWriter, boolean currentMode)
      throws java.io.IOException
    {
      renderChild(jamonWriter, currentMode);
    }

    /**
     * currentMode is captured as a final value so that the returned renderer can run later; each
     * renderTo goes through render, so it also flushes.
     */
    public org.jamon.Renderer makeRenderer(final boolean currentMode)
    {
      return new org.jamon.AbstractRenderer()
      {
        public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
        {
          render(jamonWriter, currentMode);
        }
      };
    }
  }
}
