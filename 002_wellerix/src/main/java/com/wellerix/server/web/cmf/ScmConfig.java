/*
 * Jamon template proxy for the settings page. Callers may set the filter context, group key,
 * search query and group parent through chained setters, then call render or renderNoFlush with
 * the validation map, widget manager and message. All of these values collect in one ImplData
 * object held by the proxy. renderNoFlush stores the required ones and asks the TemplateManager
 * for an implementation, which constructImpl supplies as a ScmConfigImpl bound to that same
 * ImplData, and that implementation writes the page. makeRenderer and makeParentRenderer delay the
 * same call until a writer is supplied; the first flushes afterwards and the second does not.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * Required arguments are passed on every render call, while optional ones come from setters and
 * get defaults in the implementation when never set.
 */
@org.jamon.annotations.Template(
    signature="322B84A4298F366663E2F070F1BF65AD",
    inheritanceDepth=3,
    requiredArguments={
      @org.jamon.annotations.Argument(name="contextToVC", type="Map<ConfigContext,ValidationCollection>"),
      @org.jamon.annotations.Argument(name="configWidgetManager", type="ConfigWidgetManager"),
      @org.jamon.annotations.Argument(name="message", type="String")},
    optionalArguments={
      @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
      @org.jamon.annotations.Argument(name="selectedAppTab", type="String"),
      @org.jamon.annotations.Argument(name="filterParamContext", type="ParamSpec.ParamContext"),
      @org.jamon.annotations.Argument(name="groupKey", type="String"),
      @org.jamon.annotations.Argument(name="searchQuery", type="String"),
      @org.jamon.annotations.Argument(name="groupParent", type="String")},
    methods={
     @org.jamon.annotations.Method(name="title"),
     @org.jamon.annotations.Method(name="bodyclass")})
