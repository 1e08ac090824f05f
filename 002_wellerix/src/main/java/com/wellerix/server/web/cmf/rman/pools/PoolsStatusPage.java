/*
 * Renders the resource pools status page through Jamon. Callers pass seven required arguments and
 * may set an optional time control model first. All of these are stored on one ImplData object.
 * renderNoFlush fills that object, has the TemplateManager build the implementation (whose
 * constructor reads the arguments back), and drives it through Intf. render adds a flush, and
 * makeRenderer and makeParentRenderer wrap the same call so it can run later or inside an
 * enclosing layout.
 */
package com.wellerix.server.web.cmf.rman.pools;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.Writer;

/**
 * Describes the template to Jamon. The required arguments appear in the same order as the
 * parameters of render and renderNoFlush, and optional ones are set beforehand through setters.
 * The methods entry names the inherited units this page overrides, such as renderTitleBar.
 */
@org.jamon.annotations.Template(
  signature = "58810C476EE638D77F909072B7233CD5",
  requiredArguments = { 
    @org.jamon.annotations.Argument(name = "service", type = "DbService"), 
    @org.jamon.annotations.Argument(name = "view", type = "View"), 
    @org.jamon.annotations.Argument(name = "summaryView", type = "View"), 
    @org.jamon.annotations.Argument(name = "tableView", type = "View"), 
    @org.jamon.annotations.Argument(name = "queueNamesJson", type = "String"), 
    @org.jamon.annotations.Argument(name = "errorMessage", type = "String"), 
    @org.jamon.annotations.Argument(name = "yarnAppsUrl", type = "String") },
  optionalArguments = { 
    @org.jamon.annotations.Argument(name = "pageId", type = "String"), 
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"), 
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"), 
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"), 
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), 
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"), 
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel") },
  inheritanceDepth = 3,
  methods = { 
    @org.jamon.annotations.Method(name = "bodyclass"), 
    @org.jamon.annotations.Method(name = "renderTitleBar"), 
    @org.jamon.annotations.Method(name = "pageclass"), 
    @org.jamon.annotations.Method(name = "title") })
