/*
 * Defines the final wizard step as a Jamon template with no arguments, four levels deep under
 * `WizardBase`. Rendering asks the template manager to build a `WizardFinishImpl` from this
 * template's `ImplData`, writes through it, and then calls `reset()`. `makeRenderer` defers that
 * work until `renderTo` is called, and `makeParentRenderer` lets the wizard layout call back in to
 * write this step inside its own markup.
 */
package com.wellerix.server.web.cmf;

import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Lists no required arguments, so every render entry point takes only the writer.
 */
@Template(
    signature="AEC6D7ABED3EC348495EB18107F49AFB",
    methods = {
      @Method(name = "wizardHelpBoilerplate")
      , @Method(name = "extraheader")
      , @Method(name = "title")
      , @Method(name = "helpAppLink")
      , @Method(name = "cmfJS")
      , @Method(name = "cmfCSS")
      , @Method(name = "supportAppLink")
      , @Method(name = "extrafooter")
      , @Method(name = "logoutAppLink")
      , @Method(name = "bodyclass")

    }
  , inheritanceDepth = 4
)
public class WizardFinish extends WizardBase {
  public WizardFinish(org.jamon.TemplateManager p_manager)
  { 
    super(p_manager); 
  }
  
  public WizardFinish()
  { 
    super("/com/wellerix/server/web/cmf/WizardFinish"); 
  }
  
  // Adds no fields, but its own type is needed because the reflective lookup below asks for a
  // constructor taking this exact `ImplData` class.
  public static class ImplData extends WizardBase.ImplData {
    
  }
  
  protected interface Intf extends WizardBase.Intf
  {
  
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  
  }
  
  @Override
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      // Requires a (`TemplateManager`, `ImplData`) constructor on the class it is given; checked
      // reflection failures become `RuntimeException`, and runtime exceptions are rethrown as they
      // are.
      return p_class.getConstructor(
        new Class [] { org.jamon.TemplateManager.class
          , ImplData.class
        })
      .newInstance(new Object [] { getTemplateManager()
         , getImplData()
        });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    // Direct construction of the standard implementation, with no reflection involved.
    return new WizardFinishImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    // Nothing is written until `renderTo` is called, and each call flushes the writer once the
    // step is rendered.
    return new org.jamon.AbstractRenderer() {
        @Override public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          render(jamonWriter);
        }
      }
    ;
  }
  
  public void render(final java.io.Writer jamonWriter)
      throws java.io.IOException {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException {
    // No arguments need to be stored before construction, so this goes straight to building the
    // implementation.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    
    // Called only after a normal return from rendering.
    reset();
  }

  // Lets the `WizardBase` layout wrap this step and invoke `renderChild` where the step's content
  // goes.
  public WizardBase.ParentRenderer makeParentRenderer()
  {
    return new WizardBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        WizardFinish.this.renderNoFlush(jamonWriter);
      }
    };
  }

}
