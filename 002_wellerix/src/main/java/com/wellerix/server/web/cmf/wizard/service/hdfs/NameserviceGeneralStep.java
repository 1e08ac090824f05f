/*
 * Proxy for a wizard step template that takes no arguments beyond those of WizardStepBase. A call
 * to render goes to renderNoFlush, which asks the template manager to build the implementation
 * through one of the constructImpl overrides, renders NameserviceGeneralStepImpl into the writer,
 * and then calls reset(). makeRenderer and makeParentRenderer wrap these calls so that rendering
 * can wait until a writer is supplied.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

@org.jamon.annotations.Template(
 signature="CD48032561BF10876BA44713BE51357C",
 inheritanceDepth=1)
public class NameserviceGeneralStep
  extends com.wellerix.server.web.cmf.wizard.WizardStepBase
{
    public NameserviceGeneralStep(org.jamon.TemplateManager p_manager) {
      super(p_manager);
    }
    
    protected NameserviceGeneralStep(String p_path)
    {
      super(p_path);
    }
    
    public NameserviceGeneralStep()
    {
      super("/com/wellerix/server/web/cmf/wizard/service/hdfs/NameserviceGeneralStep");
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
     * Overridden so that the base proxy creates this subclass's ImplData; the cast in getImplData
     * relies on it.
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
     * Looks up a (TemplateManager, ImplData) constructor by reflection; runtime exceptions pass
     * through unchanged, and checked reflection failures are wrapped in RuntimeException.
     */
    @Override
    public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
    {
      try
      {
        return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(getTemplateManager(), getImplData());
      }
      catch (RuntimeException e) { throw e; }
      catch (Exception e) { throw new RuntimeException(e); }
    }
    
    @Override
    protected org.jamon.AbstractTemplateImpl constructImpl()
    {
      return new NameserviceGeneralStepImpl(getTemplateManager(), getImplData());
    }
    
    public org.jamon.Renderer makeRenderer()
    {
      return new org.jamon.AbstractRenderer() {
        public void renderTo(final java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          NameserviceGeneralStep.this.render(jamonWriter);
        }
      };
    }
    
    /**
     * Flushes after rendering, unlike renderNoFlush, which leaves flushing to an enclosing
     * template.
     */
    public void render(final java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      
      renderNoFlush(jamonWriter);
      jamonWriter.flush();
    }
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      // The manager calls back into one of the constructImpl methods above, handing the
      // implementation this proxy's ImplData.
      Intf instance = (Intf) getTemplateManager().constructImpl(this);
      instance.renderNoFlush(jamonWriter);
      
      // reset() runs only after output is written, so it never touches data the implementation is
      // still reading.
      reset();
    }
    
    /**
     * The child is rendered without a flush, so the parent template decides when output is
     * flushed.
     */
    public ParentRenderer makeParentRenderer()
    {
      return new ParentRenderer() {
        protected void renderChild(final java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          NameserviceGeneralStep.this.renderNoFlush(jamonWriter);
        }
      };
    }
    
}