public class PoolsStatusPage
  extends com.wellerix.server.web.cmf.ClustersBase
{

  // Supplies this page's own ImplData subclass, which is what makes the cast in getImplData below
  // hold.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new PoolsStatusPage.ImplData();
  }

  public PoolsStatusPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected PoolsStatusPage(String p_path)
  {
    super(p_path);
  }

  // Binds the proxy to this page's fixed template path when no TemplateManager is given.
  public PoolsStatusPage()
  {
    super("/com/wellerix/server/web/cmf/rman/pools/PoolsStatusPage");
  }

  // Returns this so the call can be chained before render. The ImplData setter also marks the
  // value as explicitly given, so the default is not applied.
  public final PoolsStatusPage setTimeControlModel(TimeControlModel p_timeControlModel)
  {
    getImplData().setTimeControlModel(p_timeControlModel);
    return this;
  }

  // Holds every argument for one render. renderNoFlush writes the required ones, and
  // PoolsStatusPageImpl copies all of them into final fields when it is constructed.
  public static class ImplData
    extends com.wellerix.server.web.cmf.ClustersBase.ImplData
  {

    private DbService m_service;
    public void setService(DbService service)
    {
      m_service = service;
    }
    public DbService getService()
    {
      return m_service;
    }


    private View m_view;
    public void setView(View view)
    {
      m_view = view;
    }
    public View getView()
    {
      return m_view;
    }


    private View m_summaryView;
    public void setSummaryView(View summaryView)
    {
      m_summaryView = summaryView;
    }
    public View getSummaryView()
    {
      return m_summaryView;
    }


    private View m_tableView;
    public void setTableView(View tableView)
    {
      m_tableView = tableView;
    }
    public View getTableView()
    {
      return m_tableView;
    }


    private String m_queueNamesJson;
    public void setQueueNamesJson(String queueNamesJson)
    {
      m_queueNamesJson = queueNamesJson;
    }
    public String getQueueNamesJson()
    {
      return m_queueNamesJson;
    }


    private String m_errorMessage;
    public void setErrorMessage(String errorMessage)
    {
      m_errorMessage = errorMessage;
    }
    public String getErrorMessage()
    {
      return m_errorMessage;
    }


    private String m_yarnAppsUrl;
    public void setYarnAppsUrl(String yarnAppsUrl)
    {
      m_yarnAppsUrl = yarnAppsUrl;
    }
    public String getYarnAppsUrl()
    {
      return m_yarnAppsUrl;
    }


    private TimeControlModel m_timeControlModel;
    public void setTimeControlModel(TimeControlModel timeControlModel)
    {
      m_timeControlModel = timeControlModel;
      // Set even when the value passed is null, so an explicit null counts as given and differs
      // from never calling the setter.
      m_timeControlModel__IsNotDefault = true;
    }
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }

    /**
     * Starts false and only setTimeControlModel turns it true. The implementation reads it to
     * decide whether to apply the default.
     */
    private boolean m_timeControlModel__IsNotDefault;
    public boolean getTimeControlModel__IsNotDefault()
    {
      return m_timeControlModel__IsNotDefault;
    }
  }
  @Override
  public PoolsStatusPage.ImplData getImplData()
  {
    return (PoolsStatusPage.ImplData) super.getImplData();
  }

  // Builds the implementation by reflection, so the class passed in needs a public constructor
  // taking a TemplateManager and this ImplData, as PoolsStatusPageImpl has. Checked reflection
  // failures, including a missing constructor or one that throws, are wrapped in RuntimeException.
  // Unchecked ones are rethrown unchanged.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, PoolsStatusPage.ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new PoolsStatusPageImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments so rendering can be deferred. renderTo goes through render, so the
  // writer is flushed at the end.
  public org.jamon.Renderer makeRenderer(final DbService service, final View view, final View summaryView, final View tableView, final String queueNamesJson, final String errorMessage, final String yarnAppsUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(Writer jamonWriter)
        throws java.io.IOException
      {
        PoolsStatusPage.this.render(jamonWriter, service, view, summaryView, tableView, queueNamesJson, errorMessage, yarnAppsUrl);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, final DbService service, final View view, final View summaryView, final View tableView, final String queueNamesJson, final String errorMessage, final String yarnAppsUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, view, summaryView, tableView, queueNamesJson, errorMessage, yarnAppsUrl);
    jamonWriter.flush();
  }

  // The arguments live on the proxy's single ImplData, so each call overwrites the previous call's
  // values. The implementation snapshots them at construction, which is why all setters must run
  // before constructImpl.
  public void renderNoFlush(java.io.Writer jamonWriter, final DbService service, final View view, final View summaryView, final View tableView, final String queueNamesJson, final String errorMessage, final String yarnAppsUrl)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setView(view);
    implData.setSummaryView(summaryView);
    implData.setTableView(tableView);
    implData.setQueueNamesJson(queueNamesJson);
    implData.setErrorMessage(errorMessage);
    implData.setYarnAppsUrl(yarnAppsUrl);
    // The cast requires the built implementation to implement this page's Intf, as
    // PoolsStatusPageImpl does.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only if rendering returns normally; an IOException from renderNoFlush skips it.
    reset();
  }

  // Lets an enclosing layout render this page as its child. renderChild calls renderNoFlush, so
  // nothing is flushed at this level.
  public com.wellerix.server.web.cmf.ClustersBase.ParentRenderer makeParentRenderer(final DbService service, final View view, final View summaryView, final View tableView, final String queueNamesJson, final String errorMessage, final String yarnAppsUrl)
  {
    return new com.wellerix.server.web.cmf.ClustersBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        PoolsStatusPage.this.renderNoFlush(jamonWriter, service, view, summaryView, tableView, queueNamesJson, errorMessage, yarnAppsUrl);
      }
    };
  }

  // Contract the implementation must meet so renderNoFlush can drive it with only a writer, since
  // all arguments already sit in ImplData.
  public interface Intf
    extends com.wellerix.server.web.cmf.ClustersBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws java.io.IOException;
  }
}
