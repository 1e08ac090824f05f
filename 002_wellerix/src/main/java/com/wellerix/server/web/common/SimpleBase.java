/*
 * Abstract page layout proxy that sits one level below MegaBase and adds five optional arguments:
 * page class, license exemption, body class, page id and selected app tab. Values go through final
 * chaining setters into an ImplData that also records, for each argument, whether it was ever set.
 * This lets an explicit null or false be told apart from an unset default. Child templates extend
 * the layout through ParentRenderer, which forwards the same setters, including loggedIn from
 * MegaBase, and supplies the content that the layout wraps.
 */
package com.wellerix.server.web.common;

@org.jamon.annotations.Template(signature="220B5074CFF3932D8298ADF064757076", inheritanceDepth=1, optionalArguments={@org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String")}, methods={@org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="title")})
public abstract class SimpleBase
  extends com.wellerix.server.web.common.MegaBase
{
  protected String pageClass;
  protected boolean allowNoLicense;
  protected String bodyClass;
  protected String pageId;
  protected String selectedAppTab;
  public SimpleBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected SimpleBase(String p_alternateSource)
  {
    super(p_alternateSource);
  }

  // Extends MegaBase's holder so that one ImplData carries the arguments of both levels.
  public static class ImplData
    extends com.wellerix.server.web.common.MegaBase.ImplData
  {
    private String m_pageClass;
    /**
     * Each setter also raises its __IsNotDefault flag, and no method here sets that flag back to
     * false, so even setting a value equal to the default marks the argument as given.
     */
    public void setPageClass(String pageClass) { m_pageClass = pageClass; m_pageClass__IsNotDefault = true; };
    public String getPageClass() { return m_pageClass; };
    private boolean m_pageClass__IsNotDefault;
    public boolean getPageClass__IsNotDefault() { return m_pageClass__IsNotDefault; };

    private boolean m_allowNoLicense;
    public void setAllowNoLicense(boolean allowNoLicense) { m_allowNoLicense = allowNoLicense; m_allowNoLicense__IsNotDefault = true; };
    public boolean getAllowNoLicense() { return m_allowNoLicense; };
    private boolean m_allowNoLicense__IsNotDefault;
    public boolean getAllowNoLicense__IsNotDefault() { return m_allowNoLicense__IsNotDefault; };

    private String m_bodyClass;
    public void setBodyClass(String bodyClass) { m_bodyClass = bodyClass; m_bodyClass__IsNotDefault = true; };
    public String getBodyClass() { return m_bodyClass; };
    private boolean m_bodyClass__IsNotDefault;
    public boolean getBodyClass__IsNotDefault() { return m_bodyClass__IsNotDefault; };

    private String m_pageId;
    public void setPageId(String pageId) { m_pageId = pageId; m_pageId__IsNotDefault = true; };
    public String getPageId() { return m_pageId; };
    private boolean m_pageId__IsNotDefault;
    public boolean getPageId__IsNotDefault() { return m_pageId__IsNotDefault; };

    private String m_selectedAppTab;
    public void setSelectedAppTab(String selectedAppTab) { m_selectedAppTab = selectedAppTab; m_selectedAppTab__IsNotDefault = true; };
    public String getSelectedAppTab() { return m_selectedAppTab; };
    private boolean m_selectedAppTab__IsNotDefault;
    public boolean getSelectedAppTab__IsNotDefault() { return m_selectedAppTab__IsNotDefault; };

  }
  // The cast relies on the holder created for this proxy being a SimpleBase.ImplData.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Returns this so that calls can be chained; because the method is final, subclasses cannot
  // change how the value reaches the ImplData.
  public final SimpleBase setPageClass(String p_pageClass)
  {
    getImplData().setPageClass(p_pageClass);
    return this;
  }

  public final SimpleBase setAllowNoLicense(boolean p_allowNoLicense)
  {
    getImplData().setAllowNoLicense(p_allowNoLicense);
    return this;
  }

  public final SimpleBase setBodyClass(String p_bodyClass)
  {
    getImplData().setBodyClass(p_bodyClass);
    return this;
  }

  public final SimpleBase setPageId(String p_pageId)
  {
    getImplData().setPageId(p_pageId);
    return this;
  }

  public final SimpleBase setSelectedAppTab(String p_selectedAppTab)
  {
    getImplData().setSelectedAppTab(p_selectedAppTab);
    return this;
  }


  public interface Intf extends com.wellerix.server.web.common.MegaBase.Intf
  {
  }

  // Lets a child template be rendered inside this layout: the child implements renderChild, and
  // the setters write straight into the enclosing proxy's ImplData, so the layout's arguments are
  // set on the same proxy that renders.
  public abstract class ParentRenderer
  {
    protected ParentRenderer() { }

    /**
     * setLoggedIn is inherited from MegaBase, so this renderer covers the arguments of both
     * levels.
     */
    public final ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      SimpleBase.this.setLoggedIn(p_loggedIn);
      return this;
    }
    public final ParentRenderer setPageClass(String p_pageClass)
    {
      SimpleBase.this.setPageClass(p_pageClass);
      return this;
    }
    public final ParentRenderer setAllowNoLicense(boolean p_allowNoLicense)
    {
      SimpleBase.this.setAllowNoLicense(p_allowNoLicense);
      return this;
    }
    public final ParentRenderer setBodyClass(String p_bodyClass)
    {
      SimpleBase.this.setBodyClass(p_bodyClass);
      return this;
    }
    public final ParentRenderer setPageId(String p_pageId)
    {
      SimpleBase.this.setPageId(p_pageId);
      return this;
    }
    public final ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      SimpleBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }
    protected abstract void renderChild(java.io.Writer jamonWriter)
      throws java.io.IOException;
    /**
     * Adapts this renderer to MegaBase's renderer so that the top layout can call back into the
     * child: when MegaBase asks for its child content, the anonymous class delegates to this
     * renderer's renderChild.
     */
    public com.wellerix.server.web.common.MegaBase.ParentRenderer makeParentRenderer()
    {
      return new com.wellerix.server.web.common.MegaBase.ParentRenderer()
      {
        @Override
        protected void renderChild(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          ParentRenderer.this.renderChild(jamonWriter);
        }
      };
    }
  }
}
