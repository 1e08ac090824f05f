/*
 * Template proxy for a log-search page with eight required arguments: a time control model,
 * services grouped by string key, five prefilled strings and a search-on-load flag. renderNoFlush
 * stores the arguments in a Logs.ImplData, asks the template manager to build the implementation
 * through constructImpl, renders it and then calls reset. render adds a flush after that.
 * makeRenderer and makeParentRenderer capture the arguments so rendering can run later, with and
 * without a flush respectively.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.TimeControlModel;
import com.google.common.collect.Multimap;

/**
 * The annotation lists the argument names and types, the optional arguments, the title and
 * bodyclass methods and the inheritance depth. The signature value is kept exactly as it stands.
 */
@org.jamon.annotations.Template(
  signature="23BE0CEA173A229B221DFF0F6CB64B92",
  requiredArguments =
  {
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "servicesByGroup", type = "Multimap<String,LogSearchDisplayService>"),
    @org.jamon.annotations.Argument(name = "prefilledQuery", type = "String"),
    @org.jamon.annotations.Argument(name = "prefilledHost", type = "String"),
    @org.jamon.annotations.Argument(name = "prefilledLogLevel", type = "String"),
    @org.jamon.annotations.Argument(name = "prefilledRoleType", type = "String"),
    @org.jamon.annotations.Argument(name = "prefilledService", type = "String"),
    @org.jamon.annotations.Argument(name = "searchOnLoad", type = "boolean")
  }
  , optionalArguments =
  {
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")
  }
  , methods =
  {
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "bodyclass")
  }
  , inheritanceDepth = 3
)

