/*
 * Proxy for an HTML exception report that takes four required arguments: the throwable, the
 * request path, a trial flag and a flag for showing the stack trace. A render call copies the
 * arguments into an ImplData holder, asks the template manager for an implementation built from
 * that holder, lets it write to the writer and then resets the proxy. The implementation reads the
 * holder in its constructor, so the arguments must be stored before it is built. The class also
 * offers a renderer that captures the arguments for later output.
 */
package com.wellerix.server.web.common;

@org.jamon.annotations.Template(signature="31BADAC650B83BAE84A32A59589246A7", requiredArguments={@org.jamon.annotations.Argument(name="e", type="Throwable"), @org.jamon.annotations.Argument(name="path", type="String"), @org.jamon.annotations.Argument(name="isTrialOn", type="boolean"), @org.jamon.annotations.Argument(name="showStacktrace", type="boolean")})
public class RenderException
  extends org.jamon.AbstractTemplateProxy
{
  public RenderException(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected RenderException(String p_alternateSource)
  {
    super(p_alternateSource);
  }

  // Uses the template's own path as its source.
  public RenderException()
  {
    super("/com/wellerix/server/web/common/RenderException");
  }

  // Plain holder for the arguments of a single render call; it tracks no defaults, since every
  // argument is required.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private Throwable m_e;
    public void setE(Throwable e) { m_e = e; };
    public Throwable getE() { return m_e; };

    private String m_path;
    public void setPath(String path) { m_path = path; };
    public String getPath() { return m_path; };

    private boolean m_isTrialOn;
    public void setIsTrialOn(boolean isTrialOn) { m_isTrialOn = isTrialOn; };
    public boolean getIsTrialOn() { return m_isTrialOn; };

    private boolean m_showStacktrace;
    public void setShowStacktrace(boolean showStacktrace) { m_showStacktrace = showStacktrace; };
    public boolean getShowStacktrace() { return m_showStacktrace; };

  }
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

  // Builds an implementation of the given class through its (TemplateManager, ImplData)
  // constructor by reflection; unchecked exceptions pass through unchanged, and checked ones, such
  // as a missing constructor, are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RenderExceptionImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments now so that rendering happens later, when the returned renderer is
  // given a writer.
  public org.jamon.Renderer makeRenderer(final Throwable e, final String path, final boolean isTrialOn, final boolean showStacktrace)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, e 
, path 
, isTrialOn 
, showStacktrace );
    }
    };
  }

  public void render(java.io.Writer jamonWriter, Throwable e, String path, boolean isTrialOn, boolean showStacktrace)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, e 
,path 
,isTrialOn 
,showStacktrace );
    // Flushing happens only here; renderNoFlush leaves flushing to its caller so that it can write
    // into a larger output.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, Throwable e, String path, boolean isTrialOn, boolean showStacktrace)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setE(e);
    implData.setPath(path);
    implData.setIsTrialOn(isTrialOn);
    implData.setShowStacktrace(showStacktrace);
    // The setters above must run first because the implementation copies the values out of
    // ImplData when it is constructed.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resetting afterwards keeps this call's arguments from being reused by a later render through
    // the same proxy.
    reset();
  }


  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

}
