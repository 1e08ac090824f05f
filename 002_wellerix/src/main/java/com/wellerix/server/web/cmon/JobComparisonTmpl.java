/*
 * Jamon proxy for the job comparison page, which extends the ActivityBase layout. Callers first
 * set optional arguments such as the time control model or breadcrumbs, then render with the
 * service, job summary and table model. The render methods store these three in ImplData, have the
 * TemplateManager build the implementation (JobComparisonTmplImpl by default), and run it.
 * makeRenderer delays that work until a writer is supplied, and makeParentRenderer lets a parent
 * layout supply the service and job summary itself.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Tells Jamon which arguments the render methods take in order and which optional ones are set
 * beforehand, and names the title and bodyclass units the implementation can override.
 */
@Template(
  signature = "E6753D2330B5A4035C58DE72B9A96239",
  inheritanceDepth = 4,
  requiredArguments = {
  @Argument(name = "service", type = "DbService"),
  @Argument(name = "jobSummary", type = "JobSummaryModel"),
  @Argument(name = "tableModel", type = "JobComparisonTableModel")
},
  optionalArguments = {
  @Argument(name = "selectedTab", type = "CmfPath.Type"),
  @Argument(name = "timeControlModel", type = "TimeControlModel"),
  @Argument(name = "loggedIn", type = "boolean"),
  @Argument(name = "selectedAppTab", type = "String"),
  @Argument(name = "breadcrumbs", type = "List<Link>")
},
  methods = {
  @Method(name = "title"),
  @Method(name = "bodyclass")
})
public class JobComparisonTmpl extends ActivityBase {
  public JobComparisonTmpl(TemplateManager p_manager) {
    super(p_manager);
  }

  protected JobComparisonTmpl(String p_path)
  {
    super(p_path);
  }

  // Binds the proxy to this template's fixed path.
  public JobComparisonTmpl() {
    super("/com/wellerix/server/web/cmon/JobComparisonTmpl");
  }

  // Creates this template's own ImplData subclass, which keeps the cast in getImplData valid.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // The implementation class needs a public (TemplateManager, ImplData) constructor. Runtime
  // exceptions are rethrown unchanged, and checked reflection failures are wrapped in a
  // RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { TemplateManager.class, ImplData.class } )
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

  protected AbstractTemplateImpl constructImpl()
  {
    return new JobComparisonTmplImpl(getTemplateManager(), getImplData());
  }

  // The returned renderer only captures the arguments; nothing is rendered until renderTo is
  // called.
  public Renderer makeRenderer(final DbService service, final JobSummaryModel jobSummary, final JobComparisonTableModel tableModel)
  {
    return new AbstractRenderer() { @Override public void renderTo(Writer jamonWriter)
      throws IOException
    {
      JobComparisonTmpl.this.render(jamonWriter, service, jobSummary, tableModel);
    }};
  }

  // Same as renderNoFlush, followed by a flush of the writer.
  public void render(final Writer jamonWriter, final DbService service, final JobSummaryModel jobSummary, final JobComparisonTableModel tableModel)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, jobSummary, tableModel);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter, final DbService service, final JobSummaryModel jobSummary, final JobComparisonTableModel tableModel)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setJobSummary(jobSummary);
    implData.setTableModel(tableModel);
    // The arguments must be stored first, because the implementation's constructor copies them out
    // of ImplData.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy's argument state after rendering, so any later render must set its optional
    // arguments again.
    reset();
  }
  

  // Only the table model is captured here; the parent layout passes the service and job summary to
  // renderChild.
  public ActivityBase.ParentRenderer makeParentRenderer(final JobComparisonTableModel tableModel)
  {
    return new ActivityBase.ParentRenderer()
    {
      @Override protected void renderChild(Writer jamonWriter, DbService service, JobSummaryModel jobSummary)
        throws IOException
      {
        JobComparisonTmpl.this.renderNoFlush(jamonWriter, service, jobSummary, tableModel);
      }
    };
  }
  
  public static class ImplData
    extends ActivityBase.ImplData
  {
    

    /**
     * The only argument specific to this page; service and job summary are kept by the inherited
     * ActivityBase.ImplData.
     */
    private JobComparisonTableModel m_tableModel;
    

    public void setTableModel(JobComparisonTableModel p_tableModel)
    {
      m_tableModel = p_tableModel;
    }

    public JobComparisonTableModel getTableModel()
    {
      return m_tableModel;
    }
    

  }
  public interface Intf
    extends ActivityBase.Intf
  {
    

    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;
  }
}
