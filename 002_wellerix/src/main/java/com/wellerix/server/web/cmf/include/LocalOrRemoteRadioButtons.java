/*
 * Defines the Jamon template proxy for a pair of radio buttons bound to a caller-named field, with
 * an optional disable binding. Callers may set the optional argument through setDisableBinding,
 * then call render or renderNoFlush with the required bound field name. Argument values are stored
 * in a shared ImplData object. Rendering asks the template manager for an implementation built
 * from that ImplData, has it write the markup, and then calls reset().
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(
    signature="05B58F29695ED450BCFFC09F0149944D",
    requiredArguments = {
        @org.jamon.annotations.Argument(name = "boundField", type = "String")},
    optionalArguments = {
        @org.jamon.annotations.Argument(name = "disableBinding", type = "String")})
public class LocalOrRemoteRadioButtons
  extends org.jamon.AbstractTemplateProxy
{
  protected String disableBinding;
  // Carries argument values from the proxy's setters to the implementation's constructor, which
  // reads them once when it is built.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setBoundField(String p_boundField)
    {
       m_boundField = p_boundField;
    }
    private String m_boundField;
    public String getBoundField()
    {
      return m_boundField;
    }

    public void setDisableBinding(String p_disableBinding)
    {
       m_disableBinding = p_disableBinding;
      // The flag records that the optional argument was set explicitly, even to null, so the
      // implementation can tell "set" apart from "left at default".
      m_disableBinding__IsNotDefault = true;
    }
    private String m_disableBinding;
    private boolean m_disableBinding__IsNotDefault;
    public boolean getDisableBinding__IsNotDefault()
    {
      return m_disableBinding__IsNotDefault;
    }
    public String getDisableBinding()
    {

      return m_disableBinding;
    }

  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf {
    void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException
    ;
  }
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new LocalOrRemoteRadioButtons.ImplData();
  }

  @Override
  public LocalOrRemoteRadioButtons.ImplData getImplData()
  {
    return (LocalOrRemoteRadioButtons.ImplData) super.getImplData();
  }

  public LocalOrRemoteRadioButtons(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }

  // Must be called before render or renderNoFlush, because the implementation reads the value when
  // it is constructed. It returns the proxy so the call can be chained into a render.
  public final LocalOrRemoteRadioButtons setDisableBinding(String p_disableBinding)
  {
    getImplData().setDisableBinding(p_disableBinding);
    return this;
  }


  // Builds the implementation reflectively through a public constructor taking (TemplateManager,
  // ImplData). Runtime exceptions pass through unchanged. Checked reflection failures, such as a
  // missing constructor, are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        new Class [] {
          org.jamon.TemplateManager.class,
          LocalOrRemoteRadioButtons.ImplData.class})
        .newInstance(
          new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
   catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Direct construction path, passing the same manager and ImplData that the reflective path
    // uses.
    return new LocalOrRemoteRadioButtonsImpl(getTemplateManager(), getImplData());
  }

  protected LocalOrRemoteRadioButtons(final String p_path)
  {
    super(p_path);
  }

  public LocalOrRemoteRadioButtons()
  {
    // The path string identifies this template to the template manager.
    super("/com/wellerix/server/web/cmf/include/LocalOrRemoteRadioButtons");
  }

  // Captures boundField in a Renderer. Each renderTo call goes through render, so every use also
  // flushes the writer.
  public org.jamon.Renderer makeRenderer(final String boundField)
  {

    return new org.jamon.AbstractRenderer() { @Override public void renderTo(final java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      LocalOrRemoteRadioButtons.this.render(jamonWriter,boundField);
    }};
  }
  public void render(final java.io.Writer jamonWriter, final String boundField)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, boundField);
    // Only render flushes. renderNoFlush leaves flushing to the caller, so a larger page can embed
    // this output without forcing a flush.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final String boundField)
    throws java.io.IOException
  {
    LocalOrRemoteRadioButtons.ImplData jamonImplData = getImplData();
    // The required argument is stored just before construction, so each render uses the value
    // passed in this call.
    jamonImplData.setBoundField(boundField);
    LocalOrRemoteRadioButtons.Intf jamonImpl
      = (LocalOrRemoteRadioButtons.Intf) getTemplateManager().constructImpl(this);
    jamonImpl.renderNoFlush(jamonWriter);
    // Runs after the implementation has finished writing. Any optional argument must therefore be
    // set before the render call that should use it.
    reset();
  }

}
