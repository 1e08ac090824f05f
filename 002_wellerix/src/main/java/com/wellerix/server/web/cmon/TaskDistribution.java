/*
 * Jamon template proxy for the task distribution page. Callers pass the page arguments to render,
 * renderNoFlush, makeRenderer or makeParentRenderer. renderNoFlush stores them in the proxy's
 * ImplData, asks the template manager to build the Intf implementation over that data, renders it
 * and then calls reset. ImplData here holds only the arguments this template adds; service,
 * jobSummary and the optional arguments are set through the ActivityBase ImplData it extends.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;

import java.util.List;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The required arguments listed here appear, in this order, as the parameters of render,
 * renderNoFlush and makeRenderer.
 */
@Template(
    signature = "359DC252FBF61956896EFE8406180579",
    inheritanceDepth = 4,
    requiredArguments = {
      @Argument(name = "service", type = "DbService"),
      @Argument(name = "jobSummary", type = "JobSummaryModel"),
      @Argument(name = "model", type = "TaskDistributionModel"),
      @Argument(name = "possibleQueries", type = "CannedQuery[]"),
      @Argument(name = "query", type = "CannedQuery"),
      @Argument(name = "heatmapModel", type = "HeatmapModel"),
      @Argument(name = "rowLabels", type = "List<String>"),
      @Argument(name = "columnLabels", type = "List<String>"),
      @Argument(name = "maximum", type = "int")},
    optionalArguments = {
      @Argument(name = "selectedTab", type = "CmfPath.Type"),
      @Argument(name = "timeControlModel", type = "TimeControlModel"),
      @Argument(name = "loggedIn", type = "boolean"),
      @Argument(name = "selectedAppTab", type = "String"),
      @Argument(name = "breadcrumbs", type = "List<Link>")},
    methods = {
      @Method(name = "renderQuerySelection"),
      @Method(name = "renderPage", requiredArguments =
          @Argument(name = "model", type = "TaskDistributionModel")),
      @Method(name ="title"),
      @Method(name = "bodyclass")
    })
public class TaskDistribution extends com.wellerix.server.web.cmon.ActivityBase
{
  public TaskDistribution(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected TaskDistribution(String p_path)
  {
    super(p_path);
  }

  // Uses this template's own path; the protected constructor lets a caller supply a different one.
  public TaskDistribution()
  {
    super("/com/wellerix/server/web/cmon/TaskDistribution");
  }

  // Carries this template's own arguments from renderNoFlush, which sets them, to the
  // TaskDistributionImpl constructor, which reads them.
  public static class ImplData extends com.wellerix.server.web.cmon.ActivityBase.ImplData
  {

    private TaskDistributionModel m_model;


    public void setModel(TaskDistributionModel p_model)
    {
      m_model = p_model;
    }

    public TaskDistributionModel getModel()
    {
      return m_model;
    }


    private TaskTrackerTableController.CannedQuery[] m_possibleQueries;


    public void setPossibleQueries(TaskTrackerTableController.CannedQuery[] p_possibleQueries)
    {
      m_possibleQueries = p_possibleQueries;
    }

    public TaskTrackerTableController.CannedQuery[] getPossibleQueries()
    {
      return m_possibleQueries;
    }


    private TaskTrackerTableController.CannedQuery m_query;


    public void setQuery(TaskTrackerTableController.CannedQuery p_query)
    {
      m_query = p_query;
    }

    public TaskTrackerTableController.CannedQuery getQuery()
    {
      return m_query;
    }


    private HeatmapModel m_heatmapModel;


    public void setHeatmapModel(HeatmapModel p_heatmapModel)
    {
      m_heatmapModel = p_heatmapModel;
    }

    public HeatmapModel getHeatmapModel()
    {
      return m_heatmapModel;
    }


    private List<String> m_rowLabels;


    public void setRowLabels(List<String> p_rowLabels)
    {
      m_rowLabels = p_rowLabels;
    }

    public List<String> getRowLabels()
    {
      return m_rowLabels;
    }


    private List<String> m_columnLabels;


    public void setColumnLabels(List<String> p_columnLabels)
    {
      m_columnLabels = p_columnLabels;
    }

    public List<String> getColumnLabels()
    {
      return m_columnLabels;
    }


    /**
     * Passed unchanged to HeatmapTable as its maximum.
     */
    private int m_maximum;


    public void setMaximum(int p_maximum)
    {
      m_maximum = p_maximum;
    }

    public int getMaximum()
    {
      return m_maximum;
    }

  }
  // Implementation side of the template; TaskDistributionImpl implements it, and renderNoFlush
  // calls it once the arguments are stored.
  public interface Intf extends com.wellerix.server.web.cmon.ActivityBase.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    ;

  }

