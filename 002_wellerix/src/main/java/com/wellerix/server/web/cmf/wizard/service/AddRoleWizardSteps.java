/*
 * Proxy for the template that renders the add-role wizard's step containers from a single
 * argument, the AddRoleWizardOptions. renderNoFlush stores the options in ImplData, has the
 * TemplateManager build the implementation (which copies them in its constructor), renders, and
 * resets. render adds a flush, and makeRenderer defers the same call until renderTo. The default
 * implementation is AddRoleWizardStepsImpl.
 */
package com.wellerix.server.web.cmf.wizard.service;

import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The template has no optional arguments, so the single required one is all a render call
 * supplies.
 */
@Template(
    signature = "35D3626333DBAC401421ED72E619D9B9",
    requiredArguments = {
        @Argument(name = "wizardOptions", type = "AddRoleWizardOptions")
    },
    methods = {
        @Method(name = "renderKOStep", requiredArguments = {
            @Argument(name = "id", type = "String"),
            @Argument(name = "componentName", type = "String")
        })
    }
)
public class AddRoleWizardSteps extends AbstractTemplateProxy {

//
// Constructors
//
  public AddRoleWizardSteps(TemplateManager p_manager) { super(p_manager); }

  protected AddRoleWizardSteps(String p_path) { super(p_path); }

  public AddRoleWizardSteps()
  { super("/com/wellerix/server/web/cmf/wizard/service/AddRoleWizardSteps"); }

//
// Nested classes
//
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {

    private AddRoleWizardOptions wizardOptions;
    public void setWizardOptions(AddRoleWizardOptions p_wizardOptions) { wizardOptions = p_wizardOptions; }
    public AddRoleWizardOptions getWizardOptions() { return wizardOptions; }
  }

  public interface Intf extends AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

//
// Methods
//
  @Override
  protected ImplData makeImplData() { return new ImplData(); }

  // The cast holds because makeImplData creates this subtype.
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }

  @SuppressWarnings("unchecked")
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflective construction needs a public (TemplateManager, ImplData) constructor. Checked
      // failures are wrapped in RuntimeException below; unchecked ones are rethrown as they are.
      return p_class
        .getConstructor(new Class[] { TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected AbstractTemplateImpl constructImpl()
  { return new AddRoleWizardStepsImpl(getTemplateManager(), getImplData()); }

  public org.jamon.Renderer makeRenderer(
    final AddRoleWizardOptions p_wizardOptions
  )
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Routes through render, so the writer is flushed once the steps are written.
        AddRoleWizardSteps.this.render(
          jamonWriter,
          p_wizardOptions
        );
      }
    }
    ;
  }

  public void render(
    java.io.Writer jamonWriter,
    final AddRoleWizardOptions p_wizardOptions
  )
    throws java.io.IOException
  {
    renderNoFlush(
      jamonWriter,
    p_wizardOptions
    );
    jamonWriter.flush();
  }

  public void renderNoFlush(
    java.io.Writer jamonWriter,
    final AddRoleWizardOptions p_wizardOptions
  )
    throws java.io.IOException
  {
      ImplData implData = getImplData();
      implData.setWizardOptions(p_wizardOptions);
      Intf instance = (Intf)getTemplateManager().constructImpl(this);
      instance.renderNoFlush(jamonWriter);
      // Reached only when rendering returns normally; an IOException leaves the options stored in
      // ImplData.
      reset();
  }
}
