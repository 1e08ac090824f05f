/*
 * Renders the rolling-restart confirmation form for a cluster through a Jamon template proxy that
 * hands its arguments to ClusterRollingRestartConfirmFormImpl. A caller may first set formId, then
 * calls render or renderNoFlush with the cluster. renderNoFlush stores the cluster in the shared
 * ImplData, asks the template manager to build the implementation, and renders through its Intf.
 * ImplData is the only channel between proxy and implementation, which copies the values when it
 * is constructed. reset() is called after each render.
 */
package com.wellerix.server.web.cmf.rr;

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

/**
 * Renders form controls for initiating a rolling restart of a cluster
 */
@Template(
    signature = "01D84F6743A00CB846A757A22B837434",
    requiredArguments = { @Argument(name = "cluster", type = "DbCluster")},
    optionalArguments = { @Argument(name = "formId", type = "String")}
)
public class ClusterRollingRestartConfirmForm extends AbstractTemplateProxy
{
  protected String formId;
  
  public ClusterRollingRestartConfirmForm(TemplateManager p_manager) {
    super(p_manager);
  }
  
  protected ClusterRollingRestartConfirmForm(String p_path) {
    super(p_path);
  }
  
  public ClusterRollingRestartConfirmForm() {
    super("/com/wellerix/server/web/cmf/rr/ClusterRollingRestartConfirmForm");
  }
  
  public static class ImplData extends AbstractTemplateProxy.ImplData {
    
    private DbCluster m_cluster;
    public void setCluster(DbCluster p_cluster) {
      m_cluster = p_cluster;
    }
    
    public DbCluster getCluster() {
      return m_cluster;
    }
    
    private String m_formId;
    public void setFormId(String p_formId) {
      m_formId = p_formId;
      // The flag lets the implementation tell an explicit value, even null, from one never given,
      // so the default form id is applied only when this setter was not called.
      m_formId__IsNotDefault = true;
    }
    public String getFormId() {
      return m_formId;
    }
    
    private boolean m_formId__IsNotDefault;
    public boolean getFormId__IsNotDefault() {
      return m_formId__IsNotDefault;
    }
  }
  public interface Intf extends AbstractTemplateProxy.Intf {
    public void renderNoFlush(final Writer jamonWriter) throws IOException;
  }
  
  @Override protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ClusterRollingRestartConfirmForm.ImplData();
  }
  
  @Override
  public ClusterRollingRestartConfirmForm.ImplData getImplData() {
    return (ClusterRollingRestartConfirmForm.ImplData) super.getImplData();
  }
  
  
  // Returns this so calls chain, for example new
  // ClusterRollingRestartConfirmForm(manager).setFormId("rrForm").render(writer, cluster). It must
  // come before render, since the implementation reads the form id when it is constructed.
  final public ClusterRollingRestartConfirmForm setFormId(String p_formId)
  {
    getImplData().setFormId(p_formId);
    return this;
  }
  
  @Override public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // The given class needs a public constructor taking (TemplateManager, ImplData). Runtime
      // exceptions pass through unchanged, and checked ones from reflection are wrapped in a
      // RuntimeException.
      return p_class.getConstructor(new Class [] { TemplateManager.class, ClusterRollingRestartConfirmForm.ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  @Override protected AbstractTemplateImpl constructImpl() {
    return new ClusterRollingRestartConfirmFormImpl(getTemplateManager(), getImplData());
  }
  
  
  public Renderer makeRenderer(DbCluster p_cluster) {
    return new AbstractRenderer() {
        
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        render(jamonWriter
,p_cluster);
      }
    };
  }
  
  public void render(final Writer jamonWriter, DbCluster p_cluster) throws IOException
  {
    renderNoFlush(jamonWriter
,p_cluster);
    // renderNoFlush leaves flushing to its caller, so render flushes once after the whole form is
    // written.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final Writer jamonWriter, DbCluster p_cluster) throws IOException
  {
    ClusterRollingRestartConfirmForm.ImplData implData = getImplData();
    // The cluster must be stored before constructImpl, because the implementation copies it out of
    // ImplData in its constructor.
    implData.setCluster(p_cluster);
    ClusterRollingRestartConfirmForm.Intf instance = (ClusterRollingRestartConfirmForm.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
);
    reset();
  }
  
}
