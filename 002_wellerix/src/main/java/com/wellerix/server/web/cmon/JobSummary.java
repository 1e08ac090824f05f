/*
 * Defines the Jamon template proxy for the single job summary page, built on ActivityBase. A
 * caller may set optional arguments such as the time control model and breadcrumbs on the proxy,
 * then renders with the service, the job summary model and the job URL map. renderNoFlush stores
 * those three values in ImplData, has the template manager construct the JobSummaryImpl that reads
 * them, and renders through it. makeRenderer defers that work until a writer is supplied, and
 * makeParentRenderer lets an enclosing ActivityBase template render this page as its child with
 * the URL map fixed in advance.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;

@org.jamon.annotations.Template(
  signature="48B900D1809D6D9E71933BCBC54D8755",
  inheritanceDepth=4,
  requiredArguments={
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "jobSummary", type = "JobSummaryModel"),
    @org.jamon.annotations.Argument(name = "jobUrls", type = "Map<String,String>")},
  optionalArguments={
    @org.jamon.annotations.Argument(name = "selectedTab", type = "CmfPath.Type"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
    @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>")},
   
  methods=
  {
    @org.jamon.annotations.Method(name = "title")
  , @org.jamon.annotations.Method(name = "bodyclass")
  
  }
  )
public class JobSummary
  extends  ActivityBase
{
  
  // Proxy bound to a given template manager, which later builds the implementation object in
  // renderNoFlush.
  public JobSummary(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  // Lets a subclass supply its own template path instead of this page's path.
  protected JobSummary(String p_path) {
    super(p_path);
  }
  public JobSummary()
  {
    // Uses this page's own template path with the default template manager.
    super("/com/wellerix/server/web/cmon/JobSummary");
  }
  
  // Adds the job URL map to the argument storage inherited from ActivityBase, which also holds the
  // service, job summary and optional arguments.
  public static class ImplData extends ActivityBase.ImplData
  {
    
    private java.util.Map<String,String> jobUrls;
    public void setJobUrls(java.util.Map<String,String> p_jobUrls) { jobUrls = p_jobUrls; }
    public java.util.Map<String,String> getJobUrls() { return jobUrls; }
  }
  
  
  
  public interface Intf
    extends ActivityBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException;
    
  }
  
  // Makes the inherited argument storage this subclass's ImplData, so the cast in getImplData and
  // the setJobUrls call in renderNoFlush both work.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  // Finds a constructor on the given class that takes a TemplateManager and this ImplData, and
  // calls it reflectively. Runtime exceptions pass through unchanged; checked ones, such as a
  // missing constructor or a failure inside it, are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor( new Class[] { org.jamon.TemplateManager.class, JobSummary.ImplData.class } )
        .newInstance(new Object[] { getTemplateManager(), getImplData() } );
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
  
  
  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new JobSummaryImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the three required arguments so rendering happens only when renderTo is called, and
  // that path flushes the writer.
  public org.jamon.Renderer makeRenderer(final DbService service, final JobSummaryModel jobSummary, final java.util.Map<String,String> jobUrls)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        JobSummary.this.render(jamonWriter, service, jobSummary, jobUrls);
      }
    };
  }
  
  // Same as renderNoFlush, but flushes the writer afterwards.
  public void render(final java.io.Writer jamonWriter,
                     DbService service,
                     JobSummaryModel jobSummary,
                     java.util.Map<String,String> jobUrls)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, jobSummary, jobUrls);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter,
                            DbService service,
                            JobSummaryModel jobSummary,
                            java.util.Map<java.lang.String,java.lang.String> jobUrls)
    throws java.io.IOException
  {
    // The arguments must be stored before constructImpl runs, because the JobSummaryImpl
    // constructor copies them into its final fields.
    JobSummary.ImplData implData = getImplData();
    implData.setService(service);
    implData.setJobSummary(jobSummary);
    implData.setJobUrls(jobUrls);
    JobSummary.Intf instance = (JobSummary.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only when rendering returns normally; if renderNoFlush throws, it is skipped.
    reset();
  }
  
  // Returned renderer takes the service and model from the parent template, while jobUrls stays
  // fixed from this call.
  public ActivityBase.ParentRenderer makeParentRenderer(final java.util.Map<String,String> jobUrls)
  {
    return new ActivityBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter,
                                 DbService service,
                                 JobSummaryModel jobSummary)
        throws java.io.IOException
      {
        JobSummary.this.renderNoFlush(jamonWriter, service, jobSummary, jobUrls);
      }
    };
  }
  
}
