/*
 * Renders a job status indicator from a single status string. render and renderNoFlush store the
 * string in ImplData and ask the template manager for a JobStatusImpl built from that data. The
 * implementation writes its markup, and the proxy is then reset. render also flushes the writer
 * afterwards. makeRenderer defers the same call until renderTo.
 */
package com.wellerix.server.web.cmon.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
    signature = "A781FA56C8A73453326DB4E0160AD86A"
    ,requiredArguments = { @Argument(name="jobStatus", type="String") }
  )
public class JobStatus
  extends AbstractTemplateProxy
{
  public JobStatus(TemplateManager p_manager) 
  {
    super(p_manager);
  }
  
  protected JobStatus(String p_path) { super(p_path); }
  
  public JobStatus() 
  {
    super("/com/wellerix/server/web/cmon/include/JobStatus");
  }
  
  // Carries the status string from renderNoFlush to the JobStatusImpl constructor.
  public static class ImplData extends AbstractTemplateProxy.ImplData
  {
    private String m_jobStatus;
    public void setJobStatus(String p_jobStatus) { m_jobStatus = p_jobStatus; }
    public String getJobStatus() { return m_jobStatus; }
  }
  
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
    
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override public ImplData getImplData() { return (ImplData) super.getImplData(); }
  

  // Reflective construction requires a public (TemplateManager, ImplData) constructor on the
  // target class. Checked failures are rethrown wrapped in RuntimeException, and runtime ones
  // unchanged.
  public AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected AbstractTemplateImpl constructImpl() {
    return new JobStatusImpl(getTemplateManager(), getImplData());
  }
  

  // Captures jobStatus so the renderer can be handed around and rendered later. Each renderTo goes
  // through render and therefore flushes.
  public Renderer makeRenderer(final String jobStatus)
  {
    return new AbstractRenderer() {
      public void renderTo(Writer jamonWriter) throws IOException {
        JobStatus.this.render(jamonWriter, jobStatus);
      }
    };
  }
  

  public void render(Writer jamonWriter, String jobStatus)
    throws IOException
  {
    renderNoFlush(jamonWriter, jobStatus);
    jamonWriter.flush();
  }
  
  // The status must be in ImplData before constructImpl, since the implementation reads it in its
  // constructor. reset() afterwards readies the proxy for the next status.
  public void renderNoFlush(Writer jamonWriter, String jobStatus) throws IOException {
    ImplData implData = getImplData();
    
    implData.setJobStatus(jobStatus);
    

    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
