/*
 * Renders a job's details section from a database service, a summary model and a map of job URLs.
 * render and renderNoFlush put all three values into ImplData, and the template manager builds a
 * JobSummaryImpl that reads them. That implementation writes the markup, and the proxy is reset
 * afterwards. The template annotation also records the renderJobUrls method, which takes no
 * optional arguments. makeRenderer holds the three values so rendering can happen later through
 * renderTo.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmon.JobSummaryModel;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
    signature = "255EFA35839A79C433D34CB4C8D4EE9F"
    ,requiredArguments = { @Argument(name="service", type="DbService"), @Argument(name="model", type="JobSummaryModel"), @Argument(name="jobUrls", type="Map<String,String>") }
    ,methods = { @Method(
      name="renderJobUrls",
      optionalArguments = {  }) }
  )
public class JobSummary
  extends AbstractTemplateProxy
{
  public JobSummary(TemplateManager p_manager) 
  {
    super(p_manager);
  }
  
  protected JobSummary(String p_path) { super(p_path); }
  
  public JobSummary() 
  {
    super("/com/wellerix/server/web/cmon/include/JobSummary");
  }
  
  // Holds the three required arguments. The map is kept by reference, so the implementation
  // iterates the caller's own map.
  public static class ImplData extends AbstractTemplateProxy.ImplData
  {
    private DbService m_service;
    public void setService(DbService p_service) { m_service = p_service; }
    public DbService getService() { return m_service; }
    private JobSummaryModel m_model;
    public void setModel(JobSummaryModel p_model) { m_model = p_model; }
    public JobSummaryModel getModel() { return m_model; }
    private Map<String,String> m_jobUrls;
    public void setJobUrls(Map<String,String> p_jobUrls) { m_jobUrls = p_jobUrls; }
    public Map<String,String> getJobUrls() { return m_jobUrls; }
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
  

  // The target class needs a public (TemplateManager, ImplData) constructor. A missing one
  // surfaces as a checked reflection exception, which is rethrown inside RuntimeException.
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
    return new JobSummaryImpl(getTemplateManager(), getImplData());
  }
  

  // Each renderTo of the returned renderer renders with the captured service, model and map, then
  // flushes.
  public Renderer makeRenderer(final DbService service, final JobSummaryModel model, final Map<String,String> jobUrls)
  {
    return new AbstractRenderer() {
      public void renderTo(Writer jamonWriter) throws IOException {
        JobSummary.this.render(jamonWriter, service, model, jobUrls);
      }
    };
  }
  

  public void render(Writer jamonWriter, DbService service, JobSummaryModel model, Map<String,String> jobUrls)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, model, jobUrls);
    // Flushes once after the whole section has been written, not between its parts.
    jamonWriter.flush();
  }
  
  // All three values must be set before constructImpl. jobUrls must also be non-null, because the
  // implementation calls size() on it before writing any rows.
  public void renderNoFlush(Writer jamonWriter, DbService service, JobSummaryModel model, Map<String,String> jobUrls) throws IOException {
    ImplData implData = getImplData();
    
    implData.setService(service);
    
    implData.setModel(model);
    
    implData.setJobUrls(jobUrls);
    

    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() runs after the write, so the stored arguments do not outlive this call.
    reset();
  }
  
}
