/*
 * Serves as the caller-facing proxy for the add-hosts welcome template, which takes a list of
 * clusters. render and renderNoFlush store the list in ImplData, ask the TemplateManager to build
 * an implementation, write its output, then reset the proxy. The Template annotation records the
 * required clusters argument, the optional loggedIn and selectedAppTab arguments and the inherited
 * methods for the Jamon runtime.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;

import java.util.List;

@org.jamon.annotations.Template(
  signature="7502E4F1695FC705B17E30A68F73D6F7",
  requiredArguments={@org.jamon.annotations.Argument(name="clusters", type="List<DbCluster>")},
  methods={@org.jamon.annotations.Method(name="wizardHelpBoilerplate"), @org.jamon.annotations.Method(name="renderProgress"), @org.jamon.annotations.Method(name="renderBackButton"), @org.jamon.annotations.Method(name="title"), @org.jamon.annotations.Method(name="renderPagination", requiredArguments={@org.jamon.annotations.Argument(name="pageCount", type="int")}), @org.jamon.annotations.Method(name="renderSpinner"), @org.jamon.annotations.Method(name="renderFakePagination2", requiredArguments={@org.jamon.annotations.Argument(name="currentIndex", type="int"), @org.jamon.annotations.Argument(name="totalPageCount", type="int")}), @org.jamon.annotations.Method(name="renderWizardButtons", requiredArguments={@org.jamon.annotations.Argument(name="pageCount", type="int")}), @org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderReview")},
  optionalArguments={@org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String")},
  inheritanceDepth=3
)
public class AddHostsWizardWelcome
  extends WizardBase
{
  public AddHostsWizardWelcome(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Takes a template path for subclasses of this proxy; the no-argument constructor below passes
  // this template's own path.
  protected AddHostsWizardWelcome(String p_path)
  {
    super(p_path);
  }
  
  public AddHostsWizardWelcome()
  {
    super("/com/wellerix/server/web/cmf/AddHostsWizardWelcome");
  }
  
  // Carries the clusters argument from renderNoFlush, which sets it, to the implementation
  // constructor, which reads it.
  public static class ImplData
    extends WizardBase.ImplData
  {
    
    private List<DbCluster> m_clusters;
    public void setClusters(List<DbCluster> p_clusters)
    {
      m_clusters = p_clusters;
    }
    public List<DbCluster> getClusters()
    {
      return m_clusters;
    }
    
  }
  public interface Intf
    extends WizardBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  // The cast in getImplData below holds because this override is what creates the ImplData
  // instances.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Looks up a public constructor taking a TemplateManager and an ImplData on the given class and
  // calls it with this proxy's manager and data. Unchecked exceptions pass through unchanged;
  // checked ones, such as a missing constructor or an exception thrown by the constructor, are
  // wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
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
  
  // Builds AddHostsWizardWelcomeImpl directly, without reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AddHostsWizardWelcomeImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the list now and renders only when renderTo is called, flushing at the end through
  // render.
  public org.jamon.Renderer makeRenderer(final List<DbCluster> clusters)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        render(jamonWriter, clusters);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final List<DbCluster> clusters)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, clusters);
    jamonWriter.flush();
  }
  
  // reset() runs after writing so the arguments stored for this call do not carry over to the next
  // one; it runs only if rendering returns normally.
  public void renderNoFlush(final java.io.Writer jamonWriter, final List<DbCluster> clusters)
    throws java.io.IOException
  {
    final ImplData implData = getImplData();
    implData.setClusters(clusters);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Lets this page be rendered as the child of a parent wizard template; renderChild uses
  // renderNoFlush, so flushing stays with the parent.
  public WizardBase.ParentRenderer makeParentRenderer(final List<DbCluster> clusters)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter) throws java.io.IOException
      {
        AddHostsWizardWelcome.this.renderNoFlush(jamonWriter, clusters);
      }
    };
  }
}
