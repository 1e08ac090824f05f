/*
 * Jamon template proxy for a wizard step that takes no arguments beyond those of WizardStepBase.
 * Each render call asks the template manager for an implementation object built over this proxy's
 * ImplData, has it write the markup, then calls reset(). render flushes the writer afterwards and
 * renderNoFlush does not. makeRenderer and makeParentRenderer wrap those calls for deferred use or
 * for rendering inside a parent template.
 */
package com.wellerix.server.web.cmf.staleness.include;

@org.jamon.annotations.Template(
  signature="CD48032561BF10876BA44713BE51357C"
  , inheritanceDepth=1
)
public class NotStaleStep
  extends com.wellerix.server.web.cmf.wizard.WizardStepBase
{
  
  public NotStaleStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected NotStaleStep(String p_path)
  {
    super(p_path);
  }
  
  public NotStaleStep()
  {
    super("/com/wellerix/server/web/cmf/staleness/include/NotStaleStep");
  }
  
  public static class ImplData
    extends com.wellerix.server.web.cmf.wizard.WizardStepBase.ImplData
  {
    
  }
  
  public interface Intf
    extends com.wellerix.server.web.cmf.wizard.WizardStepBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  /**
   * Returning this template's ImplData type is what lets getImplData below cast the base holder
   * without a ClassCastException.
   */
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  /**
   * Builds an implementation of a given class by reflection, so the class needs a public
   * constructor taking (TemplateManager, ImplData). Runtime exceptions pass through unchanged,
   * while checked reflection failures, such as a missing constructor or one that throws, are
   * wrapped in RuntimeException.
   */
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      java.lang.reflect.Constructor<? extends org.jamon.AbstractTemplateImpl> c = p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class });
      return (org.jamon.AbstractTemplateImpl)c.newInstance(new Object[] {getTemplateManager(), getImplData() });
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
    return new NotStaleStepImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {
      
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        NotStaleStep.this.render(jamonWriter);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    //To change flushing, override renderNoFlush 
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The cast fails with ClassCastException unless the manager returns an object implementing
    // this template's Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  /**
   * Lets a parent wizard template place this step inside its own output, writing it without a
   * flush so the parent decides when to flush.
   */
  public com.wellerix.server.web.cmf.wizard.WizardStepBase.ParentRenderer makeParentRenderer()
  {
    return new com.wellerix.server.web.cmf.wizard.WizardStepBase.ParentRenderer() {
      
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        NotStaleStep.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
