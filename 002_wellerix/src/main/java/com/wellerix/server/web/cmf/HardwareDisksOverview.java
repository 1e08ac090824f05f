/*
 * Template proxy for the disks overview page, built on HardwareHostsBase. A caller constructs it
 * with a TemplateManager, may set optional page arguments through the chained setters, and then
 * calls render or renderNoFlush with the required getViewUrl. Those store getViewUrl in ImplData,
 * ask the manager to build an implementation from that ImplData, render it and call reset().
 * makeRenderer and makeParentRenderer wrap the same call so rendering can be deferred or done as
 * the child of the HardwareHostsBase layout.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;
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
 * a view of all known disks at a specified URL
 */
@Template(
    signature = "4DD9D50F0B28EB50A762B5DF908E172E",
    inheritanceDepth = 4,
    requiredArguments = { @Argument(
        name = "getViewUrl", type = "String") },
    optionalArguments = { @Argument(
        name = "pageId", type = "String") , @Argument(
        name = "breadcrumbs", type = "List<Link>") , @Argument(
        name = "pageClass", type = "String") , @Argument(
        name = "pageTitle", type = "String") , @Argument(
        name = "loggedIn", type = "boolean") , @Argument(
        name = "allowNoLicense", type = "boolean") , @Argument(
        name = "timeControlModel", type = "TimeControlModel") , @Argument(
        name = "bodyClass", type = "String") , @Argument(
        name = "selectedAppTab", type = "String") , @Argument(
        name = "pageButtons", type = "List<MenuItem>") , @Argument(
        name = "filterPlaceholderExample", type = "String") , @Argument(
        name = "defaultFilter", type = "String") , @Argument(
        name = "enableTriggers", type = "boolean") , @Argument(
        name = "context", type = "Map<String,String>") , @Argument(
        name = "showFilters", type = "boolean") , @Argument(
        name = "pageDescription", type = "String") , @Argument(
        name = "enableLoadAll", type = "boolean") },
    methods = { @Method(name = "bodyclass") , @Method(
        name = "renderTitleBar") , @Method(name = "pageclass") , @Method(
        name = "title") })
