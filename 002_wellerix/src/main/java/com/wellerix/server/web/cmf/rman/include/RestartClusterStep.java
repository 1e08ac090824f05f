/*
 * Renders the restart-cluster step of a wizard as a Jamon template proxy with one required
 * argument, a DbCluster. Each render path (render, renderNoFlush, makeRenderer,
 * makeParentRenderer) ends in renderNoFlush, which stores the cluster in this proxy's ImplData,
 * asks the TemplateManager to build the implementation from that data, lets it write the HTML and
 * then resets the proxy. Because the cluster reaches the implementation only through the shared
 * ImplData, it must be set before the implementation is constructed.
 */
package com.wellerix.server.web.cmf.rman.include;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.wizard.WizardStepBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature = "11B679D9B7C4C4F12DBBD446D74CD32E", inheritanceDepth = 1, requiredArguments = {@Argument(name = "cluster", type = "DbCluster")})
public class RestartClusterStep
  extends WizardStepBase
{
  public RestartClusterStep(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected RestartClusterStep(String p_path)
  {
    super(p_path);
  }
  
  public RestartClusterStep()
  {
    super("/com/wellerix/server/web/cmf/rman/include/RestartClusterStep");
  }
  
  public static class ImplData
    extends WizardStepBase.ImplData
  {
    /**
     * Holds the cluster for the next render; it stays null until renderNoFlush sets it.
     */
    private DbCluster m_cluster;
    
    public void setCluster(DbCluster p_cluster)
    {
      m_cluster = p_cluster;
    }
    
    public DbCluster getCluster()
    {
      return m_cluster;
    }
  }
  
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
      // Looks up a constructor taking exactly (TemplateManager, ImplData), passing this proxy's
      // manager and current data, so the cluster must already be stored. An implementation class
      // without that constructor fails with NoSuchMethodException.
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
    // Builds the implementation directly from the current ImplData, so it sees whatever cluster
    // was set last.
    return new RestartClusterStepImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer(final DbCluster cluster)
  {
    return new AbstractRenderer()
    {
      // Nothing is rendered when the renderer is created. The cluster is captured then, and
      // rendering plus a flush happen each time renderTo is called.
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        RestartClusterStep.this.render(jamonWriter, cluster);
      }
    };
  }
  
  public void render(Writer jamonWriter, DbCluster cluster)
    throws IOException
  {
    renderNoFlush(jamonWriter, cluster);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, DbCluster cluster)
    throws IOException
  {
    // The order matters: the cluster goes into ImplData first, because the implementation's
    // constructor copies it into a final field. reset() then clears this render's data before the
    // next render.
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only if rendering returns normally, since there is no finally block.
    reset();
  }
  
  public ParentRenderer makeParentRenderer(final DbCluster cluster)
  {
    // The returned WizardStepBase ParentRenderer produces this step's output through renderChild,
    // using the cluster captured here. It uses the no-flush path, so flushing is left to whoever
    // drives the render.
    return new ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        RestartClusterStep.this.renderNoFlush(jamonWriter, cluster);
      }
    };
  }
}
