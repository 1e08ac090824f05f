/*
 * Proxy that renders the template-selection wizard step for one DbCluster, built on WizardStepBase
 * at inheritance depth 1. The cluster is stored in ImplData, the manager builds the implementation
 * from this proxy, that object renders, and reset() follows. makeRenderer and makeParentRenderer
 * capture the cluster so the render can run later, either standalone or as the child of a parent
 * template.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.cmf.model.DbCluster;

@org.jamon.annotations.Template(
  signature="11B679D9B7C4C4F12DBBD446D74CD32E",
  inheritanceDepth=1,
  requiredArguments={ @org.jamon.annotations.Argument(name="cluster", type="DbCluster") }
)
public class TemplateSelectionStep
  extends com.wellerix.server.web.cmf.wizard.WizardStepBase
{
  
  
  public TemplateSelectionStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected TemplateSelectionStep(String p_path)
  {
    super(p_path);
  }
  
  public TemplateSelectionStep()
  {
    super("/com/wellerix/server/web/cmf/wizard/hosts/TemplateSelectionStep");
  }
  
  public static class ImplData
    extends com.wellerix.server.web.cmf.wizard.WizardStepBase.ImplData
  {
    
    /**
     * Set by renderNoFlush just before the implementation is constructed.
     */
    private DbCluster m_cluster;
    
    public void setCluster(DbCluster cluster)
    {
      m_cluster = cluster;
    }
    
    public DbCluster getCluster()
    {
      return m_cluster;
    }
    
  }
  
  public interface Intf
    extends com.wellerix.server.web.cmf.wizard.WizardStepBase.Intf
  {
    
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new TemplateSelectionStep.ImplData();
  }
  
  @Override
  public TemplateSelectionStep.ImplData getImplData()
  {
    return (TemplateSelectionStep.ImplData) super.getImplData();
  }
  
  
  
  // Builds the given class through its public (TemplateManager, ImplData) constructor. Checked
  // failures are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, TemplateSelectionStep.ImplData.class } )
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
    return new TemplateSelectionStepImpl(getTemplateManager(), getImplData());
  }
  
  // The cluster is captured by reference, so each renderTo call uses that same object.
  public org.jamon.Renderer makeRenderer(final DbCluster cluster)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, cluster);
      }
    };
  }
  public void render(java.io.Writer jamonWriter, DbCluster cluster)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, cluster);
    jamonWriter.flush();
  }
  // reset() runs only when the write returns normally.
  public void renderNoFlush(java.io.Writer jamonWriter, DbCluster cluster)
    throws java.io.IOException
  {
    TemplateSelectionStep.ImplData implData = getImplData();
    implData.setCluster(cluster);
    TemplateSelectionStep.Intf instance = (TemplateSelectionStep.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // renderChild calls the full renderNoFlush with the captured cluster.
  public com.wellerix.server.web.cmf.wizard.WizardStepBase.ParentRenderer makeParentRenderer(final DbCluster cluster)
  {
    return new com.wellerix.server.web.cmf.wizard.WizardStepBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        TemplateSelectionStep.this.renderNoFlush(jamonWriter, cluster);
      }
    };
  }
  
}
