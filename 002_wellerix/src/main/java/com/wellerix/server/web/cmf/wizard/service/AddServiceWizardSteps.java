/*
 * Jamon template proxy that renders the Add Service wizard's step markup from one
 * AddServiceWizardOptions argument. Each render stores the options in ImplData. It then asks the
 * TemplateManager for an implementation bound to that data, writes through it and resets the
 * proxy. render flushes the writer afterwards, while renderNoFlush leaves flushing to the caller.
 * makeRenderer captures the options so that rendering can happen later.
 */
package com.wellerix.server.web.cmf.wizard.service;

@org.jamon.annotations.Template(
  signature="7983E20717D0D094D2C5F141C0A2E6F6",
  methods={ @org.jamon.annotations.Method(name="renderKOStep",
                               requiredArguments={ @org.jamon.annotations.Argument(name="id", type="String"), @org.jamon.annotations.Argument(name="componentName", type="String") }) },
  requiredArguments={ @org.jamon.annotations.Argument(name="wizardOptions", type="AddServiceWizardOptions") })
public class AddServiceWizardSteps extends org.jamon.AbstractTemplateProxy
{
  public AddServiceWizardSteps(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AddServiceWizardSteps(String p_path)
  {
    super(p_path);
  }

  public AddServiceWizardSteps()
  {
    super("/com/wellerix/server/web/cmf/wizard/service/AddServiceWizardSteps");
  }

  // Carries the single required argument from the proxy to the implementation, which reads it once
  // in its constructor.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {

    private AddServiceWizardOptions m_wizardOptions;
    public void setWizardOptions(AddServiceWizardOptions p_wizardOptions)
    {
      m_wizardOptions = p_wizardOptions;
    }
    public AddServiceWizardOptions getWizardOptions()
    {
      return m_wizardOptions;
    }

  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new AddServiceWizardSteps.ImplData();
  }

  public AddServiceWizardSteps.ImplData getImplData()
  {
    return (AddServiceWizardSteps.ImplData) super.getImplData();
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflectively calls the implementation class's (TemplateManager, ImplData) constructor.
      // Runtime exceptions pass through unchanged, and checked reflection failures are wrapped in
      // RuntimeException.
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, AddServiceWizardSteps.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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

  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AddServiceWizardStepsImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(final AddServiceWizardOptions wizardOptions)
  {
    // The options are fixed when makeRenderer is called. renderTo goes through render, so the
    // writer is flushed.
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddServiceWizardSteps.this.render(jamonWriter,
                  wizardOptions);
      }
    };
  }

  public void render(java.io.Writer jamonWriter,
                            AddServiceWizardOptions wizardOptions)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,
                  wizardOptions);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter,
                            AddServiceWizardOptions wizardOptions)
    throws java.io.IOException
  {
    AddServiceWizardSteps.ImplData implData = getImplData();
    // The options must be stored before constructImpl, because the implementation copies them out
    // of ImplData when it is built.
    implData.setWizardOptions(wizardOptions);
    AddServiceWizardSteps.Intf instance = (AddServiceWizardSteps.Intf)
      getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only after a successful write; if renderNoFlush on the instance throws, it is
    // skipped.
    reset();
  }
}
