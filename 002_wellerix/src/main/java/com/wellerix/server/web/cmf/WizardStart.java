/*
 * Proxy for the wizard start page that callers hold and render. It stores arguments in an ImplData
 * and, on each render, asks the TemplateManager for an implementation built from that data, by
 * default WizardStartImpl. render adds a flush to renderNoFlush, makeRenderer wraps render as a
 * Renderer, and makeParentRenderer lets the WizardBase parent layout call back into this child.
 */
package com.wellerix.server.web.cmf;

import org.jamon.AbstractTemplateImpl;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Template to select the service package to install.
 */
@Template(signature = "AEC6D7ABED3EC348495EB18107F49AFB",
          inheritanceDepth = 4,
          methods = { @Method(name = "wizardHelpBoilerplate"),
                    @Method(name = "extraheader"),
                    @Method(name = "title"),
                    @Method(name = "helpAppLink"),
                    @Method(name = "cmfJS"),
                    @Method(name = "cmfCSS"),
                    @Method(name = "supportAppLink"),
                    @Method(name = "extrafooter"),
                    @Method(name = "logoutAppLink"),
                    @Method(name = "bodyclass") 
  })
public class WizardStart
  extends com.wellerix.server.web.cmf.WizardBase
{
  protected interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
  }
  
  @Override
  protected WizardStart.ImplData makeImplData()
  {
    return new WizardStart.ImplData();
  }
  
  @Override
  public WizardStart.ImplData getImplData()
  {
    return (WizardStart.ImplData) super.getImplData();
  }
  
  public WizardStart(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public WizardStart()
  {
    // Names the template by its path instead of taking a manager.
    super("/com/wellerix/server/web/cmf/WizardStart");
  }
  
  // Builds the implementation reflectively through its (TemplateManager, ImplData) constructor.
  // Unchecked exceptions pass through as they are, and checked reflection failures such as a
  // missing constructor are wrapped in RuntimeException. An exception thrown by the constructor
  // itself arrives wrapped in InvocationTargetException, so it is wrapped too.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, WizardStart.ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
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
    return new WizardStartImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {
      
      @Override
      public void renderTo(java.io.Writer _jamon_writer)
        throws java.io.IOException
      {
        WizardStart.this.render(_jamon_writer);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The cast holds only if the manager returns an implementation of this proxy's Intf, such as
    // WizardStartImpl.
    WizardStart.Intf instance = (WizardStart.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after rendering completes; if renderNoFlush throws, reset is skipped.
    reset();
  }
  
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer()
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer() {
      
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        WizardStart.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
