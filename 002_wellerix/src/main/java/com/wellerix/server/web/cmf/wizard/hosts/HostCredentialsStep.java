/*
 * Serves as the caller-facing handle for the host credentials wizard step. Callers construct it
 * with a TemplateManager and call render or renderNoFlush. The manager picks an implementation
 * class, and this proxy instantiates it with the shared manager and its ImplData. After each
 * render the data is reset, so the object can be rendered again. The step declares no arguments of
 * its own, so its ImplData adds nothing to WizardStepBase.ImplData.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

@org.jamon.annotations.Template(signature="CD48032561BF10876BA44713BE51357C", inheritanceDepth=1)
public class HostCredentialsStep
  extends WizardStepBase
{
  public HostCredentialsStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected HostCredentialsStep(String p_path)
  {
    super(p_path);
  }
 
  
  public HostCredentialsStep()
  {
    // The fixed path identifies this template when no manager is passed in.
    super("/com/wellerix/server/web/cmf/wizard/hosts/HostCredentialsStep");
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new com.wellerix.server.web.cmf.wizard.hosts.HostCredentialsStep.ImplData();
  }
  
  @Override public com.wellerix.server.web.cmf.wizard.hosts.HostCredentialsStep.ImplData getImplData()
  {
     return (com.wellerix.server.web.cmf.wizard.hosts.HostCredentialsStep.ImplData) super.getImplData();
  }
 
  /**
   * The chosen class must expose a public constructor taking (TemplateManager,
   * HostCredentialsStep.ImplData), as HostCredentialsStepImpl does. Unchecked exceptions pass
   * through unchanged, while checked reflection failures are wrapped in RuntimeException.
   */
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.wizard.hosts.HostCredentialsStep.ImplData.class })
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
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.wizard.hosts.HostCredentialsStepImpl(this.getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HostCredentialsStep.this.render(jamonWriter);
      }
    };
  }
  
  

  /**
   * Identical to renderNoFlush, except the writer is flushed once all output has been written.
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
    HostCredentialsStep.Intf t = (HostCredentialsStep.Intf) getTemplateManager().constructImpl(this);
    t.renderNoFlush(jamonWriter);
    // Runs only if rendering did not throw, returning the data to its initial state for the next
    // render.
    reset();
  }
  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Rendering as a child goes through renderNoFlush, so the enclosing output controls
        // flushing.
        HostCredentialsStep.this.renderNoFlush(jamonWriter);
      }
    };
  }

  public interface Intf
    extends WizardStepBase.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  public static class ImplData
    extends WizardStepBase.ImplData
  {  }

}
