/*
 * Proxy through which callers render the task-status badge with Jamon. A render call stores the
 * status string in an ImplData, asks the TemplateManager for an implementation built from that
 * data, lets it write, and then resets the proxy. The implementation is TaskStatusImpl by default,
 * but the reflective constructImpl can build another class. One proxy holds one ImplData between
 * set and reset, so calls on a single instance must not overlap.
 */
package com.wellerix.server.web.cmon.include;

@org.jamon.annotations.Template(
  signature="97EF8306DEBAE4DE8D2D427514448983",
  requiredArguments={
    @org.jamon.annotations.Argument(name="taskStatus", type="String")})
public class TaskStatus
  extends org.jamon.AbstractTemplateProxy
{
  public TaskStatus(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected TaskStatus(java.lang.String p_path)
  {
    super(p_path);
  }

  public TaskStatus()
  {
    super("/com/wellerix/server/web/cmon/include/TaskStatus");
  }
  
  public static class ImplData
   extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private java.lang.String m_taskStatus;
    public void setTaskStatus(java.lang.String taskStatus)
    {
      m_taskStatus = taskStatus;
    }
    public java.lang.String getTaskStatus()
    {
      return m_taskStatus;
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
  
  // Builds any implementation class by reflection, which needs a public constructor taking exactly
  // (TemplateManager, ImplData). Checked reflection failures come back wrapped in a
  // RuntimeException, while unchecked ones pass through unchanged.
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
    return new TaskStatusImpl(getTemplateManager(), getImplData());
  }
  
  // The returned Renderer keeps the status and renders only when renderTo is called, flushing the
  // writer each time.
  public org.jamon.Renderer makeRenderer(final java.lang.String taskStatus)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter,taskStatus);
      }
    };
    
  }
  
  public void render(final java.io.Writer jamonWriter, final java.lang.String taskStatus)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, taskStatus);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final java.lang.String taskStatus)
    throws java.io.IOException
  {
    ImplData implData =  getImplData();
    implData.setTaskStatus(taskStatus);
    // The cast requires whichever implementation the manager builds to implement Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    
    reset();
  }
}