  // Supplies this template's ImplData type, which getImplData below casts to.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  // Builds an implementation class by reflection through its (TemplateManager, ImplData)
  // constructor; unchecked exceptions pass through unchanged, and checked ones, such as a missing
  // constructor, are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
          .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
          .newInstance(getTemplateManager(), getImplData());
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

  // Default implementation, built directly without reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new TaskDistributionImpl(getTemplateManager(), getImplData());
  }


  // Captures the arguments now and renders only when renderTo is called, going through render so
  // the writer is flushed at the end.
  public org.jamon.Renderer makeRenderer(final DbService service, final JobSummaryModel jobSummary, final TaskDistributionModel model, final TaskTrackerTableController.CannedQuery[] possibleQueries, final TaskTrackerTableController.CannedQuery query, final HeatmapModel heatmapModel, final List<String> rowLabels, final List<String> columnLabels, final int maximum)
  {
    return new org.jamon.AbstractRenderer()
      {
        @Override
        public void renderTo(final java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          TaskDistribution.this.render(jamonWriter, service, jobSummary, model, possibleQueries, query, heatmapModel, rowLabels, columnLabels, maximum);
        }
      };
  }

  // Differs from renderNoFlush only in flushing the writer afterwards.
  public void render(final java.io.Writer jamonWriter, final DbService service, final JobSummaryModel jobSummary, final TaskDistributionModel model, final TaskTrackerTableController.CannedQuery[] possibleQueries, final TaskTrackerTableController.CannedQuery query, final HeatmapModel heatmapModel, final List<String> rowLabels, final List<String> columnLabels, final int maximum)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, jobSummary, model, possibleQueries, query, heatmapModel, rowLabels, columnLabels, maximum);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final JobSummaryModel jobSummary, final TaskDistributionModel model, final TaskTrackerTableController.CannedQuery[] possibleQueries, final TaskTrackerTableController.CannedQuery query, final HeatmapModel heatmapModel, final List<String> rowLabels, final List<String> columnLabels, final int maximum)
    throws java.io.IOException
  {
    // Every argument must be stored before the implementation is constructed, because its
    // constructor copies them into final fields.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setJobSummary(jobSummary);
    implData.setModel(model);
    implData.setPossibleQueries(possibleQueries);
    implData.setQuery(query);
    implData.setHeatmapModel(heatmapModel);
    implData.setRowLabels(rowLabels);
    implData.setColumnLabels(columnLabels);
    implData.setMaximum(maximum);
    Intf instance;
    try
    {
      // The template manager picks the implementation class; the cast holds for
      // TaskDistributionImpl, which implements Intf.
      instance = (Intf) getTemplateManager().constructImpl(this);
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
    instance.renderNoFlush(jamonWriter);
    // reset is not in a finally block, so it runs only when rendering returns normally.
    reset();
  }

  // For use under a parent template: captures this template's own arguments now and leaves service
  // and jobSummary to be supplied when the parent calls renderChild.
  public ParentRenderer makeParentRenderer(final TaskDistributionModel model, final TaskTrackerTableController.CannedQuery[] possibleQueries, final TaskTrackerTableController.CannedQuery query, final HeatmapModel heatmapModel, final List<String> rowLabels, final List<String> columnLabels, final int maximum)
  {
    return new ParentRenderer()
      {
        @Override
        protected void renderChild(final java.io.Writer jamonWriter, final DbService service, final JobSummaryModel jobSummary)
          throws java.io.IOException
        {
          TaskDistribution.this.renderNoFlush(jamonWriter, service, jobSummary, model, possibleQueries, query, heatmapModel, rowLabels, columnLabels, maximum);
        }
      };
  }

}
