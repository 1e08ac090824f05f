/*
 * Proxy for a Jamon template that takes one required boolean, loggedIn, and whose output comes
 * from RequireJSImpl. renderNoFlush stores the flag in the ImplData shared with the
 * implementation, asks the template manager for an implementation built from that data, lets it
 * write to the Writer, and then calls reset. render adds a flush, and makeRenderer defers the same
 * call until later.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(
  signature = "4EBC0FC821C198E9A1582A391FAB8483",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean")
  }
)
public class RequireJS
  extends org.jamon.AbstractTemplateProxy
{
  public RequireJS(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected RequireJS(String p_path)
  {
    super(p_path);
  }
  public RequireJS()
  {
    super("/com/wellerix/server/web/common/include/RequireJS");
  }

  // Holds the flag passed to the implementation's constructor; it is false until setLoggedIn is
  // called.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private boolean m_loggedIn;
    @SuppressWarnings("unused")
    public void setLoggedIn(boolean p_loggedIn)
    {
      m_loggedIn = p_loggedIn;
    }
    public boolean getLoggedIn()
    {
      return m_loggedIn;
    }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new RequireJS.ImplData();
  }

  @Override
  public RequireJS.ImplData getImplData()
  {
    return (RequireJS.ImplData) super.getImplData();
  }



    @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
    // The given class needs a public constructor taking (TemplateManager, RequireJS.ImplData).
    // Checked reflection errors become RuntimeException, while runtime exceptions pass through.
    return p_class
      .getConstructor(new Class [] { org.jamon.TemplateManager.class, RequireJS.ImplData.class })
      .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.common.include.RequireJSImpl(getTemplateManager(), getImplData());
  }
  // loggedIn is captured now, and each renderTo call renders with it and flushes.
  public org.jamon.Renderer makeRenderer(final boolean p_loggedIn)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {

        render(jamonWriter,p_loggedIn);
      }
    };
  }
  public void render(java.io.Writer jamonWriter, boolean p_loggedIn)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,p_loggedIn);
    jamonWriter.flush();
  }
  public void renderNoFlush(java.io.Writer jamonWriter, boolean p_loggedIn)
    throws java.io.IOException
  {
    final RequireJS.ImplData implData = getImplData();
    // Set before construction, because the implementation receives this ImplData in its
    // constructor.
    implData.setLoggedIn(p_loggedIn);
    final RequireJS.Intf instance =
      (RequireJS.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped if the implementation throws, since it follows the render call directly.
    reset();
  }
}