public class HardwareDisksOverview
  extends HardwareHostsBase
{

  // An implementation takes all its arguments from ImplData, so its render method needs only the
  // writer.
  public interface Intf
    extends HardwareHostsBase.Intf
  {

    void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  // Each optional argument is paired with an __IsNotDefault flag, which its setter sets to true
  // even when the value equals a default. For example, setEnableTriggers(false) still marks it as
  // set, so the implementation's defaulting step can tell an explicit value from an unset one.
  // getViewUrl is required and has no flag.
  public static class ImplData
    extends HardwareHostsBase.ImplData
  {

    /**
     * No flag is kept here; renderNoFlush sets this before every render.
     */
    public void setGetViewUrl(final String p_getViewUrl)
    {
      m_getViewUrl = p_getViewUrl;
    }
    private String m_getViewUrl;
    public String getGetViewUrl()
    {
      return m_getViewUrl;
    }

    public void setFilterPlaceholderExample(final String p_filterPlaceholderExample)
    {
      m_filterPlaceholderExample = p_filterPlaceholderExample;
      m_filterPlaceholderExample__IsNotDefault = true;
    }
    private String m_filterPlaceholderExample;
    public String getFilterPlaceholderExample()
    {
      return m_filterPlaceholderExample;
    }
    private boolean m_filterPlaceholderExample__IsNotDefault;
    public boolean getFilterPlaceholderExample__IsNotDefault()
    {
      return m_filterPlaceholderExample__IsNotDefault;
    }

    public void setDefaultFilter(final String p_defaultFilter)
    {
      m_defaultFilter = p_defaultFilter;
      m_defaultFilter__IsNotDefault = true;
    }
    private String m_defaultFilter;
    public String getDefaultFilter()
    {
      return m_defaultFilter;
    }
    private boolean m_defaultFilter__IsNotDefault;
    public boolean getDefaultFilter__IsNotDefault()
    {
      return m_defaultFilter__IsNotDefault;
    }

    public void setEnableTriggers(final boolean p_enableTriggers)
    {
      m_enableTriggers = p_enableTriggers;
      m_enableTriggers__IsNotDefault = true;
    }
    private boolean m_enableTriggers;
    public boolean getEnableTriggers()
    {
      return m_enableTriggers;
    }
    private boolean m_enableTriggers__IsNotDefault;
    public boolean getEnableTriggers__IsNotDefault()
    {
      return m_enableTriggers__IsNotDefault;
    }

    public void setContext(final Map<String,String> p_context)
    {
      m_context = p_context;
      m_context__IsNotDefault = true;
    }
    private Map<String,String> m_context;
    public Map<String,String> getContext()
    {
      return m_context;
    }
    private boolean m_context__IsNotDefault;
    public boolean getContext__IsNotDefault()
    {
      return m_context__IsNotDefault;
    }

    public void setShowFilters(final boolean p_showFilters)
    {
      m_showFilters = p_showFilters;
      m_showFilters__IsNotDefault = true;
    }
    private boolean m_showFilters;
    public boolean getShowFilters()
    {
      return m_showFilters;
    }
    private boolean m_showFilters__IsNotDefault;
    public boolean getShowFilters__IsNotDefault()
    {
      return m_showFilters__IsNotDefault;
    }

    public void setPageDescription(final String p_pageDescription)
    {
      m_pageDescription = p_pageDescription;
      m_pageDescription__IsNotDefault = true;
    }
    private String m_pageDescription;
    public String getPageDescription()
    {
      return m_pageDescription;
    }
    private boolean m_pageDescription__IsNotDefault;
    public boolean getPageDescription__IsNotDefault()
    {
      return m_pageDescription__IsNotDefault;
    }

    public void setEnableLoadAll(final boolean p_enableLoadAll)
    {
      m_enableLoadAll = p_enableLoadAll;
      m_enableLoadAll__IsNotDefault = true;
    }
    private boolean m_enableLoadAll;
    public boolean getEnableLoadAll()
    {
      return m_enableLoadAll;
    }
    private boolean m_enableLoadAll__IsNotDefault;
    public boolean getEnableLoadAll__IsNotDefault()
    {
      return m_enableLoadAll__IsNotDefault;
    }

  }
  // Overridden so the base class creates this subclass of ImplData; the cast in getImplData relies
  // on it.
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Each setter stores its value in ImplData and returns this, so calls can be chained before
  // render.
  public final HardwareDisksOverview setFilterPlaceholderExample(final String p_filterPlaceholderExample)
  {
    getImplData().setFilterPlaceholderExample(p_filterPlaceholderExample);
    return this;
  }

  public final HardwareDisksOverview setDefaultFilter(final String p_defaultFilter)
  {
    getImplData().setDefaultFilter(p_defaultFilter);
    return this;
  }

  public final HardwareDisksOverview setEnableTriggers(final boolean p_enableTriggers)
  {
    getImplData().setEnableTriggers(p_enableTriggers);
    return this;
  }

  public final HardwareDisksOverview setContext(final Map<String,String> p_context)
  {
    getImplData().setContext(p_context);
    return this;
  }

  public final HardwareDisksOverview setShowFilters(final boolean p_showFilters)
  {
    getImplData().setShowFilters(p_showFilters);
    return this;
  }

  public final HardwareDisksOverview setPageDescription(final String p_pageDescription)
  {
    getImplData().setPageDescription(p_pageDescription);
    return this;
  }

  public final HardwareDisksOverview setEnableLoadAll(final boolean p_enableLoadAll)
  {
    getImplData().setEnableLoadAll(p_enableLoadAll);
    return this;
  }



  // Builds an implementation class by reflection through its public constructor taking
  // (TemplateManager, this class's ImplData). A class without that exact public constructor fails
  // with NoSuchMethodException. Runtime exceptions pass through unchanged, while checked ones such
  // as NoSuchMethodException or InvocationTargetException are wrapped in a RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
          .getConstructor(new Class [] { TemplateManager.class,
                                         ImplData.class } )
          .newInstance(new Object [] { getTemplateManager(),
                                       getImplData() } );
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
  // The default implementation, used when no other implementation class is chosen.
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new HardwareDisksOverviewImpl(getTemplateManager(), getImplData());
  }

  public HardwareDisksOverview(TemplateManager p_manager)
  {
    super(p_manager);
  }

  // This constructor lets a subclass pass its own template path; the no-argument constructor
  // passes this template's path.
  protected HardwareDisksOverview(String p_path)
  {
    super(p_path);
  }

  public HardwareDisksOverview()
  {
    super("/com/wellerix/server/web/cmf/HardwareDisksOverview");
  }

  // The returned Renderer captures getViewUrl and calls render, which flushes the writer when
  // done.
  public Renderer makeRenderer(String getViewUrl)
  {
    return new AbstractRenderer() {

      @Override
      public void renderTo(final Writer jamonWriter) throws IOException
      {
        HardwareDisksOverview.this.render(jamonWriter, getViewUrl);
      }

    };
  }

  public void render(final Writer jamonWriter, String getViewUrl)
    throws IOException
  {
    renderNoFlush(jamonWriter, getViewUrl);
    jamonWriter.flush();
  }

  // getViewUrl is stored before the manager builds the implementation, because the implementation
  // reads it from ImplData. reset() is reached only if rendering returns without throwing.
  public void renderNoFlush(final Writer jamonWriter, String getViewUrl)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setGetViewUrl(getViewUrl);

    // The manager's result is cast to Intf, so any implementation it returns must implement Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);

    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Lets the HardwareHostsBase layout render this template as its child. It calls renderNoFlush,
  // so flushing is left to whoever renders the parent.
  public HardwareHostsBase.ParentRenderer makeParentRenderer(String getViewUrl)
  {
    return new HardwareHostsBase.ParentRenderer() {

      @Override
      protected void renderChild(final Writer jamonWriter) throws IOException
      {
        HardwareDisksOverview.this.renderNoFlush(jamonWriter, getViewUrl);
      }

    };
  }

}
