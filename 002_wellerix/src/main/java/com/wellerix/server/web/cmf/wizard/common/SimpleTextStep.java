/*
 * Proxy for a wizard step that shows a title and a descriptive paragraph. Both arguments are
 * required and are passed to render, renderNoFlush, makeRenderer or makeParentRenderer.
 * renderNoFlush stores them in ImplData, has the TemplateManager build the Intf implementation
 * (SimpleTextStepImpl by default) from that data, renders it, and then resets the data. The
 * template has no optional arguments, so it has no chainable setters.
 */
package com.wellerix.server.web.cmf.wizard.common;

@org.jamon.annotations.Template(
    signature="EEBB0A113ACE14587492611209554E23",
    inheritanceDepth = 1,
    requiredArguments = {
      @org.jamon.annotations.Argument(name="stepTitle", type="String"),
      @org.jamon.annotations.Argument(name="stepDescription", type="String")
    }
)
public class SimpleTextStep
  extends com.wellerix.server.web.cmf.wizard.WizardStepBase {
  /**
   * Creates a template instance for the given template manager.
   *
   * @param p_manager the template manager
   */
  public SimpleTextStep(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }

  protected SimpleTextStep(String p_path) {
    super(p_path);
  }

  /**
   * Creates a template instance for this template's own path.
   */
  public SimpleTextStep() {
    super("/com/wellerix/server/web/cmf/wizard/common/SimpleTextStep");
  }


  // Plain holders with no default flags, because neither argument is optional; a value that is
  // never set stays null.
  public static class ImplData extends com.wellerix.server.web.cmf.wizard.WizardStepBase.ImplData {
    private String m_stepTitle;
    public void setStepTitle(String stepTitle) { m_stepTitle = stepTitle; }
    public String getStepTitle() { return m_stepTitle; }

    private String m_stepDescription;
    public void setStepDescription(String stepDescription) { m_stepDescription = stepDescription; }
    public String getStepDescription() { return m_stepDescription; }

  }
  public interface Intf extends com.wellerix.server.web.cmf.wizard.WizardStepBase.Intf {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }


  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // The requested class must have a public (TemplateManager, SimpleTextStep.ImplData)
      // constructor. Checked reflection exceptions are wrapped in RuntimeException, and runtime
      // ones are rethrown unchanged.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (final RuntimeException e) { throw e; }
    catch (final Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new SimpleTextStepImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(final String stepTitle, final String stepDescription )
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Title and description are captured when the renderer is made and applied at render time;
        // render flushes after writing.
        SimpleTextStep.this.render(jamonWriter, stepTitle, stepDescription);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final String stepTitle, final String stepDescription )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, stepTitle, stepDescription );
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final String stepTitle, final String stepDescription )
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Both values must be in ImplData before constructImpl runs, because SimpleTextStepImpl copies
    // them into final fields in its constructor.
    implData.setStepTitle(stepTitle );
    implData.setStepDescription(stepDescription );
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the argument data after output, so nothing from this call stays on the proxy.
    reset();
  }

  public com.wellerix.server.web.cmf.wizard.WizardStepBase.ParentRenderer makeParentRenderer(final String stepTitle, final String stepDescription )
  { 
    return new com.wellerix.server.web.cmf.wizard.WizardStepBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Renders without flushing, for use as the child inside a WizardStepBase parent renderer.
        SimpleTextStep.this.renderNoFlush(jamonWriter, stepTitle, stepDescription );
      }
    };
  }
}
