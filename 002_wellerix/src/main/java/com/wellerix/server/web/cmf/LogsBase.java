/*
 * Template proxy for the abstract parent of the log pages. It adds no arguments of its own, so
 * ImplData and Intf only extend the ClustersBase types, and getImplData narrows the holder's type.
 * ParentRenderer lets a child page sit inside this frame: it turns itself into a
 * ClustersBase.ParentRenderer whose renderChild calls back into the child's renderChild.
 */
package com.wellerix.server.web.cmf;

/**
 * Parent template of the log pages: the cluster frame with the diagnostics tab selected and a
 * logs container around the child page.
 */
@org.jamon.annotations.Template(
  signature = "A3C5E7F9B1D2046813579BDF2468ACE0",
  inheritanceDepth = 3,
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String") },
  methods = {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title") }
)
public abstract class LogsBase
  extends ClustersBase
{
  public LogsBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected LogsBase(String p_path)
  {
    super(p_path);
  }

  public static class ImplData
    extends ClustersBase.ImplData
  {
  }

  public interface Intf
    extends ClustersBase.Intf
  {
  }

  @Override
  public ImplData getImplData()
  {
    // The cast relies on the concrete proxy having created its holder as this ImplData or a
    // subclass of it.
    return (ImplData) super.getImplData();
  }

  // Lets a log page render inside this frame; the setters forward to the enclosing proxy.
  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
    }

    /**
     * Returns this, so optional arguments can be chained before the parent renderer is made.
     */
    public final ParentRenderer setLoggedIn(final boolean p_loggedIn)
    {
      LogsBase.this.setLoggedIn(p_loggedIn);
      return this;
    }

    public final ParentRenderer setSelectedAppTab(final String p_selectedAppTab)
    {
      LogsBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }

    protected abstract void renderChild(final java.io.Writer jamonWriter)
      throws java.io.IOException;

    /**
     * Adapts this renderer to the next parent level. The returned ClustersBase renderer sends
     * renderChild back here, so the ClustersBase frame wraps whatever the subclass of this
     * renderer writes.
     */
    public ClustersBase.ParentRenderer makeParentRenderer()
    {
      return new ClustersBase.ParentRenderer()
      {
        @Override
        protected void renderChild(final java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          LogsBase.ParentRenderer.this.renderChild(jamonWriter);
        }
      };
    }
  }
}
