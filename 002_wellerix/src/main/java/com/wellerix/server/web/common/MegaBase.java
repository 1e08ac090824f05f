/*
 * Proxy side of the base page template: it holds the loggedIn argument and lets a child template
 * wrap its own output inside this page shell. Arguments are stored in an ImplData object, and
 * ParentRenderer gathers them before the child renders itself inside the page.
 */
package com.wellerix.server.web.common;

/**
 * Base template for pages. Renders the HTML head with the page styles and
 * scripts, and the page body.
 */
@org.jamon.annotations.Template(
  signature="49939E5506F5E5E5CD10A811722682A6",
  methods={
    @org.jamon.annotations.Method(name="bodyclass"),
    @org.jamon.annotations.Method(name="title")
  },
  optionalArguments={
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean")
  }
)
public abstract class MegaBase
  extends org.jamon.AbstractTemplateProxy
{
  protected boolean loggedIn;
  public MegaBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected MegaBase(String p_path)
  {
    super(p_path);
  }

  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private boolean m_loggedIn;
    public void setLoggedIn(boolean p_loggedIn)
    {
      m_loggedIn = p_loggedIn;
      // The flag lets the impl tell an explicit false apart from a value that was never set, since
      // both leave m_loggedIn false.
      m_loggedIn__IsNotDefault = true;
    }
    public boolean getLoggedIn()
    {
      return m_loggedIn;
    }
    private boolean m_loggedIn__IsNotDefault;
    public boolean getLoggedIn__IsNotDefault()
    {
      return m_loggedIn__IsNotDefault;
    }
  }
  @Override
  public MegaBase.ImplData getImplData()
  {
    // The cast holds only while the impl data created for this proxy is a MegaBase.ImplData or a
    // subtype of it.
    return (MegaBase.ImplData) super.getImplData();
  }

  public final MegaBase setLoggedIn(boolean p_loggedIn)
  {
    getImplData().setLoggedIn(p_loggedIn);
    return this;
  }

  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
    }
    public final ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      MegaBase.this.setLoggedIn(p_loggedIn);
      return this;
    }

    /**
     * render flushes after the child has written its output, while renderNoFlush leaves flushing
     * to the caller.
     */
    public void render(java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      renderNoFlush(jamonWriter);
      jamonWriter.flush();
    }
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      renderChild(jamonWriter);
    }

    /**
     * Wraps this renderer in a Jamon Renderer so nothing is written until renderTo is called,
     * which JamonModelAndView does when it fills its buffer.
     */
    public org.jamon.Renderer makeRenderer()
    {
      return new org.jamon.AbstractRenderer()
      {
        @Override public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          ParentRenderer.this.render(jamonWriter);
        }
      };
    }

    protected abstract void renderChild(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
