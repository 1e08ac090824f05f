/*
 * Renders the review-allocation wizard step as a Jamon template proxy that takes no arguments of
 * its own. Every render path asks the TemplateManager to build the implementation from the current
 * ImplData, lets it write the HTML, then resets the proxy. render adds a flush, makeRenderer
 * defers the work until renderTo is called, and makeParentRenderer hands the output to a
 * WizardStepBase parent renderer.
 */
package com.wellerix.server.web.cmf.rman.include;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Template;

@Template(signature = "CD48032561BF10876BA44713BE51357C", inheritanceDepth = 1)
public class ReviewAllocationStep
  extends WizardStepBase
{
  public ReviewAllocationStep(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ReviewAllocationStep(String p_path)
  {
    super(p_path);
  }
  
  public ReviewAllocationStep()
  {
    super("/com/wellerix/server/web/cmf/rman/include/ReviewAllocationStep");
  }
  
  /**
   * Adds no fields to WizardStepBase's data. Its own type is what constructImpl uses when it looks
   * up the implementation constructor.
   */
  public static class ImplData
    extends WizardStepBase.ImplData
  {}
  
  public static interface Intf
    extends WizardStepBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // The lookup needs a constructor taking exactly (TemplateManager,
      // ReviewAllocationStep.ImplData). Checked failures such as NoSuchMethodException, or an
      // exception thrown inside that constructor, come out wrapped in a RuntimeException below.
      return (AbstractTemplateImpl)p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  protected AbstractTemplateImpl constructImpl()
  {
    return new ReviewAllocationStepImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      // Creating the renderer does nothing; each renderTo call renders and flushes.
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ReviewAllocationStep.this.render(jamonWriter);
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
    // No arguments need storing first, so the implementation is built straight from the current
    // ImplData. reset() runs only if rendering returns normally.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer()
    {
      // Uses the no-flush path, so the driving parent render decides when the writer is flushed.
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        ReviewAllocationStep.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
