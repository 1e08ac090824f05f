/*
 * Jamon proxy for an argument-free template that renders the hidden wizard step content.
 * renderNoFlush has the template manager build the implementation from this proxy's manager and
 * ImplData, writes it to the given writer, and then resets the proxy's argument data. render wraps
 * renderNoFlush and flushes the writer afterwards. makeRenderer returns an object whose renderTo
 * performs that render later.
 */
package com.wellerix.server.web.cmf.wizard.common;

@org.jamon.annotations.Template (
  signature = "16641E4377F3F072614EBF98F7B441F9"
)
public class AjaxHiddenStepContent
  extends org.jamon.AbstractTemplateProxy
{
  public AjaxHiddenStepContent(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AjaxHiddenStepContent(String p_path)
  {
    super(p_path);
  }

  public AjaxHiddenStepContent()
  {
    // Ties the proxy to this template's path when no manager is passed.
    super("/com/wellerix/server/web/cmf/wizard/common/AjaxHiddenStepContent");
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
      // Reflectively builds the chosen implementation class through its (TemplateManager,
      // ImplData) constructor. Runtime exceptions are rethrown as they are, and checked reflection
      // failures are wrapped in RuntimeException.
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
    return new com.wellerix.server.web.cmf.wizard.common.AjaxHiddenStepContentImpl(getTemplateManager(), getImplData());
  }

  // renderer
  public org.jamon.Renderer makeRenderer(
  )
  {
    return new org.jamon.AbstractRenderer() {
        public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
        {
          AjaxHiddenStepContent.this.render(jamonWriter)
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
    // Flushing is kept out of renderNoFlush so nesting templates can write without forcing output.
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
    // Clearing the data after rendering stops a later call on this proxy from reusing stale state.
    reset();
  }

  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
