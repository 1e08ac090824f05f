/*
 * Defines a page template for the first wizard step, which takes no arguments of its own.
 * Rendering asks the template manager to build an implementation object, and the manager calls
 * back into constructImpl. That object writes the step's markup to the writer, and reset() is then
 * called on this proxy. makeRenderer wraps the same render call in a deferred Renderer.
 * makeParentRenderer lets an enclosing template place this step's output inside its own markup
 * without flushing the writer.
 */
package com.wellerix.server.web.cmf.wizard.service;

@org.jamon.annotations.Template(
    signature="CD48032561BF10876BA44713BE51357C",
    inheritanceDepth=1
)
public class YarnImportMRWelcomeStep
  extends com.wellerix.server.web.cmf.wizard.WizardStepBase
{
  
  public YarnImportMRWelcomeStep(org.jamon.TemplateManager p_manager) { super(p_manager); }
  /**
   * Path-based constructor that subclasses use to point at a different template path.
   */
  protected YarnImportMRWelcomeStep(String p_path) { super(p_path); }
  
  public YarnImportMRWelcomeStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/service/YarnImportMRWelcomeStep");
  }
  
  public static class ImplData extends com.wellerix.server.web.cmf.wizard.WizardStepBase.ImplData
  {
  };
  
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
  
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  /**
   * Builds the implementation reflectively, so the given class must have a public constructor
   * taking (TemplateManager, ImplData). A RuntimeException is rethrown as is, and checked
   * reflection failures are wrapped in RuntimeException.
   */
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new YarnImportMRWelcomeStepImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        YarnImportMRWelcomeStep.this.render(jamonWriter);
      }
      
    };
  }
  
  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Flushing happens here, not in renderNoFlush, so callers nested inside another template leave
    // flushing to the outermost writer.
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The template manager decides which implementation class is used, and the result must
    // implement Intf or this cast fails.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public com.wellerix.server.web.cmf.wizard.WizardStepBase.ParentRenderer makeParentRenderer()
  {
    return new com.wellerix.server.web.cmf.wizard.WizardStepBase.ParentRenderer() {
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        YarnImportMRWelcomeStep.this.renderNoFlush(jamonWriter);
      }
    };
  }
  
  
  
  public interface Intf
    extends com.wellerix.server.web.cmf.wizard.WizardStepBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
