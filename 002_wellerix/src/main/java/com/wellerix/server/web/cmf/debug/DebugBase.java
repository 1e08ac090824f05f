/*
 * Abstract Jamon proxy layer shared by the debug pages DbInfo and DebugIndex. It adds no arguments
 * on top of SimpleBase. It supplies a ParentRenderer that lets a concrete page render as the child
 * of the SimpleBase wrapper. The renderer's setters forward optional arguments to the enclosing
 * proxy, so they end up in the ImplData the child later renders with.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.server.web.common.SimpleBase;

@org.jamon.annotations.Template(
    signature="58A0302A85348C18CA0DFC623D519528",
    inheritanceDepth=2,
    methods={
        @org.jamon.annotations.Method(name="bodyclass"),@org.jamon.annotations.Method(name="renderTitleBar"),@org.jamon.annotations.Method(name="pageclass"),@org.jamon.annotations.Method(name="title")},
    optionalArguments={
        @org.jamon.annotations.Argument(name="pageId", type="String"),@org.jamon.annotations.Argument(name="pageClass", type="String"),@org.jamon.annotations.Argument(name="loggedIn", type="boolean"),@org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),@org.jamon.annotations.Argument(name="bodyClass", type="String"),@org.jamon.annotations.Argument(name="selectedAppTab", type="String")})
public abstract class DebugBase
  extends SimpleBase
{
  public DebugBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected DebugBase(String p_path)
  {
    super(p_path);
  }

  // Declares no fields of its own; optional arguments such as selectedAppTab come from
  // SimpleBase.ImplData.
  public static class ImplData
    extends com.wellerix.server.web.common.SimpleBase.ImplData
  {

  }
  public static interface Intf
    extends com.wellerix.server.web.common.SimpleBase.Intf
  {


  }
  // Narrows the inherited ImplData so subclasses and DebugBaseImpl see the debug-level type.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Non-static inner class, so each instance is tied to the DebugBase proxy that created it. That
  // tie is what lets its setters reach that proxy.
  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
    }
    protected abstract void renderChild(final java.io.Writer jamonWriter) throws java.io.IOException;
    public final com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer setPageId(final String p_pageId)
    {
      // Forwards to the enclosing proxy and returns this for chaining, for example
      // makeParentRenderer(...).setPageId("x").setLoggedIn(true).
      DebugBase.this.setPageId(p_pageId);
      return this;
    }
    public final com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer setPageClass(final String p_pageClass)
    {
      DebugBase.this.setPageClass(p_pageClass);
      return this;
    }
    public final com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer setLoggedIn(final boolean p_loggedIn)
    {
      DebugBase.this.setLoggedIn(p_loggedIn);
      return this;
    }
    public final com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer setAllowNoLicense(final boolean p_allowNoLicense)
    {
      DebugBase.this.setAllowNoLicense(p_allowNoLicense);
      return this;
    }
    public final com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer setBodyClass(final String p_bodyClass)
    {
      DebugBase.this.setBodyClass(p_bodyClass);
      return this;
    }
    public final com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer setSelectedAppTab(final String p_selectedAppTab)
    {
      DebugBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }
    /**
     * Adapts this renderer to the SimpleBase level. When the outer wrapper asks for its child, the
     * call comes back to renderChild here, which a concrete page such as DbInfo implements with
     * its own renderNoFlush.
     */
    public com.wellerix.server.web.common.SimpleBase.ParentRenderer makeParentRenderer()
    {
      return new com.wellerix.server.web.common.SimpleBase.ParentRenderer()
      {
        @Override protected void renderChild(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          DebugBase.ParentRenderer.this.renderChild(jamonWriter);
        }
      };
    }
  }
}