public class ScmConfig
  extends SettingsBase
  implements ConfigFormInterface<ScmConfig>
{
  protected ParamSpec.ParamContext filterParamContext;
  protected String groupKey;
  protected String searchQuery;
  protected String groupParent;
  public ScmConfig(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ScmConfig(String p_path)
  {
    super(p_path);
  }

  // The no-arg form identifies the template by its fixed path in this package.
  public ScmConfig()
  {
    super("/com/wellerix/server/web/cmf/ScmConfig");
  }

  // Holds every argument for one render. The implementation reads it once in its constructor, so
  // values must be set before renderNoFlush asks for the implementation.
  public static class ImplData
    extends SettingsBase.ImplData
  {

    private  Map<ConfigContext,ValidationCollection> m_contextToVC;
    private  ConfigWidgetManager m_configWidgetManager;
    private  String m_message;
    private  ParamSpec.ParamContext m_filterParamContext;
    /**
     * Each __IsNotDefault flag records that the matching setter ran, even with null. For example,
     * setGroupKey(null) sets the flag, so the implementation keeps null instead of substituting
     * the empty string.
     */
    private  boolean m_filterParamContext__IsNotDefault;
    private  String m_groupKey;
    private  boolean m_groupKey__IsNotDefault;
    private  String m_searchQuery;
    private  boolean m_searchQuery__IsNotDefault;
    private  String m_groupParent;
    private  boolean m_groupParent__IsNotDefault;
    /**
     * Required arguments carry no flag because renderNoFlush always assigns them before rendering.
     */
    public  void setContextToVC( Map<ConfigContext,ValidationCollection> contextToVC)
    {
      m_contextToVC = contextToVC;
    }

    public  Map<ConfigContext,ValidationCollection> getContextToVC()
    {
      return m_contextToVC;
    }
    public  void setConfigWidgetManager( ConfigWidgetManager configWidgetManager)
    {
      m_configWidgetManager = configWidgetManager;
    }

    public  ConfigWidgetManager getConfigWidgetManager()
    {
      return m_configWidgetManager;
    }
    public  void setMessage( String message)
    {
      m_message = message;
    }

    public  String getMessage()
    {
      return m_message;
    }
    public  void setFilterParamContext( ParamSpec.ParamContext filterParamContext)
    {
      m_filterParamContext = filterParamContext;
      m_filterParamContext__IsNotDefault = true;
    }

    public  ParamSpec.ParamContext getFilterParamContext()
    {
      return m_filterParamContext;
    }
    public  boolean getFilterParamContext__IsNotDefault()
    {
      return m_filterParamContext__IsNotDefault;
    }

    public  void setGroupKey( String groupKey)
    {
      m_groupKey = groupKey;
      m_groupKey__IsNotDefault = true;
    }

    public  String getGroupKey()
    {
      return m_groupKey;
    }
    public  boolean getGroupKey__IsNotDefault()
    {
      return m_groupKey__IsNotDefault;
    }

    public  void setSearchQuery( String searchQuery)
    {
      m_searchQuery = searchQuery;
      m_searchQuery__IsNotDefault = true;
    }

    public  String getSearchQuery()
    {
      return m_searchQuery;
    }
    public  boolean getSearchQuery__IsNotDefault()
    {
      return m_searchQuery__IsNotDefault;
    }

    public  void setGroupParent( String groupParent)
    {
      m_groupParent = groupParent;
      m_groupParent__IsNotDefault = true;
    }

    public  String getGroupParent()
    {
      return m_groupParent;
    }
    public  boolean getGroupParent__IsNotDefault()
    {
      return m_groupParent__IsNotDefault;
    }
  }
  // Implemented by ScmConfigImpl; renderNoFlush casts the constructed instance to this type to
  // write output.
  public interface Intf
    extends SettingsBase.Intf

  {
    void renderNoFlush(final Writer jamonWriter)
      throws IOException;
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  // Narrows the stored data to this class's ImplData; the cast relies on makeImplData having
  // created it.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  // Each optional setter writes into the shared ImplData and returns this, so calls chain before a
  // render, as in setGroupKey(k).setSearchQuery(q).render(...).
  @Override
  public final ScmConfig setFilterParamContext( final ParamSpec.ParamContext p_filterParamContext)
  {
    getImplData().setFilterParamContext(p_filterParamContext);
    return this;
  }
  @Override
  public final ScmConfig setGroupKey( final String p_groupKey)
  {
    getImplData().setGroupKey(p_groupKey);
    return this;
  }
  @Override
  public final ScmConfig setSearchQuery( final String p_searchQuery)
  {
    getImplData().setSearchQuery(p_searchQuery);
    return this;
  }
  @Override
  public final ScmConfig setGroupParent( final String p_groupParent)
  {
    getImplData().setGroupParent(p_groupParent);
    return this;
  }

  // Builds an implementation reflectively through its (TemplateManager, ImplData) constructor.
  // Runtime exceptions pass through unchanged, and checked ones, such as a missing constructor,
  // are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class } )
         .newInstance(new Object[] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e)   { throw e;  }
    catch (Exception e)   { throw new RuntimeException(e);  }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Binds a ScmConfigImpl directly to the current ImplData.
    return new ScmConfigImpl(this.getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(
    final  Map<ConfigContext,ValidationCollection> contextToVC,
    final  ConfigWidgetManager configWidgetManager,
    final  String message)
  {
    // The returned renderer keeps the three arguments and flushes after writing, because it goes
    // through render.
    return new org.jamon.AbstractRenderer() {

      @Override
      public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        ScmConfig.this.render(
          jamonWriter,
          contextToVC,
          configWidgetManager,
          message);
      }
    };
  }
  public void render(final Writer jamonWriter,  Map<ConfigContext,ValidationCollection> contextToVC,  ConfigWidgetManager configWidgetManager,  String message)
    throws IOException
  {
    renderNoFlush(jamonWriter,contextToVC,configWidgetManager,message);
    // Flushing is the only difference from renderNoFlush.
    jamonWriter.flush();
  }
  public void renderNoFlush(final Writer jamonWriter,  Map<ConfigContext,ValidationCollection> contextToVC,  ConfigWidgetManager configWidgetManager,  String message)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setContextToVC(contextToVC);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setMessage(message);
    // Required arguments are stored first because the implementation copies every ImplData value
    // during construction.
    org.jamon.AbstractTemplateProxy.Intf instance =  getTemplateManager().constructImpl(this);
    ((Intf) instance).renderNoFlush(jamonWriter);
    // reset runs only after a successful render; if rendering throws, it is skipped.
    reset();
  }

  public ParentRenderer makeParentRenderer(
    final  Map<ConfigContext,ValidationCollection> contextToVC,
    final  ConfigWidgetManager configWidgetManager,
    final  String message)
  {
    // Unlike makeRenderer, this uses renderNoFlush, leaving flushing to whatever drives the parent
    // render.
    return new ParentRenderer() {

      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws IOException
      {
        ScmConfig.this.renderNoFlush(
          jamonWriter,
          contextToVC,
          configWidgetManager,
          message);
      }
    };
  }
}
