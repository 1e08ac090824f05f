/*
 * Proxy for a page that shows the message of one Throwable, built on SimpleBase. Callers pass the
 * throwable to render, makeRenderer or makeParentRenderer. renderNoFlush stores it in the
 * ImplData, asks the template manager for an impl, renders through that impl and then resets the
 * proxy.
 */
package com.wellerix.server.web.common;

/**
 * Renders a report for the supplied exception.
 */
@org.jamon.annotations.Template(
  signature="126B0AD85821935C657AF063E9BE6562",
  inheritanceDepth=2,
  methods={
    @org.jamon.annotations.Method(name="bodyclass"),
    @org.jamon.annotations.Method(name="renderTitleBar"),
    @org.jamon.annotations.Method(name="pageclass"),
    @org.jamon.annotations.Method(name="title")
  },
  requiredArguments={
    @org.jamon.annotations.Argument(name="e", type="Throwable")
  },
  optionalArguments={
    @org.jamon.annotations.Argument(name="pageId", type="String"),
    @org.jamon.annotations.Argument(name="pageClass", type="String"),
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String")
  }
)
public class MessageExceptionReport
  extends SimpleBase
{
  public MessageExceptionReport(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected MessageExceptionReport(String p_path)
  {
    super(p_path);
  }

  public MessageExceptionReport()
  {
    // Binds the proxy to this template's fixed path.
    super("/com/wellerix/server/web/common/MessageExceptionReport");
  }

  public static class ImplData
    extends SimpleBase.ImplData
  {
    private Throwable m_e;
    public void setE(Throwable p_e)
    {
      m_e = p_e;
    }
    public Throwable getE()
    {
      return m_e;
    }
  }
  public interface Intf
    extends SimpleBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    ;

  }
  @Override
  @SuppressWarnings("unchecked")
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    // Returning this subclass's ImplData is what lets getImplData cast it and lets setE store the
    // throwable.
    return new ImplData();
  }
  @Override
  public MessageExceptionReport.ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Looks up a constructor taking a TemplateManager and this ImplData type on the given class,
      // so any impl used here needs that signature. Reflection failures such as a missing
      // constructor are wrapped in RuntimeException, while runtime exceptions pass through
      // unchanged.
      return p_class.getConstructor(
        new Class [] {
          org.jamon.TemplateManager.class,
          MessageExceptionReport.ImplData.class
        }).newInstance(new Object[] { getTemplateManager(), getImplData()});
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
    return new MessageExceptionReportImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(final Throwable e)
  {
    // Nothing is rendered until renderTo is called, at which point the captured e is passed to
    // render.
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        MessageExceptionReport.this.render(jamonWriter,e);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final Throwable e)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,e);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final Throwable e)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // e must be stored before constructImpl, because the impl copies it from the ImplData in its
    // constructor.
    implData.setE(e);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only after rendering, by which time the impl has already read e from the
    // ImplData.
    reset();
  }
  public ParentRenderer makeParentRenderer(final Throwable e)
  {
    return new ParentRenderer()
    {
      // This is used when another template wraps this one: the parent calls renderChild at the
      // point where this report's output belongs.
      @Override protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        MessageExceptionReport.this.renderNoFlush(jamonWriter,e);
      }
    };
  }
}
