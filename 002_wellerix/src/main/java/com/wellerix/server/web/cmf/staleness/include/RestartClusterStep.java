/*
 * Jamon template proxy for the wizard step that shows the rolling restart confirmation for one
 * cluster. renderNoFlush writes the required cluster argument into ImplData before the template
 * manager builds a RestartClusterStepImpl, which reads it in its constructor, and then calls
 * reset(). render adds a flush, makeRenderer defers a render with a fixed cluster, and
 * makeParentRenderer lets a parent wizard template embed this step unflushed.
 */
package com.wellerix.server.web.cmf.staleness.include;

import com.wellerix.cmf.model.DbCluster;

@org.jamon.annotations.Template(
  signature="11B679D9B7C4C4F12DBBD446D74CD32E"
  , inheritanceDepth=1
  , requiredArguments= {
    @org.jamon.annotations.Argument(name="cluster", type="DbCluster"),
  }
)
public class RestartClusterStep
  extends com.wellerix.server.web.cmf.wizard.WizardStepBase
{
  
  public RestartClusterStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RestartClusterStep(String p_path)
  {
    super(p_path);
  }
  
  public RestartClusterStep()
  {
    super("/com/wellerix/server/web/cmf/staleness/include/RestartClusterStep");
  }
  
  public static class ImplData
    extends com.wellerix.server.web.cmf.wizard.WizardStepBase.ImplData
  {
    /**
     * Holds the cluster for a single render. Nothing here checks it for null, so a null cluster is
     * passed on to the implementation as is.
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
  
  // Reflective construction for an implementation class chosen at run time, which must have a
  // public (TemplateManager, ImplData) constructor. Checked reflection failures are rethrown
  // wrapped in RuntimeException, and runtime exceptions propagate unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      java.lang.reflect.Constructor<? extends org.jamon.AbstractTemplateImpl> c = p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class });
      return (org.jamon.AbstractTemplateImpl)c.newInstance(new Object[] {getTemplateManager(), getImplData() });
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
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new RestartClusterStepImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the cluster so the returned renderer can write the step later through render, flush
  // included.
  public org.jamon.Renderer makeRenderer(final DbCluster cluster)
  {
    return new org.jamon.AbstractRenderer() {
      
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RestartClusterStep.this.render(jamonWriter, cluster);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final DbCluster cluster)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, cluster);
    //To change flushing, override renderNoFlush 
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbCluster cluster)
    throws java.io.IOException
  {
    // The cluster must be set before the implementation is constructed, because the implementation
    // copies it out of ImplData in its constructor.
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy's per-call data only after the implementation has finished writing.
    reset();
  }
  
  // The parent calls renderChild with its writer. The step renders without flushing, so its output
  // stays in order within the parent page.
  public com.wellerix.server.web.cmf.wizard.WizardStepBase.ParentRenderer makeParentRenderer(final DbCluster cluster)
  {
    return new com.wellerix.server.web.cmf.wizard.WizardStepBase.ParentRenderer() {
      
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        RestartClusterStep.this.renderNoFlush(jamonWriter, cluster);
      }
    };
  }
}
