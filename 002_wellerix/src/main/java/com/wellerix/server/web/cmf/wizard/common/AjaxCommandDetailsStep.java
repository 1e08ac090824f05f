/*
 * Jamon proxy for a template that takes no arguments. Callers build it from a TemplateManager or a
 * template path, then call render, renderNoFlush or makeRenderer. renderNoFlush asks the template
 * manager for the implementation, which is built from the manager and this proxy's ImplData. It
 * then has that implementation write to the writer and resets the argument data. render does the
 * same and then flushes, and makeRenderer puts off that render until renderTo is called.
 */
package com.wellerix.server.web.cmf.wizard.common;

@org.jamon.annotations.Template (
  signature = "16641E4377F3F072614EBF98F7B441F9"
)
public class AjaxCommandDetailsStep
  extends org.jamon.AbstractTemplateProxy
{
  public AjaxCommandDetailsStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AjaxCommandDetailsStep(String p_path)
  {
    super(p_path);
  }

  public AjaxCommandDetailsStep()
  {
    // The no-argument constructor binds the proxy to this template path.
    super("/com/wellerix/server/web/cmf/wizard/common/AjaxCommandDetailsStep");
  }

  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Finds the public constructor taking (TemplateManager, ImplData) and calls it with this
      // proxy's manager and data. Unchecked exceptions pass through unchanged. Checked ones from
      // the reflective lookup or call, such as a missing constructor, are wrapped in
      // RuntimeException.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.wizard.common.AjaxCommandDetailsStepImpl(getTemplateManager(), getImplData());
  }

  // renderer
  public org.jamon.Renderer makeRenderer(
  )
  {
    return new org.jamon.AbstractRenderer() {
        public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
        {
          AjaxCommandDetailsStep.this.render(jamonWriter)
          ;
        }
      };
  }

  // render
  public void render(
    java.io.Writer jamonWriter
  ) throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    // The flush comes only after the whole body is written; callers that embed this output in a
    // larger stream use renderNoFlush to skip it.
    jamonWriter.flush();
  }

  // renderNoFlush
  public void renderNoFlush(
    java.io.Writer jamonWriter
  ) throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
    );
    // reset() drops this call's argument data so the proxy can serve a later render.
    reset();
  }

  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
