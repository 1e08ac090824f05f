/*
 * Holds the arguments for a wizard step whose body is a single Knockout component, and hands
 * rendering to an implementation object. A caller builds it with a TemplateManager, may call
 * setComponentParamsName, then calls render or renderNoFlush with the component name. Those
 * methods store the name in ImplData, ask the manager to build the Intf implementation
 * (KOComponentStepImpl by default, through constructImpl) from that data, render it, and reset.
 * ImplData is the state shared between this proxy and the implementation.
 */
package com.wellerix.server.web.cmf.wizard.common;

@org.jamon.annotations.Template(
    signature="F7E048EFE4FA8B94652AF90382DF0384",
    inheritanceDepth = 1,
    requiredArguments = {
      @org.jamon.annotations.Argument(name="componentName", type="String")
    },
    optionalArguments = {
      @org.jamon.annotations.Argument(name="componentParamsName", type="String")
    }
)
public class KOComponentStep
  extends com.wellerix.server.web.cmf.wizard.WizardStepBase {
  protected String componentParamsName;

  /**
   * Creates a template instance for the given template manager.
   *
   * @param p_manager the template manager
   */
  public KOComponentStep(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }

  protected KOComponentStep(String p_path) {
    super(p_path);
  }

  /**
   * Creates a template instance for this template's own path.
   */
  public KOComponentStep() {
    super("/com/wellerix/server/web/cmf/wizard/common/KOComponentStep");
  }


  // The __IsNotDefault flag records whether the params name was set explicitly.
  // KOComponentStepImpl fills in its default only when the flag is false, so an explicit value,
  // even null, is kept.
  public static class ImplData extends com.wellerix.server.web.cmf.wizard.WizardStepBase.ImplData {
    private String m_componentName;
    public void setComponentName(String componentName) { m_componentName = componentName; }
    public String getComponentName() { return m_componentName; }

    private String m_componentParamsName;
    private boolean m_componentParamsName__IsNotDefault;
    public void setComponentParamsName(String componentParamsName) { m_componentParamsName = componentParamsName; m_componentParamsName__IsNotDefault = true; }
    public String getComponentParamsName() { return m_componentParamsName; }
    public boolean getComponentParamsName__IsNotDefault() { return m_componentParamsName__IsNotDefault; }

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

  // Chainable, and must be called before rendering, because rendering resets the data. Example:
  // new KOComponentStep(tm).setComponentParamsName("p").renderNoFlush(w, "c") writes params: p.
  public final KOComponentStep setComponentParamsName(String p_componentParamsName)
  {
    getImplData().setComponentParamsName(p_componentParamsName);
    return this;
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // The requested class must declare a public constructor taking (TemplateManager,
      // KOComponentStep.ImplData). Checked reflection failures are wrapped in RuntimeException,
      // while runtime exceptions pass through unchanged.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (final RuntimeException e) { throw e; }
    catch (final Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new KOComponentStepImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(final String componentName )
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // componentName is captured when the renderer is made and used at render time; render
        // flushes the writer afterwards.
        KOComponentStep.this.render(jamonWriter, componentName);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final String componentName )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, componentName );
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final String componentName )
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setComponentName(componentName );
    // The name has to be stored first, because the implementation's constructor copies it out of
    // ImplData.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the argument data after output, so a params name set for this render does not carry
    // over to the next one.
    reset();
  }

  public com.wellerix.server.web.cmf.wizard.WizardStepBase.ParentRenderer makeParentRenderer(final String componentName )
  { 
    return new com.wellerix.server.web.cmf.wizard.WizardStepBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Unlike makeRenderer, this path does not flush the writer.
        KOComponentStep.this.renderNoFlush(jamonWriter, componentName );
      }
    };
  }
}
