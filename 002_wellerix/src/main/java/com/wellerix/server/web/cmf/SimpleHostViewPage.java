/*
 * Jamon proxy for a page showing a simple view of one host, layered under HostBase. Callers set
 * optional arguments through the chained setters, which store them in ImplData, then call render
 * or renderNoFlush with the host, title and view URL; those calls store the required values, ask
 * the TemplateManager for the implementation and render it. Proxy and implementation share the
 * same ImplData, so setters must come before rendering, and reset() is called after a successful
 * render. makeRenderer and makeParentRenderer defer that same rendering for other code or a parent
 * template.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmon.components.ViewFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Page showing a simple view for a single host.
 **/
@Template(signature = "CD54A8D1DF10832738D23D3195415D9C", inheritanceDepth = 4, requiredArguments = {
    @Argument(name = "host", type = "DbHost"), @Argument(name = "pageTitle", type = "String"),
    @Argument(name = "getViewUrl", type = "String") }, optionalArguments = {
    @Argument(name = "pageId", type = "String"), @Argument(name = "pageClass", type = "String"),
    @Argument(name = "loggedIn", type = "boolean"), @Argument(name = "allowNoLicense", type = "boolean"),
    @Argument(name = "selectedPathType", type = "CmfPath.Type"),
    @Argument(name = "timeControlModel", type = "TimeControlModel"), @Argument(name = "bodyClass", type = "String"),
    @Argument(name = "selectedAppTab", type = "String"), @Argument(name = "pageDescription", type = "String"),
    @Argument(name = "enableTriggers", type = "boolean"), @Argument(name = "entitiesHeader", type = "String"),
    @Argument(name = "showFilters", type = "boolean"), @Argument(name = "enableLoadAll", type = "boolean"),
    @Argument(name = "chartsLibrary", type = "ChartsLibrary"),
    @Argument(name = "filterPlaceholderExample", type = "String"),
    @Argument(name = "defaultFilter", type = "String"), @Argument(name = "allEntitiesLabel", type = "String"),
    @Argument(name = "context", type = "Map<String,String>"),
    @Argument(name = "entities", type = "Map<String,List<EntityDescription>>") }, methods = {
    @Method(name = "bodyclass"), @Method(name = "renderTitleBar"), @Method(name = "pageclass"),
    @Method(name = "title") })
