/*
 * Jamon template proxy for a ClustersBase page, three inheritance levels deep, that takes ten
 * required arguments. These are a time control model, an alarm configuration, an overwrite flag, a
 * context string, service, role and host objects, a trigger-creation URL, an alarm exception and
 * an expression-editor flag. renderNoFlush stores them all in ImplData, has the template manager
 * build the implementation over that holder, then resets. render adds a flush, makeRenderer defers
 * the call, and makeParentRenderer lets an enclosing template render this page as its child.
 */
package com.wellerix.server.web.cmf.triggers;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.alarms.AlarmException;
import com.wellerix.server.web.common.TimeControlModel;

/**
 * The ten required arguments appear in the same order as the parameters of render, renderNoFlush,
 * makeRenderer and makeParentRenderer. The optional arguments listed here get no setters in this
 * class's ImplData.
 */
@org.jamon.annotations.Template(
  signature="590DA1D67D884DD524410571424A8CA0"
  , inheritanceDepth=3
  , requiredArguments= {
    @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"),
    @org.jamon.annotations.Argument(name="alarmConfig", type="AlarmConfig"),
    @org.jamon.annotations.Argument(name="overwrite", type="Boolean"),
    @org.jamon.annotations.Argument(name="context", type="String"),
    @org.jamon.annotations.Argument(name="service", type="DbService"),
    @org.jamon.annotations.Argument(name="role", type="DbRole"),
    @org.jamon.annotations.Argument(name="host", type="DbHost"),
    @org.jamon.annotations.Argument(name="createTriggerUrl", type="String"),
    @org.jamon.annotations.Argument(name="error", type="AlarmException"),
    @org.jamon.annotations.Argument(name="showExpressionEditor", type="boolean"),
  }
  , optionalArguments= {
    @org.jamon.annotations.Argument(name="pageId", type="String"),
    @org.jamon.annotations.Argument(name="pageClass", type="String"),
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String"),
  }
  , methods= {
    @org.jamon.annotations.Method(name="bodyclass"),
    @org.jamon.annotations.Method(name="renderTitleBar"),
    @org.jamon.annotations.Method(name="pageclass"),
    @org.jamon.annotations.Method(name="title"),
  }
)
public class EditRawTrigger
  extends com.wellerix.server.web.cmf.ClustersBase
{
  
  public EditRawTrigger(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // For subclasses that render under their own template path.
  protected EditRawTrigger(String p_path)
  {
    super(p_path);
  }
  
  public EditRawTrigger()
  {
    super("/com/wellerix/server/web/cmf/triggers/EditRawTrigger");
  }
  
  // Argument holder for one render: renderNoFlush writes each field, and the implementation built
  // from the holder reads them. Fields start as null or false, and nothing here validates them.
  public static class ImplData
    extends com.wellerix.server.web.cmf.ClustersBase.ImplData
  {
    private TimeControlModel m_timeControlModel;
    public void setTimeControlModel(TimeControlModel timeControlModel)
    {
      m_timeControlModel = timeControlModel;
    }
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
    private AlarmConfig m_alarmConfig;
    public void setAlarmConfig(AlarmConfig alarmConfig)
    {
      m_alarmConfig = alarmConfig;
    }
    public AlarmConfig getAlarmConfig()
    {
      return m_alarmConfig;
    }
    /**
     * Boxed Boolean, so null is a possible third value besides true and false, unlike
     * showExpressionEditor, which defaults to false.
     */
    private Boolean m_overwrite;
    public void setOverwrite(Boolean overwrite)
    {
      m_overwrite = overwrite;
    }
    public Boolean getOverwrite()
    {
      return m_overwrite;
    }
    private String m_context;
    public void setContext(String context)
    {
      m_context = context;
    }
    public String getContext()
    {
      return m_context;
    }
    private DbService m_service;
    public void setService(DbService service)
    {
      m_service = service;
    }
    public DbService getService()
    {
      return m_service;
    }
    private DbRole m_role;
    public void setRole(DbRole role)
    {
      m_role = role;
    }
    public DbRole getRole()
    {
      return m_role;
    }
    private DbHost m_host;
    public void setHost(DbHost host)
    {
      m_host = host;
    }
    public DbHost getHost()
    {
      return m_host;
    }
    private String m_createTriggerUrl;
    public void setCreateTriggerUrl(String createTriggerUrl)
    {
      m_createTriggerUrl = createTriggerUrl;
    }
    public String getCreateTriggerUrl()
    {
      return m_createTriggerUrl;
    }
    private AlarmException m_error;
    public void setError(AlarmException error)
    {
      m_error = error;
    }
    public AlarmException getError()
    {
      return m_error;
    }
    private boolean m_showExpressionEditor;
    public void setShowExpressionEditor(boolean showExpressionEditor)
    {
      m_showExpressionEditor = showExpressionEditor;
    }
    public boolean getShowExpressionEditor()
    {
      return m_showExpressionEditor;
    }
    
  }
  
  public interface Intf
    extends com.wellerix.server.web.cmf.ClustersBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Returning this class's ImplData is what lets getImplData cast the holder and reach the ten
  // setters.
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
  
  // Needs a public (TemplateManager, ImplData) constructor on the given class. A checked failure
  // from lookup or construction, including an exception thrown inside that constructor, is wrapped
  // in RuntimeException, while runtime exceptions propagate unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      java.lang.reflect.Constructor<? extends org.jamon.AbstractTemplateImpl> c = p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class });
      return (org.jamon.AbstractTemplateImpl)c.newInstance(new Object[] {getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  // Default construction of EditRawTriggerImpl with the shared manager and argument holder.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new EditRawTriggerImpl(getTemplateManager(), getImplData());
  }
  
  // All ten arguments are captured now and passed unchanged to render when renderTo runs, so the
  // renderer writes the page and then flushes.
  public org.jamon.Renderer makeRenderer(final TimeControlModel timeControlModel, final AlarmConfig alarmConfig, final Boolean overwrite, final String context, final DbService service, final DbRole role, final DbHost host, final String createTriggerUrl, final AlarmException error, final boolean showExpressionEditor)
  {
    return new org.jamon.AbstractRenderer() {
      
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        EditRawTrigger.this.render(jamonWriter, timeControlModel, alarmConfig, overwrite, context, service, role, host, createTriggerUrl, error, showExpressionEditor);
      }
    };
  }
  
  // Wraps renderNoFlush and flushes once the whole page is written.
  public void render(final java.io.Writer jamonWriter, final TimeControlModel timeControlModel, final AlarmConfig alarmConfig, final Boolean overwrite, final String context, final DbService service, final DbRole role, final DbHost host, final String createTriggerUrl, final AlarmException error, final boolean showExpressionEditor)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, timeControlModel, alarmConfig, overwrite, context, service, role, host, createTriggerUrl, error, showExpressionEditor);
    //To change flushing, override renderNoFlush 
    jamonWriter.flush();
  }
  
  // Order matters here. Every setter must run before constructImpl, since the implementation is
  // built over the populated ImplData, and reset() comes last, after the implementation has
  // finished writing.
  public void renderNoFlush(final java.io.Writer jamonWriter, final TimeControlModel timeControlModel, final AlarmConfig alarmConfig, final Boolean overwrite, final String context, final DbService service, final DbRole role, final DbHost host, final String createTriggerUrl, final AlarmException error, final boolean showExpressionEditor)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setTimeControlModel(timeControlModel);
    implData.setAlarmConfig(alarmConfig);
    implData.setOverwrite(overwrite);
    implData.setContext(context);
    implData.setService(service);
    implData.setRole(role);
    implData.setHost(host);
    implData.setCreateTriggerUrl(createTriggerUrl);
    implData.setError(error);
    implData.setShowExpressionEditor(showExpressionEditor);
    // The cast fails with ClassCastException if the manager returns an object that does not
    // implement this template's Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Used when a parent template wraps this page. renderChild writes the page through
  // renderNoFlush, so the parent's own render controls flushing.
  public com.wellerix.server.web.cmf.ClustersBase.ParentRenderer makeParentRenderer(final TimeControlModel timeControlModel, final AlarmConfig alarmConfig, final Boolean overwrite, final String context, final DbService service, final DbRole role, final DbHost host, final String createTriggerUrl, final AlarmException error, final boolean showExpressionEditor)
  {
    return new com.wellerix.server.web.cmf.ClustersBase.ParentRenderer() {
      
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        EditRawTrigger.this.renderNoFlush(jamonWriter, timeControlModel, alarmConfig, overwrite, context, service, role, host, createTriggerUrl, error, showExpressionEditor);
      }
    };
  }
}
