/*
 * Proxy for the basic allocation wizard step, whose one required argument is poolsConfigUrl. A
 * render call stores the URL in ImplData, has the template manager build the implementation,
 * writes through it and then resets. The URL must be set before construction, because
 * BasicAllocationStepImpl copies it in its constructor.
 */
package com.wellerix.server.web.cmf.rman.include;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

/**
 * Declares poolsConfigUrl as the only required argument and an inheritance depth of one below
 * WizardStepBase.
 */
@org.jamon.annotations.Template(signature="BA7E18640D8E9C778774152BB3EAA5A8", inheritanceDepth=1, requiredArguments = {
    @org.jamon.annotations.Argument(name = "poolsConfigUrl", type = "String")
  })
public class BasicAllocationStep
  extends WizardStepBase
{
  
  public BasicAllocationStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected BasicAllocationStep(String p_path)
  {
    super(p_path);
  }
  
  public BasicAllocationStep()
  {
    super("/com/wellerix/server/web/cmf/rman/include/BasicAllocationStep");
  }
  
  public static class ImplData
    extends WizardStepBase.ImplData
  {
    public void setPoolsConfigUrl(String poolsConfigUrl) {
      m_poolsConfigUrl = poolsConfigUrl;
    }
    private String m_poolsConfigUrl;
    public String getPoolsConfigUrl()
    {
      return m_poolsConfigUrl;
    }
    
  }
  
  public interface Intf
    extends WizardStepBase.Intf
  {
    
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  // Calls the (TemplateManager, ImplData) constructor reflectively. Runtime exceptions pass
  // through unchanged, while checked ones, such as a missing constructor, are wrapped in
  // RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class } )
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
    return new BasicAllocationStepImpl(getTemplateManager(), getImplData());
  }
  
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // This renderer flushes after rendering, unlike the one from makeParentRenderer, which does not
  // flush.
  public org.jamon.Renderer makeRenderer(final String poolsConfigUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        BasicAllocationStep.this.render(jamonWriter, poolsConfigUrl);
      }
      
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final String poolsConfigUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, poolsConfigUrl);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final String poolsConfigUrl)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setPoolsConfigUrl(poolsConfigUrl);
    // The implementation is built only after the argument is set, since it reads the argument at
    // construction.
    Intf intf = (Intf) getTemplateManager().constructImpl(this);
    intf.renderNoFlush(jamonWriter);
    // If writing throws, the exception leaves before this line and the reset is skipped.
    this.reset();
  }
  
  public ParentRenderer makeParentRenderer(final String poolsConfigUrl)
  {
    return new ParentRenderer()
    {
      
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        BasicAllocationStep.this.renderNoFlush(jamonWriter, poolsConfigUrl);
      }
      
    };
  }
  
}
