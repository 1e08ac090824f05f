/*
 * Abstract Jamon proxy shared by host pages. It declares no arguments of its own, reuses
 * SimpleBase's ImplData and Intf unchanged, and adds a ParentRenderer so a child page can be
 * rendered inside the SimpleBase layout. The ParentRenderer setters write optional arguments
 * directly onto the enclosing proxy and return the renderer for chaining, and makeParentRenderer
 * adapts it to SimpleBase.ParentRenderer by forwarding renderChild.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.SimpleBase;

@org.jamon.annotations.Template(
  signature = "58A0302A85348C18CA0DFC623D519528"
  , optionalArguments={
    @org.jamon.annotations.Argument(name = "pageId", type = "String"), 
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"), 
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"), 
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"), 
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), 
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")}
  , methods={
    @org.jamon.annotations.Method(name = "bodyclass"), 
    @org.jamon.annotations.Method(name = "renderTitleBar"), 
    @org.jamon.annotations.Method(name = "pageclass"), 
    @org.jamon.annotations.Method(name = "title")}
  , inheritanceDepth=2
)
public abstract class HostsBase
  extends SimpleBase
{
  public HostsBase(org.jamon.TemplateManager p_manager)
  { super(p_manager); }

  protected HostsBase(String p_path)
  { super(p_path); }

  // An empty subclass that gives host pages a typed ImplData; the cast in getImplData depends on
  // subclasses creating instances of it.
  public static class ImplData
    extends SimpleBase.ImplData
  {
  }

  public interface Intf
    extends SimpleBase.Intf
  {

  }

  @Override
  public ImplData getImplData()
  { return (ImplData) super.getImplData(); }

  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
      super();
    }

    /**
     * Each setter writes through HostsBase.this, so the value lands in the proxy's shared ImplData
     * and must be set before rendering starts.
     */
    public final ParentRenderer setPageId(final String p_pageId)
    {
      HostsBase.this.setPageId(p_pageId);
      return this;
    }

    public final ParentRenderer setPageClass(final String p_pageClass)
    {
      HostsBase.this.setPageClass(p_pageClass);
      return this;
    }

    public final ParentRenderer setLoggedIn(final boolean p_loggedIn)
    {
      HostsBase.this.setLoggedIn(p_loggedIn);
      return this;
    }

    public final ParentRenderer setAllowNoLicense(final boolean p_allowNoLicense)
    {
      HostsBase.this.setAllowNoLicense(p_allowNoLicense);
      return this;
    }

    public final ParentRenderer setBodyClass(final String p_bodyClass)
    {
      HostsBase.this.setBodyClass(p_bodyClass);
      return this;
    }

    public final ParentRenderer setSelectedAppTab(final String p_selectedAppTab)
    {
      HostsBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }

    /**
     * When the SimpleBase layout asks for its child content, the adapter calls back into this
     * renderer's renderChild.
     */
    public SimpleBase.ParentRenderer makeParentRenderer()
    {
      return new SimpleBase.ParentRenderer() {
        protected void renderChild(final java.io.Writer jamonWriter)
          throws java.io.IOException
        { ParentRenderer.this.renderChild(jamonWriter); }
      };
    }

    /**
     * Subclasses write the child page here without flushing.
     */
    protected abstract void renderChild(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

}
