/*
 * Declares the abstract layer for a single activity page, one level below ActivitiesBase. It adds
 * a required jobSummary argument and an optional selectedTab argument with its own IsNotDefault
 * flag, stored in ImplData next to the inherited arguments. Its ParentRenderer chains the child's
 * callback up through ActivitiesBase: it captures jobSummary and converts the child's
 * three-argument renderChild into the two-argument callback that ActivitiesBase expects. The
 * fluent setters here and on ParentRenderer record options in ImplData before rendering.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;

import java.util.List;

@org.jamon.annotations.Template(
  signature = "74E8D523AB6C8D1B5D2760CB521BA394",
  inheritanceDepth = 3,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "jobSummary", type = "JobSummaryModel")},
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
    @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>"),
    @org.jamon.annotations.Argument(name = "selectedTab", type = "CmfPath.Type")},
  methods = {
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "bodyclass")})
public abstract class ActivityBase
  extends ActivitiesBase
{

  public ActivityBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ActivityBase(String p_path)
  {
    super(p_path);
  }

  // Extends the activities argument set, so the inherited service, breadcrumbs and time control
  // values live in the same object.
  public static class ImplData
    extends ActivitiesBase.ImplData
  {

    /**
     * Required argument: it has no flag and no default.
     */
    public void setJobSummary(JobSummaryModel jobSummary)
    {
      m_jobSummary = jobSummary;
    }
    private JobSummaryModel m_jobSummary;
    public JobSummaryModel getJobSummary()
    {
      return m_jobSummary;
    }

    public void setSelectedTab(CmfPath.Type selectedTab)
    {
      m_selectedTab = selectedTab;
      // The flag is raised even for null, so an explicit null selectedTab is not replaced by a
      // default.
      m_selectedTab__IsNotDefault = true;
    }
    private CmfPath.Type m_selectedTab;
    public CmfPath.Type getSelectedTab()
    {
      return m_selectedTab;
    }
    /**
     * Stays false until setSelectedTab runs, which marks selectedTab as left to its default.
     */
    private boolean m_selectedTab__IsNotDefault;
    public boolean getSelectedTab__IsNotDefault()
    {
      return m_selectedTab__IsNotDefault;
    }

  }

  @Override
  public ImplData getImplData()
  {
    // Narrows the inherited ImplData to this layer's type; the cast fails with ClassCastException
    // if a different ImplData was created.
    return (ImplData) super.getImplData();
  }

  // Unlike ActivitiesBase.ParentRenderer, this one also offers setSelectedTab; every setter
  // forwards to the enclosing template and returns this renderer.
  public abstract class ParentRenderer
  {
    protected ParentRenderer() {}

    public final ParentRenderer setTimeControlModel(TimeControlModel p_timeControlModel)
    {
      ActivityBase.this.setTimeControlModel(p_timeControlModel);
      return this;
    }

    public final ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      ActivityBase.this.setLoggedIn(p_loggedIn);
      return this;
    }

    public final ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      ActivityBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }

    public final ParentRenderer setBreadcrumbs(List<Link> p_breadcrumbs)
    {
      ActivityBase.this.setBreadcrumbs(p_breadcrumbs);
      return this;
    }

    public final ParentRenderer setSelectedTab(CmfPath.Type p_selectedTab)
    {
      ActivityBase.this.setSelectedTab(p_selectedTab);
      return this;
    }

    /**
     * Captures jobSummary and returns an ActivitiesBase.ParentRenderer. Its renderChild receives
     * service from the layer above and passes both values to the child, so each required argument
     * reaches the child template.
     */
    public ActivitiesBase.ParentRenderer makeParentRenderer(
      final JobSummaryModel jobSummary)
    {
      return new ActivitiesBase.ParentRenderer() {
        @Override
        protected void renderChild(java.io.Writer jamonWriter, DbService service)
          throws java.io.IOException
        {
          ActivityBase.ParentRenderer.this.renderChild(jamonWriter, service, jobSummary);
        }
      };
    }

    /**
     * The child template implements this to write its body with both required values.
     */
    abstract protected void renderChild(
      java.io.Writer jamonWriter,
      DbService service,
      JobSummaryModel jobSummary)
      throws java.io.IOException;
  }

  // Writes into ImplData and returns this, so calls can be chained.
  public final ActivityBase setSelectedTab(CmfPath.Type p_selectedTab)
  {
    getImplData().setSelectedTab(p_selectedTab);
    return this;
  }

  protected CmfPath.Type selectedTab;

  public interface Intf
    extends ActivitiesBase.Intf
  {

  }

}
