/*
 * Proxy for the template that writes the wizard's step containers from a single Iterator of ids.
 * renderNoFlush stores the iterator in ImplData and has the template manager build
 * EnableHAWizardStepsImpl, which consumes it. The proxy is then reset.
 */
package com.wellerix.server.web.cmf.wizard.service;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;

import org.jamon.Renderer;

/**
 * The single required argument is an iterator, not a list. The template takes one id from it for
 * each container it writes.
 */
@org.jamon.annotations.Template(
  signature="1406C8A60099CAC46C93AED2FE3F947B",
  requiredArguments={
    @org.jamon.annotations.Argument(name = "stepIdIterator", type = "Iterator<String>")})
public class EnableHAWizardSteps
  extends org.jamon.AbstractTemplateProxy
{
  // Holds the iterator until the EnableHAWizardStepsImpl constructor reads it. Only the reference
  // is kept, so rendering advances the caller's iterator.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {

    public void setStepIdIterator(Iterator<String> p_stepIdIterator)
    {
      m_stepIdIterator = p_stepIdIterator;
    }
    private Iterator<String> m_stepIdIterator;
    public Iterator<String> getStepIdIterator()
    {
      return m_stepIdIterator;
    }

  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Reflection counterpart of constructImpl(), needing a public (TemplateManager, ImplData)
  // constructor. Checked failures are wrapped in RuntimeException, and unchecked ones pass through
  // unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] {getTemplateManager(), getImplData()});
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

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new EnableHAWizardStepsImpl(getTemplateManager(), getImplData());
  }

  // The captured iterator is used up by the first renderTo. A second renderTo then calls next() on
  // an exhausted iterator, which throws NoSuchElementException.
  public Renderer makeRenderer(final Iterator<String> stepIdIterator)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        EnableHAWizardSteps.this.render(jamonWriter, stepIdIterator);
      }
    };
  }
  public void render(Writer jamonWriter, Iterator<String> stepIdIterator)
    throws IOException
  {
    renderNoFlush(jamonWriter, stepIdIterator);
    jamonWriter.flush();
  }
  public void renderNoFlush(Writer jamonWriter, Iterator<String> stepIdIterator)
    throws IOException
  {
    ImplData implData = getImplData();
    // The iterator must be stored before constructImpl, because the implementation reads it only
    // in its constructor.
    implData.setStepIdIterator(stepIdIterator);
    Intf instance = ((Intf)(getTemplateManager().constructImpl(this)));
    instance.renderNoFlush(jamonWriter);
    // Resets this proxy's state so the next call starts from fresh arguments.
    reset();
  }

  public EnableHAWizardSteps(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected EnableHAWizardSteps(String p_path)
  {
    super(p_path);
  }

  public EnableHAWizardSteps()
  {
    super("/com/wellerix/server/web/cmf/wizard/service/EnableHAWizardSteps");
  }
}
