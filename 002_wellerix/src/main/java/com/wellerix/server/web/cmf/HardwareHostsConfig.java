/*
 * Holds the arguments for the hosts configuration page template and starts its rendering through
 * Jamon. Callers set optional arguments with the chained setters, then call render or
 * renderNoFlush with the three required arguments. All values go into one ImplData holder, which
 * the template manager passes to HardwareHostsConfigImpl when it builds the implementation. Each
 * optional argument has an __IsNotDefault flag, so the implementation can fill in defaults only
 * for arguments the caller never set. After a render, reset() is called on this proxy.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;

import java.util.Map;

/**
 * The annotation declares the argument contract: contextToVC, configWidgetManager and message are
 * passed to render, and the rest are optional. inheritanceDepth 4 matches the child_render_4 hook
 * that the implementation overrides.
 */
@org.jamon.annotations.Template(
  signature="41152776F94BE2FC42547CEC8F1DA057",
  requiredArguments={
    @org.jamon.annotations.Argument(name="contextToVC", type="Map<ConfigContext,ValidationCollection>"),
    @org.jamon.annotations.Argument(name="configWidgetManager", type="ConfigWidgetManager"),
    @org.jamon.annotations.Argument(name="message", type="String")},
  optionalArguments={
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"),
    @org.jamon.annotations.Argument(name="selectedHardwareHostsTab", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String"),
    @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>"),
    @org.jamon.annotations.Argument(name="groupParent", type="String"),
    @org.jamon.annotations.Argument(name="searchQuery", type="String"),
    @org.jamon.annotations.Argument(name="groupKey", type="String"),
    @org.jamon.annotations.Argument(name="filterParamContext", type="ParamSpec.ParamContext")},
  methods={
    @org.jamon.annotations.Method(name="title"),
    @org.jamon.annotations.Method(name="bodyclass")},
  inheritanceDepth=4)
public class HardwareHostsConfig
  extends HardwareHostsBase
  implements ConfigFormInterface<HardwareHostsConfig>
{
  protected String groupParent;
  protected String searchQuery;
  protected String groupKey;
  protected ParamSpec.ParamContext filterParamContext;

  public HardwareHostsConfig(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected HardwareHostsConfig(final String p_path)
  {
    super(p_path);
  }

  // Passes this template's own resource path to the path constructor.
  public HardwareHostsConfig()
  {
    this("/com/wellerix/server/web/cmf/HardwareHostsConfig");
  }

  // Per-render argument holder shared between this proxy and the implementation. Setters of
  // optional arguments also raise a flag, so an explicit null stays distinct from "never set":
  // setGroupKey(null) keeps groupKey null, while skipping the call lets the implementation supply
  // "".
  public static class ImplData
    extends HardwareHostsBase.ImplData
  {
    public void setSelectedHardwareHostsTab(final String p_p)
    {
      selectedHardwareHostsTab = p_p;
      selectedHardwareHostsTab__IsNotDefault = true;
    }

    public String getSelectedHardwareHostsTab()
    {
      return selectedHardwareHostsTab;
    }

    public boolean getSelectedHardwareHostsTab__IsNotDefault()
    {
      return selectedHardwareHostsTab__IsNotDefault;
    }

    private String selectedHardwareHostsTab;
    private boolean selectedHardwareHostsTab__IsNotDefault;

    /**
     * Required arguments have no __IsNotDefault flag because renderNoFlush always assigns all
     * three before the implementation is built.
     */
    @SuppressWarnings("hiding")
    public void setContextToVC(final Map<ConfigContext,ValidationCollection> p_p)
    {
      contextToVC = p_p;
    }

    @SuppressWarnings("hiding")
    public  Map<ConfigContext,ValidationCollection> getContextToVC()
    {
      return contextToVC;
    }

    private Map<ConfigContext,ValidationCollection> contextToVC;

    @SuppressWarnings("hiding")
    public void setConfigWidgetManager(final ConfigWidgetManager p_p)
    {
      configWidgetManager = p_p;
    }

    @SuppressWarnings("hiding")
    public  ConfigWidgetManager getConfigWidgetManager()
    {
      return configWidgetManager;
    }

    private ConfigWidgetManager configWidgetManager;

    @SuppressWarnings("hiding")
    public void setMessage(final String p_p)
    {
      message = p_p;
    }

    @SuppressWarnings("hiding")
    public  String getMessage()
    {
      return message;
    }

    private String message;

    @SuppressWarnings("hiding")
    public void setGroupParent(final String p_p)
    {
      groupParent = p_p;
      groupParent__IsNotDefault = true;
    }

    @SuppressWarnings("hiding")
    public  String getGroupParent()
    {
      return groupParent;
    }

    private String groupParent;
    public boolean getGroupParent__IsNotDefault()
    {
      return groupParent__IsNotDefault;
    }
    private boolean groupParent__IsNotDefault;

    @SuppressWarnings("hiding")
    public void setSearchQuery(final String p_p)
    {
      searchQuery = p_p;
      searchQuery__IsNotDefault = true;
    }

    @SuppressWarnings("hiding")
    public  String getSearchQuery()
    {
      return searchQuery;
    }

    private String searchQuery;
    public boolean getSearchQuery__IsNotDefault()
    {
      return searchQuery__IsNotDefault;
    }
    private boolean searchQuery__IsNotDefault;

    @SuppressWarnings("hiding")
    public void setGroupKey(final String p_p)
    {
      groupKey = p_p;
      groupKey__IsNotDefault = true;
    }

    @SuppressWarnings("hiding")
    public  String getGroupKey()
    {
      return groupKey;
    }

    private String groupKey;
    public boolean getGroupKey__IsNotDefault()
    {
      return groupKey__IsNotDefault;
    }
    private boolean groupKey__IsNotDefault;

    @SuppressWarnings("hiding")
    public void setFilterParamContext(final ParamSpec.ParamContext p_p)
    {
      filterParamContext = p_p;
      filterParamContext__IsNotDefault = true;
    }

    @SuppressWarnings("hiding")
    public  ParamSpec.ParamContext getFilterParamContext()
    {
      return filterParamContext;
    }

    private ParamSpec.ParamContext filterParamContext;
    public boolean getFilterParamContext__IsNotDefault()
    {
      return filterParamContext__IsNotDefault;
    }
    private boolean filterParamContext__IsNotDefault;
  }
  // Returns this template's own ImplData subtype, which is what keeps the downcast in getImplData
  // below from failing.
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


  // Fluent setters return this so calls can be chained. They must come before render, because the
  // implementation copies ImplData values when it is constructed.
  @SuppressWarnings("hiding")
  public final HardwareHostsConfig setGroupParent(final String p_p)
  {
    getImplData().setGroupParent(p_p);
    return this;
  }

  @SuppressWarnings("hiding")
  public final HardwareHostsConfig setSearchQuery(final String p_p)
  {
    getImplData().setSearchQuery(p_p);
    return this;
  }

  @SuppressWarnings("hiding")
  public final HardwareHostsConfig setGroupKey(final String p_p)
  {
    getImplData().setGroupKey(p_p);
    return this;
  }

  @SuppressWarnings("hiding")
  public final HardwareHostsConfig setFilterParamContext(final ParamSpec.ParamContext p_p)
  {
    getImplData().setFilterParamContext(p_p);
    return this;
  }

  // Builds an implementation of the given class by reflection, which needs a public constructor
  // taking (TemplateManager, ImplData). Unchecked exceptions pass through unchanged, and checked
  // ones such as NoSuchMethodException are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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

  // Default implementation factory, which builds HardwareHostsConfigImpl directly from the current
  // template manager and ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HardwareHostsConfigImpl(getTemplateManager(), getImplData());
  }

  // Captures the three required arguments in an anonymous renderer. Nothing is rendered until
  // renderTo is called, and renderTo goes through render, so the writer is flushed at the end.
  public org.jamon.Renderer makeRenderer(final Map<ConfigContext,ValidationCollection> contextToVC, final ConfigWidgetManager configWidgetManager, final String message)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, contextToVC, configWidgetManager, message);
      }
    };
  }

  // Same as renderNoFlush, then flushes the writer once the whole page has been written.
  public void render(final java.io.Writer jamonWriter, final Map<ConfigContext,ValidationCollection> contextToVC, final ConfigWidgetManager configWidgetManager, final String message)
    throws java.io.IOException

  {
    renderNoFlush(jamonWriter, contextToVC, configWidgetManager, message);
    jamonWriter.flush();
  }


  public void renderNoFlush(final java.io.Writer jamonWriter, final Map<ConfigContext,ValidationCollection> contextToVC, final ConfigWidgetManager configWidgetManager, final String message)
    throws java.io.IOException

  {
    // The required arguments must be stored before constructImpl, because the implementation
    // constructor reads every ImplData value at that moment.
    ImplData implData = getImplData();
    implData.setContextToVC(contextToVC);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setMessage(message);


    // The template manager returns the built implementation, which is cast to Intf so that the
    // writer-only renderNoFlush can be called.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() runs only after a normal return. If rendering throws an IOException, it is skipped.
    reset();
  }

  // Lets an enclosing template render this one as its child. renderChild delegates to
  // renderNoFlush with the captured arguments and does not flush.
  public ParentRenderer makeParentRenderer(final Map<ConfigContext,ValidationCollection> contextToVC, final ConfigWidgetManager configWidgetManager, final String message)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HardwareHostsConfig.this.renderNoFlush(jamonWriter, contextToVC, configWidgetManager, message);
      }
    };
  }

  public interface Intf
    extends HardwareHostsBase.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
}
