/*
 * Jamon proxy for a wizard step page that extends WizardStepBase with inheritanceDepth 1. Its
 * implementation fills the base layout's child section. Rendering runs through renderNoFlush and
 * the TemplateManager, as in the plain proxies. The step can also be driven by a
 * WizardStepBase.ParentRenderer, which calls back into this proxy to render the child part.
 * ImplData extends the base step's ImplData, so any base-level arguments live in the same object.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.cmf.wizard.WizardStepBase;

@org.jamon.annotations.Template(
    signature="CD48032561BF10876BA44713BE51357C",
    requiredArguments={

    },
  inheritanceDepth = 1)
public class CMPackageSelectionStep
  extends WizardStepBase
{
  

  public CMPackageSelectionStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected CMPackageSelectionStep(String p_path)
  {
    super(p_path);
  }
  
  public CMPackageSelectionStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/hosts/CMPackageSelectionStep");
  }
  


  public static class ImplData extends WizardStepBase.ImplData
  {

  }
  
  public static interface Intf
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
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Same reflective contract as the other proxies, except that the ImplData passed in is this
  // step's subclass, which also carries WizardStepBase's data.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor( new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance ( new Object[] { getTemplateManager(), getImplData() } );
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
    return new CMPackageSelectionStepImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        CMPackageSelectionStep.this.render(jamonWriter);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The manager's implementation must implement this step's Intf; otherwise the cast throws
    // ClassCastException.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only if rendering finished without an exception.
    reset();
  }

  // The returned renderer's renderChild calls this proxy's renderNoFlush without flushing, so the
  // caller decides when to flush.
  public WizardStepBase.ParentRenderer makeParentRenderer()
  {
    return new WizardStepBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        CMPackageSelectionStep.this.renderNoFlush(jamonWriter);
      }
    };    
  }
}
