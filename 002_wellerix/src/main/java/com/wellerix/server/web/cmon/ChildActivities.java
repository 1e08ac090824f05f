/*
 * Jamon proxy for the ChildActivities page, a child of the ActivityBase template. Besides the
 * inherited service and jobSummary, it takes a query model, a chart model and a table id.
 * renderNoFlush writes all five arguments into the shared ImplData, gets an implementation from
 * the TemplateManager, renders it to the writer and then calls reset. makeRenderer defers that
 * whole sequence until the Renderer is written out, and render adds a flush. makeParentRenderer
 * serves templates that extend this one: the base template passes service and jobSummary, and the
 * closure adds the other three.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Lists five required arguments: service and jobSummary come from the parent level, and
 * queryModel, chartModel and tableId are added here. The optional ones include the time control
 * model, breadcrumbs and selected tabs.
 */
@Template(
    signature = "A943D540742201475CD196950B5335BC",
    inheritanceDepth = 4,
    requiredArguments = { @Argument(name = "service", type = "DbService"), @Argument(name = "jobSummary", type = "JobSummaryModel"), @Argument(name = "queryModel", type = "ContextQueryModel"), @Argument(name = "chartModel", type = "ContextChartModel"), @Argument(name = "tableId", type = "String") },
    methods = { @Method(name = "title"), @Method(name = "bodyclass") },
    optionalArguments = { @Argument(name = "selectedTab", type = "CmfPath.Type"), @Argument(name = "timeControlModel", type = "TimeControlModel"), @Argument(name = "loggedIn", type = "boolean"), @Argument(name = "selectedAppTab", type = "String"), @Argument(name = "breadcrumbs", type = "List<Link>") }
)
public class ChildActivities 
  extends ActivityBase
{
  // Used when a TemplateManager is supplied explicitly; the no-argument constructor below binds
  // the template path instead.
  public ChildActivities(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ChildActivities(String p_path)
  {
    super(p_path);
  }
  
  // Binds the proxy to the template path; the manager uses it to find the implementation class.
  public ChildActivities()
  {
    super("/com/wellerix/server/web/cmon/ChildActivities");
  }
  // Adds fields for the query model, chart model and table id to the ActivityBase data; one
  // instance is shared by the proxy and the implementation it constructs.
  public static class ImplData extends com.wellerix.server.web.cmon.ActivityBase.ImplData
  {
    
    public void setQueryModel(ContextQueryModel p_)
    {
      m_queryModel = p_;
    }
    private ContextQueryModel m_queryModel;
    public ContextQueryModel getQueryModel()
    {
      return m_queryModel;
    }
    
    public void setChartModel(ContextChartModel p_)
    {
      m_chartModel = p_;
    }
    private ContextChartModel m_chartModel;
    public ContextChartModel getChartModel()
    {
      return m_chartModel;
    }
    
    public void setTableId(String p_)
    {
      m_tableId = p_;
    }
    private String m_tableId;
    public String getTableId()
    {
      return m_tableId;
    }
    
  }
  // The implementation takes every argument from ImplData, so its render method needs only the
  // writer.
  public interface Intf extends com.wellerix.server.web.cmon.ActivityBase.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  // Makes the base proxy allocate this subclass, so the cast in getImplData always succeeds.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // The reflective path needs a public (TemplateManager, ImplData) constructor on the given class;
  // checked reflection exceptions are wrapped in RuntimeException, and runtime exceptions are
  // rethrown unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] {  getTemplateManager(), getImplData() });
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

  // The direct path builds ChildActivitiesImpl with the same manager and data as the reflective
  // one.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ChildActivitiesImpl(getTemplateManager(), getImplData());
  }
  // Only captures the five arguments; ImplData stays untouched until renderTo is called.
  public org.jamon.Renderer makeRenderer(final DbService service, final JobSummaryModel jobSummary, final ContextQueryModel queryModel, final ContextChartModel chartModel, final String tableId)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, service, jobSummary, queryModel, chartModel, tableId);
      }
    };
  }

  // Same as renderNoFlush, with a flush of the writer added at the end.
  public void render(final java.io.Writer jamonWriter, final DbService service, final JobSummaryModel jobSummary, final ContextQueryModel queryModel, final ContextChartModel chartModel, final String tableId)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, jobSummary, queryModel, chartModel, tableId);
    jamonWriter.flush();
  }

  // Every argument is stored before the implementation is constructed, so the implementation sees
  // this call's values; reset comes only after the render is finished.
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final JobSummaryModel jobSummary, final ContextQueryModel queryModel, final ContextChartModel chartModel, final String tableId)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setJobSummary(jobSummary);
    implData.setQueryModel(queryModel);
    implData.setChartModel(chartModel);
    implData.setTableId(tableId);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  // The three values captured here are combined with the service and jobSummary that the base
  // template passes to renderChild.
  public com.wellerix.server.web.cmon.ActivityBase.ParentRenderer makeParentRenderer(final ContextQueryModel queryModel, final ContextChartModel chartModel, final String tableId)
  {
    return new com.wellerix.server.web.cmon.ActivityBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter, DbService service, JobSummaryModel jobSummary)
        throws java.io.IOException
      {
        ChildActivities.this.renderNoFlush(jamonWriter, service, jobSummary, queryModel, chartModel, tableId);
      }
    };
  }

}