public class Logs
  extends com.wellerix.server.web.cmf.LogsBase
{

  // Contract that the constructed implementation must meet; renderNoFlush casts to it before
  // rendering.
  public interface Intf
    extends com.wellerix.server.web.cmf.LogsBase.Intf
  {
    abstract public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Holds one render's arguments. Fields stay null, or false for searchOnLoad, until renderNoFlush
  // calls the setters.
  public static class ImplData
    extends com.wellerix.server.web.cmf.LogsBase.ImplData
  {
    
    public void setTimeControlModel(TimeControlModel p_timeControlModel)
    {
      m_timeControlModel = p_timeControlModel;
    }
    private TimeControlModel m_timeControlModel;
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
    
    /**
     * The multimap may hold several services under one group key.
     */
    public void setServicesByGroup(Multimap<String, LogController.LogSearchDisplayService> p_servicesByGroup)
    {
      m_servicesByGroup = p_servicesByGroup;
    }
    private Multimap<String, LogController.LogSearchDisplayService> m_servicesByGroup;
    public Multimap<String, LogController.LogSearchDisplayService> getServicesByGroup()
    {
      return m_servicesByGroup;
    }
    
    public void setPrefilledQuery(String p_prefilledQuery)
    {
      m_prefilledQuery = p_prefilledQuery;
    }
    private String m_prefilledQuery;
    public String getPrefilledQuery()
    {
      return m_prefilledQuery;
    }
    
    public void setPrefilledHost(String p_prefilledHost)
    {
      m_prefilledHost = p_prefilledHost;
    }
    private String m_prefilledHost;
    public String getPrefilledHost()
    {
      return m_prefilledHost;
    }
    
    public void setPrefilledLogLevel(String p_prefilledLogLevel)
    {
      m_prefilledLogLevel = p_prefilledLogLevel;
    }
    private String m_prefilledLogLevel;
    public String getPrefilledLogLevel()
    {
      return m_prefilledLogLevel;
    }
    
    public void setPrefilledRoleType(String p_prefilledRoleType)
    {
      m_prefilledRoleType = p_prefilledRoleType;
    }
    private String m_prefilledRoleType;
    public String getPrefilledRoleType()
    {
      return m_prefilledRoleType;
    }
    
    public void setPrefilledService(String p_prefilledService)
    {
      m_prefilledService = p_prefilledService;
    }
    private String m_prefilledService;
    public String getPrefilledService()
    {
      return m_prefilledService;
    }
    
    public void setSearchOnLoad(boolean p_searchOnLoad)
    {
      m_searchOnLoad = p_searchOnLoad;
    }
    private boolean m_searchOnLoad;
    public boolean getSearchOnLoad()
    {
      return m_searchOnLoad;
    }
    
  }
  // Creates a proxy bound to the given template manager, which later builds the implementation.
  public Logs(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets subclasses supply their own template path.
  protected Logs(String p_path)
  {
    super(p_path);
  }
  
  // With no manager given, the proxy is located by this fixed template path.
  public Logs()
  {
    super("/com/wellerix/server/web/cmf/Logs");
  }
  
  // Supplying Logs.ImplData here is what lets getImplData cast the inherited data object without
  // failing.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new Logs.ImplData();
  }
  
  @Override
  public Logs.ImplData getImplData()
  {
    return (Logs.ImplData) super.getImplData();
  }
  
  // Uses reflection to find a (TemplateManager, Logs.ImplData) constructor on the given class and
  // call it. Runtime exceptions pass through unchanged, while checked ones, such as a missing
  // constructor, are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        new Class [] { org.jamon.TemplateManager.class, Logs.ImplData.class }
      ).newInstance(
        new Object [] { getTemplateManager(), getImplData()});
    }
    catch (RuntimeException e) { throw(e); }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // The direct path always builds LogsImpl with this proxy's manager and data.
    return new LogsImpl(getTemplateManager(), getImplData());
  }
  
  // The returned renderer stores nothing until renderTo runs. It then goes through render, so
  // output is flushed.
  public org.jamon.Renderer makeRenderer(
    final TimeControlModel timeControlModel,
    final Multimap<String, LogController.LogSearchDisplayService> servicesByGroup,
    final String prefilledQuery,
    final String prefilledHost,
    final String prefilledLogLevel,
    final String prefilledRoleType,
    final String prefilledService,
    final boolean searchOnLoad
  )
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(
          jamonWriter,
          timeControlModel,
          servicesByGroup,
          prefilledQuery,
          prefilledHost,
          prefilledLogLevel,
          prefilledRoleType,
          prefilledService,
          searchOnLoad
        );
      }
    };
  }
  
  // Identical to renderNoFlush except for the final flush of jamonWriter.
  public void render(final java.io.Writer jamonWriter, final TimeControlModel timeControlModel, final Multimap<String, LogController.LogSearchDisplayService> servicesByGroup, final String prefilledQuery, final String prefilledHost, final String prefilledLogLevel, final String prefilledRoleType, final String prefilledService, final boolean searchOnLoad)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, timeControlModel, servicesByGroup, prefilledQuery, prefilledHost, prefilledLogLevel, prefilledRoleType, prefilledService, searchOnLoad);
    jamonWriter.flush();
  }
  
  // The steps must run in this order: the arguments are stored before the implementation is
  // constructed, because that construction reads them from getImplData. reset runs only if
  // rendering returns normally; an IOException skips it.
  public void renderNoFlush(final java.io.Writer jamonWriter, final TimeControlModel timeControlModel, final Multimap<String, LogController.LogSearchDisplayService> servicesByGroup, final String prefilledQuery, final String prefilledHost, final String prefilledLogLevel, final String prefilledRoleType, final String prefilledService, final boolean searchOnLoad)
    throws java.io.IOException
  {
    Logs.ImplData implData = getImplData();
    implData.setTimeControlModel(timeControlModel);
    implData.setServicesByGroup(servicesByGroup);
    implData.setPrefilledQuery(prefilledQuery);
    implData.setPrefilledHost(prefilledHost);
    implData.setPrefilledLogLevel(prefilledLogLevel);
    implData.setPrefilledRoleType(prefilledRoleType);
    implData.setPrefilledService(prefilledService);
    implData.setSearchOnLoad(searchOnLoad);
    // The manager's result is cast to Logs.Intf, so the implementation it returns must implement
    // that interface.
    Logs.Intf instance = (Logs.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Unlike makeRenderer, the child render here calls renderNoFlush, leaving any flush to the
  // caller.
  public ParentRenderer makeParentRenderer(
    final TimeControlModel timeControlModel,
    final Multimap<String, LogController.LogSearchDisplayService> servicesByGroup,
    final String prefilledQuery,
    final String prefilledHost,
    final String prefilledLogLevel,
    final String prefilledRoleType,
    final String prefilledService,
    final boolean searchOnLoad
  )
  {
    return new ParentRenderer()
    {

      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        renderNoFlush(
          jamonWriter,
          timeControlModel,
          servicesByGroup,
          prefilledQuery,
          prefilledHost,
          prefilledLogLevel,
          prefilledRoleType,
          prefilledService,
          searchOnLoad
        );
      }
    };
  }
  
}
