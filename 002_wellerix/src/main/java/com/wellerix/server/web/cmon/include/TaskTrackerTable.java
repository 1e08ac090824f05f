/*
 * Proxy for rendering the per-host attempts table from a TaskTrackerTableModel. Rendering stores
 * the model in ImplData, has the TemplateManager build the implementation (TaskTrackerTableImpl by
 * default, or another class through the reflective constructImpl), lets it write, then calls
 * reset. The annotation also records the renderRow method, which the implementation calls once per
 * row. The model sits in the proxy's single ImplData between set and reset, so one proxy instance
 * should serve one render at a time.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.server.web.cmon.TaskTrackerTableModel;

@org.jamon.annotations.Template(
  signature="8FE4AFFF097C20E18B65D24B56A91846",
  requiredArguments={
    @org.jamon.annotations.Argument(name="ttModel", type="TaskTrackerTableModel")},
  methods={
    @org.jamon.annotations.Method(name="renderRow",
      requiredArguments={
      @org.jamon.annotations.Argument(name="row", type="TaskTrackerTableRowModel")})
      })
public class TaskTrackerTable
  extends org.jamon.AbstractTemplateProxy
{
  public TaskTrackerTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected TaskTrackerTable(java.lang.String p_path)
  {
    super(p_path);
  }

  // Binds the proxy to this template's own path; the path constructor lets a different path be
  // given instead.
  public TaskTrackerTable()
  {
    super("/com/wellerix/server/web/cmon/include/TaskTrackerTable");
  }
  
  public static class ImplData
   extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private TaskTrackerTableModel m_ttModel;
    public void setTtModel(TaskTrackerTableModel ttModel)
    {
      m_ttModel = ttModel;
    }
    public TaskTrackerTableModel getTtModel()
    {
      return m_ttModel;
    }
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
    {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // The target class must have a public (TemplateManager, ImplData) constructor; checked failures
  // are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
          new Class [] {
            org.jamon.TemplateManager.class,
            ImplData.class
              })
              .newInstance(new Object [] {
                getTemplateManager(),
                getImplData()
              });
    }
    catch (java.lang.RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new TaskTrackerTableImpl(getTemplateManager(), getImplData());
  }
  
  // Renders lazily: the model is captured now, and render, including its flush, runs on each
  // renderTo call.
  public org.jamon.Renderer makeRenderer(final TaskTrackerTableModel ttModel)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter,ttModel);
      }
    };
    
  }
  
  public void render(final java.io.Writer jamonWriter, final TaskTrackerTableModel ttModel)
    throws java.io.IOException
  {
    // renderNoFlush leaves flushing to the caller so the table can be written into a larger page;
    // render adds the flush.
    renderNoFlush(jamonWriter, ttModel);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final TaskTrackerTableModel ttModel)
    throws java.io.IOException
  {
    ImplData implData =  getImplData();
    implData.setTtModel(ttModel);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    
    reset();
  }
}
