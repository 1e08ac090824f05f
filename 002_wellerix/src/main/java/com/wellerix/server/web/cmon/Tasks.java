/*
 * Front end of the Jamon Tasks template, a page that extends ActivityBase. Callers pass the
 * required arguments to render, renderNoFlush or makeRenderer. renderNoFlush stores them in the
 * ImplData, has the template manager build the implementation (by default TasksImpl), renders it
 * and then resets. Optional arguments such as selectedTab and timeControlModel are set on the
 * ImplData beforehand. makeParentRenderer lets the ActivityBase layout render this page as its
 * child, with the layout supplying service and jobSummary.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
    signature = "A943D540742201475CD196950B5335BC",
    inheritanceDepth = 4,
    requiredArguments={
        @Argument(name="service", type="DbService"),
        @Argument(name="jobSummary", type="JobSummaryModel"),
        @Argument(name="queryModel", type="ContextQueryModel"),
        @Argument(name="chartModel", type="ContextChartModel"),
        @Argument(name="tableId", type="String")},
    optionalArguments={
        @Argument(name="selectedTab", type="CmfPath.Type"),
        @Argument(name="timeControlModel", type="TimeControlModel"),
        @Argument(name="loggedIn", type="boolean"),
        @Argument(name="selectedAppTab", type="String"),
        @Argument(name="breadcrumbs", type="List<Link>")},
  methods={
        @Method(name="title"),
        @Method(name="bodyclass")})
public class Tasks extends ActivityBase
{
  public Tasks(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected Tasks(String p_path)
  {
    super(p_path);
  }

  public Tasks()
  {
    super("/com/wellerix/server/web/cmon/Tasks");
  }

  // Adds the three required arguments specific to this page. service, jobSummary and the optional
  // arguments come from ActivityBase.ImplData.
  public static class ImplData extends com.wellerix.server.web.cmon.ActivityBase.ImplData {
    private ContextQueryModel m_queryModel;

    private ContextChartModel m_chartModel;

    private String m_tableId;


    public void setQueryModel(ContextQueryModel p_queryModel)
    {
      m_queryModel = p_queryModel;
    }

    public ContextQueryModel getQueryModel()
    {
      return m_queryModel;
    }


    public void setChartModel(ContextChartModel p_chartModel)
    {
      m_chartModel = p_chartModel;
    }

    public ContextChartModel getChartModel()
    {
      return m_chartModel;
    }


    public void setTableId(String p_tableId)
    {
      m_tableId = p_tableId;
    }

    public String getTableId()
    {
      return m_tableId;
    }

  }
  public interface Intf
    extends com.wellerix.server.web.cmon.ActivityBase.Intf
  {

    abstract public void renderNoFlush(Writer p_writer) throws IOException;
  }

  // Creates the ImplData subclass, which is why the cast in getImplData holds.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new Tasks.ImplData();
  }

  @Override
  public Tasks.ImplData getImplData()
  {
    return (Tasks.ImplData) super.getImplData();
  }

  // Calls, by reflection, the constructor that takes a TemplateManager and a Tasks.ImplData, so
  // any other implementation class must declare that signature. Runtime exceptions pass through
  // unchanged; checked ones, such as NoSuchMethodException, are wrapped in a RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, Tasks.ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  protected AbstractTemplateImpl constructImpl()
  {
    return new TasksImpl(getTemplateManager(), getImplData());
  }

  // Nothing renders until renderTo is called, so the returned Renderer can be placed in a
  // ModelAndView and written later.
  public org.jamon.Renderer makeRenderer(final DbService service, final JobSummaryModel jobSummary, final ContextQueryModel queryModel, final ContextChartModel chartModel, final String tableId)
  {
    return new org.jamon.AbstractRenderer() {
      @Override public void renderTo(Writer jamonWriter) throws IOException
      {
        Tasks.this.render(jamonWriter, service, jobSummary, queryModel, chartModel, tableId);
      }
    };
  }

  public void render(Writer jamonWriter, DbService service, JobSummaryModel jobSummary, ContextQueryModel queryModel, ContextChartModel chartModel, String tableId)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, jobSummary, queryModel, chartModel, tableId);
    jamonWriter.flush();
  }

  // The arguments go into ImplData before constructImpl, because the implementation copies them in
  // its constructor. reset runs after rendering, so values set for this render do not carry over
  // to the next one.
  public void renderNoFlush(Writer jamonWriter, DbService service, JobSummaryModel jobSummary, ContextQueryModel queryModel, ContextChartModel chartModel, String tableId)
    throws IOException
  {
    Tasks.ImplData implData = getImplData();
    implData.setService(service);
    implData.setJobSummary(jobSummary);
    implData.setQueryModel(queryModel);
    implData.setChartModel(chartModel);
    implData.setTableId(tableId);
    final Tasks.Intf instance = (Tasks.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Captures the page-specific arguments now. The parent calls renderChild later with its own
  // service and jobSummary, and this page writes to the same writer without flushing.
  public ActivityBase.ParentRenderer makeParentRenderer(final ContextQueryModel queryModel, final ContextChartModel chartModel, final String tableId)
  {
    return new ActivityBase.ParentRenderer() {
      @Override protected void renderChild(Writer jamonWriter, DbService service, JobSummaryModel jobSummary)
        throws IOException
      {
        Tasks.this.renderNoFlush(jamonWriter, service, jobSummary, queryModel, chartModel, tableId);
      }
    };
  }

}
