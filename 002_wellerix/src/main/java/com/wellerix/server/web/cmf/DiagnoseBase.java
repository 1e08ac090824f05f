/*
 * Abstract Jamon proxy for the diagnostics pages. It reuses SimpleBase's six optional arguments
 * and four methods, narrows getImplData to its own ImplData, and offers a ParentRenderer through
 * which an extending template sets those arguments and supplies its body. ImplData and Intf are
 * both empty, which gives this level of the template chain types of its own.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.SimpleBase;

/**
 * Abstract base of the diagnostics pages (events and their reports); subclasses supply the body
 * through child_render_3. It adds no arguments to SimpleBase.
 */
@org.jamon.annotations.Template(
  signature = "5B1C0E6F2A7D4E1B9C3D8A6F0E2B4C7D",
  optionalArguments = {
    @org.jamon.annotations.Argument(name="pageId", type="String"),
    @org.jamon.annotations.Argument(name="pageClass", type="String"),
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String") },
  inheritanceDepth = 2,
  methods = {
    @org.jamon.annotations.Method(name="bodyclass"),
    @org.jamon.annotations.Method(name="renderTitleBar"),
    @org.jamon.annotations.Method(name="pageclass"),
    @org.jamon.annotations.Method(name="title") })
public abstract class DiagnoseBase
  extends SimpleBase
{
  // Hands the template manager to SimpleBase; this level keeps no state of its own.
  public DiagnoseBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected DiagnoseBase(String p_path)
  {
    super(p_path);
  }

  public static class ImplData extends SimpleBase.ImplData {
  }

  public interface Intf
    extends SimpleBase.Intf
  {
  }

  // Narrows the inherited ImplData to this level's type with a cast.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Each setter writes through to the enclosing DiagnoseBase and returns this, so calls can be
  // chained before rendering.
  public abstract class ParentRenderer
  {
    protected ParentRenderer() { }

    public final ParentRenderer setPageId(String p_pageId)
    {
      DiagnoseBase.this.setPageId(p_pageId);
      return this;
    }
    public final ParentRenderer setPageClass(String p_pageClass)
    {
      DiagnoseBase.this.setPageClass(p_pageClass);
      return this;
    }
    public final ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      DiagnoseBase.this.setLoggedIn(p_loggedIn);
      return this;
    }
    public final ParentRenderer setAllowNoLicense(boolean p_allowNoLicense)
    {
      DiagnoseBase.this.setAllowNoLicense(p_allowNoLicense);
      return this;
    }
    public final ParentRenderer setBodyClass(String p_bodyClass)
    {
      DiagnoseBase.this.setBodyClass(p_bodyClass);
      return this;
    }
    public final ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      DiagnoseBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }
    protected abstract void renderChild(java.io.Writer jamonWriter)
      throws java.io.IOException;

    /**
     * Wraps this renderer as a SimpleBase.ParentRenderer, so SimpleBase's frame writes the
     * extending template's body where it expects the child.
     */
    public SimpleBase.ParentRenderer makeParentRenderer()
    {
      return new SimpleBase.ParentRenderer()
      {
        @Override
        protected void renderChild(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          // ParentRenderer.this names the outer renderer; an unqualified call would resolve to the
          // anonymous class's own renderChild and call itself forever.
          ParentRenderer.this.renderChild(jamonWriter);
        }
      };
    }
  }
}
