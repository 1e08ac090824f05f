/*
 * Renders a short banner for the start of the setup wizard as a standalone Jamon template proxy
 * with one required DbCluster argument. render, renderNoFlush and makeRenderer all lead to
 * renderNoFlush, which stores the cluster in ImplData, has the TemplateManager build the
 * implementation from that data, lets it write and then resets. Unlike the wizard steps, it
 * extends AbstractTemplateProxy directly and offers no parent renderer.
 */
package com.wellerix.server.web.cmf.rman.include;

import com.wellerix.cmf.model.DbCluster;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature = "F9AD5015B96C3C50333520E4DACCDDF2", requiredArguments = {@Argument(name = "cluster", type = "DbCluster")})
public class SetupWizardBeginBanner
  extends AbstractTemplateProxy
{
  public SetupWizardBeginBanner(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected SetupWizardBeginBanner(String p_path)
  {
    super(p_path);
  }
  
  public SetupWizardBeginBanner()
  {
    super("/com/wellerix/server/web/cmf/rman/include/SetupWizardBeginBanner");
  }
  
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    /**
     * Set by renderNoFlush before each render; null until then.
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
    extends AbstractTemplateProxy.Intf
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
      // Needs an implementation constructor taking exactly (TemplateManager, ImplData) and passes
      // it this proxy's current data. Checked reflection errors, including an
      // InvocationTargetException from inside that constructor, are rethrown as RuntimeException;
      // unchecked ones pass through unchanged.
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
    return new SetupWizardBeginBannerImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer(final DbCluster cluster)
  {
    // The cluster is captured now, but nothing is written until renderTo runs, and each run
    // flushes.
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        SetupWizardBeginBanner.this.render(jamonWriter, cluster);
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
    // The cluster must be stored before constructImpl, because the implementation copies it at
    // construction. reset() follows only a render that returns normally.
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
