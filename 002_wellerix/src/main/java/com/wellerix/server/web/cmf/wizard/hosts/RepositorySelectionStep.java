/*
 * Proxy that renders the repository-selection wizard step, built on WizardStepBase at inheritance
 * depth 1. It uses the same flow as other Jamon proxies. The two required values are stored in
 * ImplData, the manager builds the implementation from this proxy, that object writes the output,
 * and reset() follows. makeRenderer defers a full render until renderTo is called.
 * makeParentRenderer lets a parent template render this step as its child, with the arguments
 * captured up front.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

@org.jamon.annotations.Template(
  signature="05550A75BDB11E7827BCF5D25C5F7E25",
  inheritanceDepth=1,
  requiredArguments={ @org.jamon.annotations.Argument(name="disabledCdhVersion", type="long"), @org.jamon.annotations.Argument(name="hasKeyTrusteeFeature", type="boolean") }
)
public class RepositorySelectionStep
  extends com.wellerix.server.web.cmf.wizard.WizardStepBase
{
  
  
  public RepositorySelectionStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RepositorySelectionStep(String p_path)
  {
    super(p_path);
  }
  
  public RepositorySelectionStep()
  {
    // The fixed path identifies this template to the manager.
    super("/com/wellerix/server/web/cmf/wizard/hosts/RepositorySelectionStep");
  }
  
  // Extends the base step's ImplData, so fields declared there travel in the same object as these
  // two.
  public static class ImplData
    extends com.wellerix.server.web.cmf.wizard.WizardStepBase.ImplData
  {
    
    private long m_disabledCdhVersion;
    
    public void setDisabledCdhVersion(long disabledCdhVersion)
    {
      m_disabledCdhVersion = disabledCdhVersion;
    }
    
    public long getDisabledCdhVersion()
    {
      return m_disabledCdhVersion;
    }
    
    private boolean m_hasKeyTrusteeFeature;
    
    public void setHasKeyTrusteeFeature(boolean hasKeyTrusteeFeature)
    {
      m_hasKeyTrusteeFeature = hasKeyTrusteeFeature;
    }
    
    public boolean getHasKeyTrusteeFeature()
    {
      return m_hasKeyTrusteeFeature;
    }
    
  }
  
  public interface Intf
    extends com.wellerix.server.web.cmf.wizard.WizardStepBase.Intf
  {
    
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  
  
  // Supplies the subclass ImplData so that the cast in getImplData succeeds.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new RepositorySelectionStep.ImplData();
  }
  
  @Override
  public RepositorySelectionStep.ImplData getImplData()
  {
    return (RepositorySelectionStep.ImplData) super.getImplData();
  }
  
  
  
  // Builds the given class through its public (TemplateManager, ImplData) constructor. Checked
  // failures, such as a missing constructor, are wrapped in RuntimeException; runtime exceptions
  // pass through unchanged.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, RepositorySelectionStep.ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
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
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RepositorySelectionStepImpl(getTemplateManager(), getImplData());
  }
  
  // Captures both values; each renderTo call renders again with them.
  public org.jamon.Renderer makeRenderer(final long disabledCdhVersion, final boolean hasKeyTrusteeFeature)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, disabledCdhVersion, hasKeyTrusteeFeature);
      }
    };
  }
  // renderNoFlush followed by a flush of the writer.
  public void render(java.io.Writer jamonWriter, long disabledCdhVersion, boolean hasKeyTrusteeFeature)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, disabledCdhVersion, hasKeyTrusteeFeature);
    jamonWriter.flush();
  }
  public void renderNoFlush(java.io.Writer jamonWriter, long disabledCdhVersion, boolean hasKeyTrusteeFeature)
    throws java.io.IOException
  {
    // Both values must be stored before constructImpl, because the implementation constructor
    // copies them.
    RepositorySelectionStep.ImplData implData = getImplData();
    implData.setDisabledCdhVersion(disabledCdhVersion);
    implData.setHasKeyTrusteeFeature(hasKeyTrusteeFeature);
    RepositorySelectionStep.Intf instance = (RepositorySelectionStep.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // renderChild runs the full renderNoFlush, including reset, with the captured values.
  public com.wellerix.server.web.cmf.wizard.WizardStepBase.ParentRenderer makeParentRenderer(final long disabledCdhVersion, final boolean hasKeyTrusteeFeature)
  {
    return new com.wellerix.server.web.cmf.wizard.WizardStepBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RepositorySelectionStep.this.renderNoFlush(jamonWriter, disabledCdhVersion, hasKeyTrusteeFeature);
      }
    };
  }
  
}
