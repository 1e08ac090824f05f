/*
 * Proxy for a Jamon template that takes no arguments and whose output comes from
 * RequireJSConfigCommonImpl. With nothing to pass, renderNoFlush goes straight to asking the
 * template manager for an implementation, lets it write to the Writer, and then calls reset.
 * render adds a flush, and makeRenderer wraps render so it can run later.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(
  signature = "16641E4377F3F072614EBF98F7B441F9"
)
public class RequireJSConfigCommon
  extends org.jamon.AbstractTemplateProxy
{
  public RequireJSConfigCommon(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  protected RequireJSConfigCommon(String p_path)
  {
    super(p_path);
  }
  public RequireJSConfigCommon()
  {
    super("/com/wellerix/server/web/common/include/RequireJSConfigCommon");
  }

  /**
   * Empty because the template takes no arguments, but an instance is still handed to the
   * implementation's constructor.
   */
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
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
    return new RequireJSConfigCommon.ImplData();
  }

  @Override
  public RequireJSConfigCommon.ImplData getImplData()
  {
    return (RequireJSConfigCommon.ImplData) super.getImplData();
  }


    @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
    // The given class needs a public constructor taking (TemplateManager,
    // RequireJSConfigCommon.ImplData). Checked reflection errors become RuntimeException, while
    // runtime exceptions are rethrown unchanged.
    return p_class
      .getConstructor(new Class [] { org.jamon.TemplateManager.class, RequireJSConfigCommon.ImplData.class })
      .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.common.include.RequireJSConfigCommonImpl(getTemplateManager(), getImplData());
  }
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {

        render(jamonWriter);
      }
    };
  }
  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // No argument needs storing, so the implementation is requested right away.
    final RequireJSConfigCommon.Intf instance =
      (RequireJSConfigCommon.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only after the implementation finished writing; an IOException skips it.
    reset();
  }
}
