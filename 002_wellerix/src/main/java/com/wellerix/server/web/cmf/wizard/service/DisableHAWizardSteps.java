/*
 * Jamon proxy for the fragment that lays out the disable-HA wizard's step containers; it takes an
 * iterator of step ids and a flag for the review steps. It follows the same cycle as the page
 * proxy: store the arguments in ImplData, have the manager build DisableHAWizardStepsImpl, render,
 * then reset. The impl advances the iterator, so one render consumes it.
 */
package com.wellerix.server.web.cmf.wizard.service;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Declares two required arguments, in the same order as the render signatures, with no optional
 * arguments or methods.
 */
@Template(signature = "990408C395BDB8A8E0F5A37E5232A52E",
  requiredArguments = { @Argument(name = "stepIdIterator", type = "Iterator<String>"), 
  @Argument(name = "needsReview", type = "boolean") })
public class DisableHAWizardSteps
  extends AbstractTemplateProxy
{
  public DisableHAWizardSteps(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected DisableHAWizardSteps(String p_path)
  {
    super(p_path);
  }
  
  public DisableHAWizardSteps()
  {
    super("/com/wellerix/server/web/cmf/wizard/service/DisableHAWizardSteps");
  }
  
  // Carries the iterator and the flag to the impl. The setter keeps the caller's iterator
  // reference, so the iterator the caller passed is the one that gets advanced.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    private Iterator<String> m_stepIdIterator;
    private boolean m_needsReview;
    
    public void setStepIdIterator(Iterator<String> stepIdIterator)
    {
      m_stepIdIterator = stepIdIterator;
    }
    
    public Iterator<String> getStepIdIterator()
    {
      return m_stepIdIterator;
    }
    
    public void setNeedsReview(boolean needsReview)
    {
      m_needsReview = needsReview;
    }
    
    public boolean getNeedsReview()
    {
      return m_needsReview;
    }
  }
  
  public static abstract interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public abstract void renderNoFlush(Writer paramWriter)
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
  
  // Needs a public constructor taking TemplateManager and this ImplData. Runtime exceptions pass
  // through unchanged, and checked reflection failures are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return (AbstractTemplateImpl)p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class })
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
  
  protected AbstractTemplateImpl constructImpl()
  {
    return new DisableHAWizardStepsImpl(getTemplateManager(), getImplData());
  }
  
  // Defers rendering: the anonymous Renderer holds the arguments until renderTo is called.
  public Renderer makeRenderer(final Iterator<String> stepIdIterator, final boolean needsReview)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        DisableHAWizardSteps.this.render(jamonWriter, stepIdIterator, needsReview);
      }
    };
  }
  
  // Flushes after rendering. DisableHAWizardPageImpl calls renderNoFlush instead, so the enclosing
  // page keeps control of flushing.
  public void render(Writer jamonWriter, Iterator<String> stepIdIterator, boolean needsReview)
    throws IOException
  {
    renderNoFlush(jamonWriter, stepIdIterator, needsReview);
    jamonWriter.flush();
  }
  
  // The arguments are set before constructImpl because the impl reads them in its constructor;
  // reset runs once rendering is done.
  public void renderNoFlush(Writer jamonWriter, Iterator<String> stepIdIterator, boolean needsReview)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setStepIdIterator(stepIdIterator);
    implData.setNeedsReview(needsReview);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
