/*
 * Acts as the Jamon template proxy for a parcel-usage page whose one required argument is the list
 * of clusters, with optional page arguments inherited from HardwareHostsBase. Each render stores
 * the clusters on the shared ImplData, has the template manager build the implementation instance,
 * writes output, and then calls reset. The renderer factories wrap the same render calls for later
 * or nested use.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.HardwareHostsBase;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature = "93D707FED8052A50579379280A93B530",
  inheritanceDepth = 4,
  optionalArguments = {
  @Argument(name = "pageId", type = "String"),
  @Argument(name = "breadcrumbs", type = "List<Link>"),
  @Argument(name = "pageClass", type = "String"),
  @Argument(name = "pageTitle", type = "String"),
  @Argument(name = "loggedIn", type = "boolean"),
  @Argument(name = "allowNoLicense", type = "boolean"),
  @Argument(name = "timeControlModel", type = "TimeControlModel"),
  @Argument(name = "bodyClass", type = "String"),
  @Argument(name = "selectedAppTab", type = "String"),
  @Argument(name = "pageButtons", type = "List<MenuItem>")
  },
  methods = {
    @Method(name = "bodyclass"), @Method(name = "renderTitleBar"), @Method(name = "pageclass"),
    @Method(name = "title")},
    requiredArguments = { @Argument(name = "clusters", type = "List<DbCluster>") })
public class ParcelUsage extends HardwareHostsBase {
  
  public ParcelUsage(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Takes a template path for use by subclasses; the no-argument constructor below supplies this
  // template's fixed path.
  protected ParcelUsage(String path)
  {
    super(path);
  }
  
  public ParcelUsage()
  {
    super("/com/wellerix/server/web/cmf/parcel/ParcelUsage");
  }
  
  
  
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  // Looks up the implementation's (TemplateManager, ImplData) constructor by reflection and calls
  // it with this proxy's manager and data. Runtime exceptions pass through unchanged, and checked
  // ones, such as a missing constructor, are wrapped in a RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> implClass) {
    try {
      return
        (AbstractTemplateImpl)
        implClass
        .getConstructor(new Class[] { TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected AbstractTemplateImpl constructImpl() {
    return new ParcelUsageImpl(getTemplateManager(), getImplData());
  }
  
  // Rendering is deferred: the clusters list is captured now and render runs only when renderTo is
  // called.
  public Renderer makeRenderer(
    final List<DbCluster> clusters) {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ParcelUsage.this.render(jamonWriter, clusters);
      }
    };
  }
  
  public void render(Writer jamonWriter, final List<DbCluster> clusters)
    throws IOException
  {
    // The same as renderNoFlush, except that the writer is flushed once output is complete.
    renderNoFlush(jamonWriter, clusters);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, final List<DbCluster> clusters)
    throws IOException
  {
    ImplData implData = getImplData();
    // Clusters must be stored before the implementation is built, because the constructors above
    // hand it this ImplData.
    implData.setClusters(clusters);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Used when this page is the child of a parent template, which decides when to write it; writes
  // without flushing.
  public ParentRenderer makeParentRenderer(
    final List<DbCluster> clusters) {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        ParcelUsage.this.renderNoFlush(jamonWriter, clusters);
      }
    };
  }
  
  
  public interface Intf
    extends HardwareHostsBase.Intf
  {
    
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  
  // Extends the base page data with the clusters list, which each render sets before the
  // implementation reads it.
  public static class ImplData
    extends HardwareHostsBase.ImplData
  {
    public void setClusters(List<DbCluster> clusters)
    {
      m_clusters = clusters;
    }
    
    public List<DbCluster> getClusters()
    {
      return m_clusters;
    }
    private List<DbCluster> m_clusters;
  }
}
