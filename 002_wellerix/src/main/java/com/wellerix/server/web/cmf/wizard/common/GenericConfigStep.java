/*
 * Jamon proxy for an argument-free template for the generic configuration step. Callers create it
 * with a manager or path, and then render, renderNoFlush or makeRenderer. renderNoFlush gets the
 * implementation from the template manager, built from the manager and this proxy's ImplData,
 * writes it, and resets the data. render flushes the writer after that.
 */
package com.wellerix.server.web.cmf.wizard.common;

@org.jamon.annotations.Template (
  signature = "16641E4377F3F072614EBF98F7B441F9"
)
public class GenericConfigStep
  extends org.jamon.AbstractTemplateProxy
{
  public GenericConfigStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected GenericConfigStep(String p_path)
  {
    super(p_path);
  }

  public GenericConfigStep()
  {
    // The default constructor pins the proxy to this template path.
    super("/com/wellerix/server/web/cmf/wizard/common/GenericConfigStep");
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
      // Builds the implementation class reflectively through its (TemplateManager, ImplData)
      // constructor. Unchecked exceptions propagate as thrown, and checked ones are wrapped in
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
    // The direct path: it builds GenericConfigStepImpl with no reflection.
    return new com.wellerix.server.web.cmf.wizard.common.GenericConfigStepImpl(getTemplateManager(), getImplData());
  }

  // renderer
  public org.jamon.Renderer makeRenderer(
  )
  {
    return new org.jamon.AbstractRenderer() {
        public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
        {
          GenericConfigStep.this.render(jamonWriter)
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
    // render differs from renderNoFlush only by this final flush.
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
    // Reset after each render so state from one call does not carry into the next.
    reset();
  }

  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
