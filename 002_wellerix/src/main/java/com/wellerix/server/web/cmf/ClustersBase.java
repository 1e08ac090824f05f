/*
 * Abstract proxy for a clusters-section layout, sitting between SimpleBase and more specific
 * cluster templates. It adds no arguments of its own. Its ParentRenderer lets a child template set
 * inherited optional arguments and then be rendered through SimpleBase's renderer chain.
 */
package com.wellerix.server.web.cmf;

@org.jamon.annotations.Template(
  signature="58A0302A85348C18CA0DFC623D519528",
  inheritanceDepth=2,
  optionalArguments={
    @org.jamon.annotations.Argument(name="pageId", type="String"),
    @org.jamon.annotations.Argument(name="pageClass", type="String"),
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String") },
  methods={
   @org.jamon.annotations.Method(name="bodyclass"),
   @org.jamon.annotations.Method(name="renderTitleBar"),
   @org.jamon.annotations.Method(name="pageclass"),
   @org.jamon.annotations.Method(name="title") }
)
public abstract class ClustersBase
  extends com.wellerix.server.web.common.SimpleBase
{
   public ClustersBase(org.jamon.TemplateManager p_manager)
   {
     super(p_manager);
   }

   protected ClustersBase(java.lang.String p_path)
   {
     super(p_path);
   }

  // Adds no fields; it gives this level of the proxy hierarchy a matching ImplData type for the
  // cast in getImplData.
  public static class ImplData
   extends com.wellerix.server.web.common.SimpleBase.ImplData
  {
  }

  public interface Intf
    extends com.wellerix.server.web.common.SimpleBase.Intf
  {
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Each setter forwards to the enclosing proxy and returns this for chaining. The values are
  // stored on the shared proxy, not on the renderer, so they must be set before the renderer from
  // makeParentRenderer runs.
  public abstract class ParentRenderer
  {
    protected ParentRenderer() {}

    public final ParentRenderer setPageId(final String p_pageId)
    {
      ClustersBase.this.setPageId(p_pageId);
      return this;
    }

    public final ParentRenderer setPageClass(final String p_pageClass)
    {
      ClustersBase.this.setPageClass(p_pageClass);
      return this;
    }

    public final ParentRenderer setLoggedIn(final boolean p_loggedIn)
    {
      ClustersBase.this.setLoggedIn(p_loggedIn);
      return this;
    }

    public final ParentRenderer setAllowNoLicense(final boolean p_allowNoLicense)
    {
      ClustersBase.this.setAllowNoLicense(p_allowNoLicense);
      return this;
    }

    public final ParentRenderer setBodyClass(final String p_bodyClass)
    {
      ClustersBase.this.setBodyClass(p_bodyClass);
      return this;
    }

    public final ParentRenderer setSelectedAppTab(final String p_selectedAppTab)
    {
      ClustersBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }

    protected abstract void renderChild(final java.io.Writer jamonWriter)
      throws java.io.IOException;

    /**
     * Adapts this renderer to SimpleBase's, so rendering starts at the top of the chain and
     * reaches the child through this class's renderChild.
     */
    public com.wellerix.server.web.common.SimpleBase.ParentRenderer makeParentRenderer()
    {
      return new com.wellerix.server.web.common.SimpleBase.ParentRenderer()
      {
        @Override protected void renderChild(final java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          ClustersBase.ParentRenderer.this.renderChild(
            jamonWriter
          );
        }

      };

    }

  }

}
