/*
 * Renders the configuration table by binding three arguments to a Jamon template proxy: a map from
 * ConfigContext to ValidationCollection, a ConfigWidgetManager and a ParamSpec.ParamContext
 * filter. Each render stores the arguments in ImplData and asks the template manager for an
 * implementation object built from that holder. The implementation writes the output, and then the
 * proxy is reset. ConfigTableImpl is the implementation that reads the values back, and it fills
 * the body slot of the ConfigTableBase layout. makeRenderer and makeParentRenderer capture the
 * arguments so the output can be produced later or nested inside that layout.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

import java.util.Map;

/**
 * The signature attribute and the argument list are metadata read by the Jamon runtime. The three
 * required arguments are listed in the same order that render and renderNoFlush take them.
 */
@org.jamon.annotations.Template(signature="C6C9AEEE24CC7D88FCCE1D3D9AF12762", requiredArguments={@org.jamon.annotations.Argument(name = "contextToVC", type = "Map<ConfigContext,ValidationCollection>"), @org.jamon.annotations.Argument(name = "configWidgetManager", type = "ConfigWidgetManager"), @org.jamon.annotations.Argument(name = "filterParamContext", type = "ParamSpec.ParamContext")}, inheritanceDepth=1)
public class ConfigTable
   extends com.wellerix.server.web.cmf.include.ConfigTableBase
{
  public ConfigTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass bind the proxy to a template path of its own.
  protected ConfigTable(String p_path)
  {
    super(p_path);
  }

  // Passes this template's own path to the base class instead of taking a manager.
  public ConfigTable()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigTable");
  }

  // Carries one render's arguments from renderNoFlush to the implementation constructor; every
  // field is null until its setter runs.
  public static class ImplData
    extends com.wellerix.server.web.cmf.include.ConfigTableBase.ImplData
  {
    public void setContextToVC(Map<ConfigContext,ValidationCollection> p_contextToVC)
    {
      m_contextToVC = p_contextToVC;
    }
    private Map<ConfigContext,ValidationCollection> m_contextToVC;
    public Map<ConfigContext,ValidationCollection> getContextToVC()
    {
      return m_contextToVC;
    }
    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager)
    {
      m_configWidgetManager = p_configWidgetManager;
    }
    private ConfigWidgetManager m_configWidgetManager;
    public ConfigWidgetManager getConfigWidgetManager()
    {
      return m_configWidgetManager;
    }
    public void setFilterParamContext(ParamSpec.ParamContext p_filterParamContext)
    {
      m_filterParamContext = p_filterParamContext;
    }
    private ParamSpec.ParamContext m_filterParamContext;
    public ParamSpec.ParamContext getFilterParamContext()
    {
      return m_filterParamContext;
    }
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.include.ConfigTableBase.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // getImplData's downcast depends on this returning the ConfigTable.ImplData subtype.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Finds a public constructor taking exactly (TemplateManager, ConfigTable.ImplData), which
  // ConfigTableImpl declares. Checked reflection failures, such as a missing constructor or an
  // exception raised inside it, are rethrown wrapped in RuntimeException, while runtime exceptions
  // pass through unchanged.
  @Override public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException (e); }
  }

  // Builds ConfigTableImpl directly from the current holder, without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.include.ConfigTableImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments now and defers the output; each renderTo call goes through render, so
  // it flushes the writer at the end.
  public org.jamon.Renderer makeRenderer(final Map<ConfigContext,ValidationCollection> contextToVC, final ConfigWidgetManager configWidgetManager, final ParamSpec.ParamContext filterParamContext)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ConfigTable.this.render(jamonWriter, contextToVC, configWidgetManager, filterParamContext);
      }
    };
  }
  // Same as renderNoFlush plus a flush, for callers that own the writer.
  public void render(java.io.Writer jamonWriter, Map<ConfigContext,ValidationCollection> contextToVC, ConfigWidgetManager configWidgetManager, ParamSpec.ParamContext filterParamContext)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, contextToVC, configWidgetManager, filterParamContext);
    jamonWriter.flush();
  }

  // The arguments must be stored before constructImpl, because ConfigTableImpl copies them into
  // final fields when it is built. reset runs last so the values from this call do not carry into
  // the next render on the same proxy.
  public void renderNoFlush(java.io.Writer jamonWriter, Map<ConfigContext,ValidationCollection> contextToVC, ConfigWidgetManager configWidgetManager, ParamSpec.ParamContext filterParamContext)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setContextToVC(contextToVC);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setFilterParamContext(filterParamContext);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Produces the renderer the ConfigTableBase layout calls for its child content; it uses
  // renderNoFlush so the enclosing page decides when to flush.
  public com.wellerix.server.web.cmf.include.ConfigTableBase.ParentRenderer makeParentRenderer(final Map<ConfigContext,ValidationCollection> contextToVC, final ConfigWidgetManager configWidgetManager, final ParamSpec.ParamContext filterParamContext)
  {
    return
      new com.wellerix.server.web.cmf.include.ConfigTableBase.ParentRenderer()
      {
        @Override protected void renderChild(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          ConfigTable.this.renderNoFlush(jamonWriter, contextToVC, configWidgetManager, filterParamContext);
        }
      };
  }
}
