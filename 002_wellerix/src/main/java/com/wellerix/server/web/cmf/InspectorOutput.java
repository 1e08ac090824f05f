/*
 * Jamon template proxy that renders an InspectorMerge. It takes one required argument, output, and
 * an optional error string. The optional argument carries a flag recording whether it was set
 * explicitly, so the implementation can tell a supplied value from its default. Callers may chain
 * setError before renderNoFlush, which stores output, builds the implementation through the
 * TemplateManager, writes, and then resets the stored arguments.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.inspector.InspectorMerge;

import java.io.Writer;

@org.jamon.annotations.Template(
    signature="6EE7A8EC368C5C585F5AB51046623709",
    requiredArguments=
      @org.jamon.annotations.Argument(name="output", type="InspectorMerge"),
    methods={
      @org.jamon.annotations.Method(name="badIcon"),
      @org.jamon.annotations.Method(name="icon"),
      @org.jamon.annotations.Method(name="renderToggle"),
      @org.jamon.annotations.Method(name="warningIcon"),
      @org.jamon.annotations.Method(name="goodIcon") },
    optionalArguments=
      @org.jamon.annotations.Argument(name="error", type="String"))
public class InspectorOutput
  extends org.jamon.AbstractTemplateProxy
{
  protected String error;

  public InspectorOutput(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected InspectorOutput(String p_path)
  {
    super(p_path);
  }

  public InspectorOutput()
  {
    super("/com/wellerix/server/web/cmf/InspectorOutput");
  }

  // Carries output and the optional error from the proxy to the implementation.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private InspectorMerge m_output;
    public void setOutput(InspectorMerge p_output)
    {
      m_output = p_output;
    }

    public InspectorMerge getOutput()
    {
      return m_output;
    }

    private String m_error;
    public void setError(String p_error)
    {
      m_error = p_error;
      // Any call marks the value as supplied, even a call with null, so the implementation then
      // skips the default for error.
      m_error__IsNotDefault = true;
    }

    public String getError()
    {
      return m_error;
    }

    private boolean m_error__IsNotDefault;
    public boolean getError__IsNotDefault()
    {
      return m_error__IsNotDefault;
    }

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

  // Returns this for chaining, as in new InspectorOutput(m).setError(msg).renderNoFlush(w, merge).
  // It must come before the render call, because reset() afterwards discards the value.
  public final InspectorOutput setError(String p_error)
  {
    getImplData().setError(p_error);
    return this;
  }

  // Reflective construction of a substitute implementation. It requires a public (TemplateManager,
  // ImplData) constructor and wraps checked failures in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor( new Class<?>[] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance( new Object[] { getTemplateManager(), getImplData() } );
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
    return new InspectorOutputImpl(getTemplateManager(), getImplData());
  }

  // The merge is captured now and rendered, then flushed, each time renderTo is called.
  public org.jamon.Renderer makeRenderer(InspectorMerge p_output)
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(Writer p_writer) throws java.io.IOException
      {
        render(p_writer, p_output);
      }
    };
  }

  public void render(final Writer jamonWriter, InspectorMerge p_output)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_output);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter, InspectorMerge p_output)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Output must be stored before constructImpl, because the implementation reads it when
    // constructed.
    implData.setOutput(p_output);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    void renderNoFlush(final Writer jamonWriter)
      throws java.io.IOException;

  }
}
