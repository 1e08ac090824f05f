/*
 * Proxy for the activity tab-strip template. A caller may chain setSelectedTab, then call render,
 * renderNoFlush or makeRenderer with the service and the job summary. Every argument travels in
 * one ImplData holder. renderNoFlush fills that holder before asking the template manager for an
 * implementation, and the implementation copies the values in its constructor, so arguments set
 * after that call do not reach that render. reset runs on the proxy once writing is done.
 */
package com.wellerix.server.web.cmon.include.tabs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmon.JobSummaryModel;

import org.jamon.AbstractTemplateProxy;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature = "6694CEF99B1D06728B1392887F45D688",
requiredArguments = { @Argument(name = "service", type = "DbService"), @Argument(name = "jobSummary", type = "JobSummaryModel") },
optionalArguments = @Argument(name = "selectedTab", type = "CmfPath.Type"))
public class ActivityTabs extends AbstractTemplateProxy
{
  // Carries the arguments for one render: renderNoFlush sets the two required ones, and the
  // proxy's setSelectedTab sets the optional one.
  public static class ImplData extends AbstractTemplateProxy.ImplData
  {
    public void setService(DbService p_service)
    {
      m_service = p_service;
    }
    private DbService m_service;
    public DbService getService()
    {
      return m_service;
    }
    
    public void setJobSummary(JobSummaryModel p_jobSummary)
    {
      m_jobSummary = p_jobSummary;
    }
    private JobSummaryModel m_jobSummary;
    public JobSummaryModel getJobSummary()
    {
      return m_jobSummary;
    }
    
    public void setSelectedTab(CmfPath.Type p_selectedTab)
    {
      m_selectedTab = p_selectedTab;
      // The flag is raised on any call, null included, so setSelectedTab(null) keeps null instead
      // of the status default that the implementation gives an unset tab.
      m_selectedTab__IsNotDefault = true;
    }
    private CmfPath.Type m_selectedTab;
    public CmfPath.Type getSelectedTab()
    {
      return m_selectedTab;
    }
    /**
     * Stays false until the setter runs; the implementation reads it to decide whether to apply
     * the default.
     */
    private boolean m_selectedTab__IsNotDefault;
    public boolean getSelectedTab__IsNotDefault()
    {
      return m_selectedTab__IsNotDefault;
    }
    
  }
  public static interface Intf extends AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException;
    
  }
  // Supplies this template's own holder type, which is what lets the cast in getImplData hold.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Finds the (TemplateManager, ImplData) constructor of the given class by reflection and
      // calls it with this proxy's manager and holder. Runtime exceptions pass through unchanged,
      // while checked ones, such as a missing constructor, are wrapped in RuntimeException.
      return (org.jamon.AbstractTemplateImpl) p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
     catch (Exception e) { throw new RuntimeException(e); }
    
  }
  
  
  public ActivityTabs(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ActivityTabs(String p_path)
  {
    super(p_path);
  }
  
  public ActivityTabs()
  {
    // Passes this template's own path to the base class instead of a manager.
    super("/com/wellerix/server/web/cmon/include/tabs/ActivityTabs");
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmon.include.tabs.ActivityTabsImpl(getTemplateManager(), getImplData());
  }
  
  protected CmfPath.Type selectedTab;
  
  // Returns this so it can be chained. Call it before rendering, because the implementation reads
  // the tab when it is built.
  public final ActivityTabs setSelectedTab(CmfPath.Type p_selectedTab)
  {
    getImplData().setSelectedTab(p_selectedTab);
    return this;
  }
  
  
  
  public org.jamon.Renderer makeRenderer(final DbService p_service, final JobSummaryModel p_jobSummary)
  {
    // Captures both arguments. Each renderTo goes through render, so its output is flushed.
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter) throws java.io.IOException
      {
        render(jamonWriter, p_service, p_jobSummary);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final DbService p_service, final JobSummaryModel p_jobSummary) throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_service, p_jobSummary);
    // renderNoFlush leaves the writer unflushed; this flush is the only difference between the two
    // methods.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService p_service, final JobSummaryModel p_jobSummary) throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(p_service);
    implData.setJobSummary(p_jobSummary);
    // The manager returns the implementation, which has already copied the holder's values, and
    // the cast lets renderNoFlush be called on it.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  
  
}