public class SimpleHostViewPage
  extends HostBase
{

  // Interface the constructed implementation must satisfy; renderNoFlush writes the page without
  // flushing, leaving flushing to render.
  public interface Intf
    extends com.wellerix.server.web.cmf.HostBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  // Argument holder shared between this proxy and its implementation. The two required arguments
  // have plain fields; each optional argument has a companion __IsNotDefault flag that its setter
  // sets to true.
  public static class ImplData
    extends com.wellerix.server.web.cmf.HostBase.ImplData
  {

    /**
     * Required argument with no default flag; renderNoFlush always sets it before the
     * implementation is built.
     */
    private String m_pageTitle;
    public void setPageTitle(String pageTitle) { m_pageTitle = pageTitle; }
    public String getPageTitle() { return m_pageTitle; }

    private String m_getViewUrl;
    public void setGetViewUrl(String getViewUrl) { m_getViewUrl = getViewUrl; }
    public String getGetViewUrl() { return m_getViewUrl; }

    private String m_pageDescription;
    /**
     * Set by any call to the setter, even with null, so an explicit null is kept and not replaced
     * by the default.
     */
    private boolean m_pageDescription__IsNotDefault;
    public void setPageDescription(String pageDescription) { m_pageDescription = pageDescription; m_pageDescription__IsNotDefault = true; }
    public String getPageDescription() { return m_pageDescription; }
    public boolean getPageDescription__IsNotDefault() { return m_pageDescription__IsNotDefault; }

    private boolean m_enableTriggers;
    /**
     * For a boolean the flag is what tells an explicit false apart from an unset value, since both
     * read false from the field.
     */
    private boolean m_enableTriggers__IsNotDefault;
    public void setEnableTriggers(boolean enableTriggers) { m_enableTriggers = enableTriggers; m_enableTriggers__IsNotDefault = true; }
    public boolean getEnableTriggers() { return m_enableTriggers; }
    public boolean getEnableTriggers__IsNotDefault() { return m_enableTriggers__IsNotDefault; }

    private String m_entitiesHeader;
    private boolean m_entitiesHeader__IsNotDefault;
    public void setEntitiesHeader(String entitiesHeader) { m_entitiesHeader = entitiesHeader; m_entitiesHeader__IsNotDefault = true; }
    public String getEntitiesHeader() { return m_entitiesHeader; }
    public boolean getEntitiesHeader__IsNotDefault() { return m_entitiesHeader__IsNotDefault; }

    private boolean m_showFilters;
    private boolean m_showFilters__IsNotDefault;
    public void setShowFilters(boolean showFilters) { m_showFilters = showFilters; m_showFilters__IsNotDefault = true; }
    public boolean getShowFilters() { return m_showFilters; }
    public boolean getShowFilters__IsNotDefault() { return m_showFilters__IsNotDefault; }

    private boolean m_enableLoadAll;
    private boolean m_enableLoadAll__IsNotDefault;
    public void setEnableLoadAll(boolean enableLoadAll) { m_enableLoadAll = enableLoadAll; m_enableLoadAll__IsNotDefault = true; }
    public boolean getEnableLoadAll() { return m_enableLoadAll; }
    public boolean getEnableLoadAll__IsNotDefault() { return m_enableLoadAll__IsNotDefault; }

    /**
     * Holds a ViewFactory.ChartsLibrary; the default filled in when it is unset is null.
     */
    private ViewFactory.ChartsLibrary m_chartsLibrary;
    private boolean m_chartsLibrary__IsNotDefault;
    public void setChartsLibrary(ViewFactory.ChartsLibrary chartsLibrary) { m_chartsLibrary = chartsLibrary; m_chartsLibrary__IsNotDefault = true; }
    public ViewFactory.ChartsLibrary getChartsLibrary() { return m_chartsLibrary; }
    public boolean getChartsLibrary__IsNotDefault() { return m_chartsLibrary__IsNotDefault; }

    private String m_filterPlaceholderExample;
    private boolean m_filterPlaceholderExample__IsNotDefault;
    public void setFilterPlaceholderExample(String filterPlaceholderExample) { m_filterPlaceholderExample = filterPlaceholderExample; m_filterPlaceholderExample__IsNotDefault = true; }
    public String getFilterPlaceholderExample() { return m_filterPlaceholderExample; }
    public boolean getFilterPlaceholderExample__IsNotDefault() { return m_filterPlaceholderExample__IsNotDefault; }

    private String m_defaultFilter;
    private boolean m_defaultFilter__IsNotDefault;
    public void setDefaultFilter(String defaultFilter) { m_defaultFilter = defaultFilter; m_defaultFilter__IsNotDefault = true; }
    public String getDefaultFilter() { return m_defaultFilter; }
    public boolean getDefaultFilter__IsNotDefault() { return m_defaultFilter__IsNotDefault; }

    private String m_allEntitiesLabel;
    private boolean m_allEntitiesLabel__IsNotDefault;
    public void setAllEntitiesLabel(String allEntitiesLabel) { m_allEntitiesLabel = allEntitiesLabel; m_allEntitiesLabel__IsNotDefault = true; }
    public String getAllEntitiesLabel() { return m_allEntitiesLabel; }
    public boolean getAllEntitiesLabel__IsNotDefault() { return m_allEntitiesLabel__IsNotDefault; }

    /**
     * Stored by reference, so the implementation receives this same map object.
     */
    private Map<String,String> m_context;
    private boolean m_context__IsNotDefault;
    public void setContext(Map<String,String> context) { m_context = context; m_context__IsNotDefault = true; }
    public Map<String,String> getContext() { return m_context; }
    public boolean getContext__IsNotDefault() { return m_context__IsNotDefault; }

    private Map<String,List<ViewFactory.EntityDescription>> m_entities;
    private boolean m_entities__IsNotDefault;
    public void setEntities(Map<String,List<ViewFactory.EntityDescription>> entities) { m_entities = entities; m_entities__IsNotDefault = true; }
    public Map<String,List<ViewFactory.EntityDescription>> getEntities() { return m_entities; }
    public boolean getEntities__IsNotDefault() { return m_entities__IsNotDefault; }

  }

  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    // Gives this proxy a SimpleHostViewPage.ImplData, which the cast in getImplData depends on.
    return new ImplData();
  }

  @Override
  public SimpleHostViewPage.ImplData getImplData()
  {
    // Narrows the stored data to this page's ImplData so the setters below reach the page's
    // fields.
    return (SimpleHostViewPage.ImplData) super.getImplData();
  }

  // Each fluent setter stores one optional argument in ImplData and returns this so calls chain,
  // for example new SimpleHostViewPage(manager).setShowFilters(false).render(writer, host, title,
  // url).
  public final SimpleHostViewPage setPageDescription(String p_pageDescription)
  {
    getImplData().setPageDescription(p_pageDescription);
    return this;
  }

  // Calling setEnableTriggers(false) still marks the argument as set, although the default is also
  // false.
  public final SimpleHostViewPage setEnableTriggers(boolean p_enableTriggers)
  {
    getImplData().setEnableTriggers(p_enableTriggers);
    return this;
  }

  public final SimpleHostViewPage setEntitiesHeader(String p_entitiesHeader)
  {
    getImplData().setEntitiesHeader(p_entitiesHeader);
    return this;
  }

  public final SimpleHostViewPage setShowFilters(boolean p_showFilters)
  {
    getImplData().setShowFilters(p_showFilters);
    return this;
  }

  public final SimpleHostViewPage setEnableLoadAll(boolean p_enableLoadAll)
  {
    getImplData().setEnableLoadAll(p_enableLoadAll);
    return this;
  }

  public final SimpleHostViewPage setChartsLibrary(ViewFactory.ChartsLibrary p_chartsLibrary)
  {
    getImplData().setChartsLibrary(p_chartsLibrary);
    return this;
  }

  public final SimpleHostViewPage setFilterPlaceholderExample(String p_filterPlaceholderExample)
  {
    getImplData().setFilterPlaceholderExample(p_filterPlaceholderExample);
    return this;
  }

  public final SimpleHostViewPage setDefaultFilter(String p_defaultFilter)
  {
    getImplData().setDefaultFilter(p_defaultFilter);
    return this;
  }

  public final SimpleHostViewPage setAllEntitiesLabel(String p_allEntitiesLabel)
  {
    getImplData().setAllEntitiesLabel(p_allEntitiesLabel);
    return this;
  }

  public final SimpleHostViewPage setContext(Map<String,String> p_context)
  {
    getImplData().setContext(p_context);
    return this;
  }

  public final SimpleHostViewPage setEntities(Map<String,List<ViewFactory.EntityDescription>> p_entities)
  {
    getImplData().setEntities(p_entities);
    return this;
  }

  // Builds an implementation of the given class by reflection, requiring a public constructor that
  // takes a TemplateManager and a SimpleHostViewPage.ImplData; that constructor receives the same
  // shared data.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { TemplateManager.class, SimpleHostViewPage.ImplData.class } )
        .newInstance(new Object[] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e)
    {
      // Unchecked exceptions, such as a SecurityException from getConstructor, are rethrown as
      // they are.
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflection failures, including NoSuchMethodException and an
      // InvocationTargetException wrapping an error from the constructor, are wrapped in
      // RuntimeException.
      throw new RuntimeException(e);
    }
  }

  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    // The default route builds SimpleHostViewPageImpl directly with the shared ImplData.
    return new SimpleHostViewPageImpl(getTemplateManager(), getImplData());
  }

  // Captures the three required arguments now and renders later, whenever renderTo is called,
  // using this proxy's optional arguments as they stand at that moment.
  public Renderer makeRenderer(final DbHost host, final String pageTitle, final String getViewUrl)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        SimpleHostViewPage.this.render(jamonWriter, host, pageTitle, getViewUrl);
      }
    };
  }

  public void render(Writer jamonWriter, DbHost host, String pageTitle, String getViewUrl)
    throws IOException
  {
    // Flushes only after the whole page has been written; renderNoFlush is the route for callers
    // who control flushing themselves.
    renderNoFlush(jamonWriter, host, pageTitle, getViewUrl);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, DbHost host, String pageTitle, String getViewUrl)
    throws IOException
  {
    SimpleHostViewPage.ImplData implData = getImplData();
    // Required arguments go into the same ImplData that holds the optional ones, so the
    // implementation constructed next sees both.
    implData.setHost(host);
    implData.setPageTitle(pageTitle);
    implData.setGetViewUrl(getViewUrl);
    // The TemplateManager supplies the implementation for this proxy; the cast requires it to
    // implement SimpleHostViewPage.Intf.
    SimpleHostViewPage.Intf instance = (SimpleHostViewPage.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() runs only after rendering returns normally; if rendering throws, the proxy keeps the
    // arguments already set.
    reset();
  }

  // Lets a parent HostBase template supply the host at render time while the title and view URL
  // are fixed now; the parent's renderChild call renders this page into the parent's writer
  // without flushing.
  public HostBase.ParentRenderer makeParentRenderer(final String pageTitle, final String getViewUrl)
  {
    return new HostBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter, DbHost host)
        throws IOException
      {
        SimpleHostViewPage.this.renderNoFlush(jamonWriter, host, pageTitle, getViewUrl);
      }
    };
  }

  public SimpleHostViewPage(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected SimpleHostViewPage(String p_path)
  {
    super(p_path);
  }

  // The no-argument form passes this template's own path to the path constructor.
  public SimpleHostViewPage()
  {
    super("/com/wellerix/server/web/cmf/SimpleHostViewPage");
  }

}
