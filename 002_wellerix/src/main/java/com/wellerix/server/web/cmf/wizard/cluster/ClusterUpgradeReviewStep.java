/*
 * Jamon template proxy for the review step of the cluster upgrade wizard, which adds no arguments
 * beyond those of WizardStepBase. To render, it asks the template manager to build the
 * implementation, writes output without flushing, and then resets the proxy. render adds a flush
 * at the end. makeRenderer and makeParentRenderer wrap these calls so the step can be rendered on
 * its own or as the child of a WizardStepBase parent.
 */
package com.wellerix.server.web.cmf.wizard.cluster;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.annotations.Template;

@Template(signature="CD48032561BF10876BA44713BE51357C", inheritanceDepth=1)
public class ClusterUpgradeReviewStep
  extends WizardStepBase
{
  public static class ImplData
    extends WizardStepBase.ImplData
  {
  }
  
  public interface Intf
    extends WizardStepBase.Intf
  {
    
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  /**
   * Subclasses pass their own template path through this constructor.
   */
  protected ClusterUpgradeReviewStep(String p_path)
  {
    super(p_path);
    
  }
  
  public ClusterUpgradeReviewStep() {
    super("/com/wellerix/server/web/cmf/wizard/cluster/ClusterUpgradeReviewStep");
  }
  /** @param p_templateManager the template manager to use to construct the optimized implementation */
  public ClusterUpgradeReviewStep(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
    
  }
  
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  
  
  @Override public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflection requires the implementation class to have a (TemplateManager, ImplData)
      // constructor, and checked reflection failures are wrapped in RuntimeException.
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] {getTemplateManager(), getImplData() });
      
      
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
    
  }
  
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ClusterUpgradeReviewStepImpl(this.getTemplateManager(), getImplData());
    
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return
    new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer _jamon_internal_writer) throws IOException
      {
        ClusterUpgradeReviewStep.this.render(_jamon_internal_writer);
        
        
      }
    };
    
  }
  
  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {

    
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    
    instance.renderNoFlush(jamonWriter);
    
    // reset() follows every render, so data set on this proxy does not carry over into a later
    // render.
    reset();
    
  }
  
  
  public WizardStepBase.ParentRenderer makeParentRenderer()
  {
    return
      
      new WizardStepBase.ParentRenderer()
      {
        protected void renderChild(Writer _jamon_internal_writer) throws IOException
        {
          // The child is rendered without a flush, which leaves flushing to the outermost render
          // call.
          ClusterUpgradeReviewStep.this.renderNoFlush(_jamon_internal_writer);
          
          
        }
      };
  }
}
