/*
 * Template proxy for the table rows. It takes the same three required arguments as ConfigTable
 * plus two optional ones, wizardMode and currentUrl, and keeps them in ImplData. That holder is
 * handed to ConfigTableRowsImpl through the template manager. Optional values must be set with the
 * chained setters before render or renderNoFlush, because each render ends with reset, which gives
 * the proxy a fresh holder. For example, rows.setWizardMode(true).renderNoFlush(w, map, mgr, ctx)
 * renders in wizard mode. A later renderNoFlush on the same proxy without the setter sees
 * wizardMode false, and its not-default flag is false again.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

import java.util.Map;

/**
 * Besides the arguments, the annotation lists named sub-methods (renderOverride, renderDesc,
 * renderValue, renderName, renderDisplayGroup) with their parameter types. These are metadata
 * only; this proxy has no Java methods by those names.
 */
@org.jamon.annotations.Template(signature="262F08739EB263F76E72DD4409C27EBA", optionalArguments={@org.jamon.annotations.Argument(name = "wizardMode", type = "boolean"), @org.jamon.annotations.Argument(name = "currentUrl", type = "String")}, requiredArguments={@org.jamon.annotations.Argument(name = "contextToVC", type = "Map<ConfigContext,ValidationCollection>"), @org.jamon.annotations.Argument(name = "configWidgetManager", type = "ConfigWidgetManager"), @org.jamon.annotations.Argument(name = "filterParamContext", type = "ParamSpec.ParamContext")}, methods={@org.jamon.annotations.Method(name = "renderOverride", requiredArguments={@org.jamon.annotations.Argument(name = "service", type = "DbService"), @org.jamon.annotations.Argument(name = "group", type = "DbRoleConfigGroup"), @org.jamon.annotations.Argument(name = "validationContext", type = "ValidationContext"), @org.jamon.annotations.Argument(name = "wizardMode", type = "boolean"), @org.jamon.annotations.Argument(name = "currentUrl", type = "String")}), @org.jamon.annotations.Method(name = "renderDesc", requiredArguments=@org.jamon.annotations.Argument(name = "paramSpec", type = "ParamSpec<?>")), @org.jamon.annotations.Method(name = "renderValue", requiredArguments={@org.jamon.annotations.Argument(name = "validationCollection", type = "ValidationCollection"), @org.jamon.annotations.Argument(name = "validation", type = "Validation"), @org.jamon.annotations.Argument(name = "configContext", type = "ConfigContext"), @org.jamon.annotations.Argument(name = "relevantRoleTypeOverrides", type = "Map<String,String>"), @org.jamon.annotations.Argument(name = "isAdmin", type = "boolean")}), @org.jamon.annotations.Method(name = "renderName", requiredArguments={@org.jamon.annotations.Argument(name = "validation", type = "Validation"), @org.jamon.annotations.Argument(name = "configContext", type = "ConfigContext")}), @org.jamon.annotations.Method(name = "renderDisplayGroup", requiredArguments={@org.jamon.annotations.Argument(name = "validationContext", type = "ValidationContext"), @org.jamon.annotations.Argument(name = "configContext", type = "ConfigContext")})})
public class ConfigTableRows
   extends org.jamon.AbstractTemplateProxy
{
  protected boolean wizardMode = false;
  protected String currentUrl = null;

  public ConfigTableRows(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ConfigTableRows(String p_path)
  {
    super(p_path);
  }

  public ConfigTableRows()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigTableRows");
  }

  // Each optional argument has a paired __IsNotDefault flag that only its setter turns on. This
  // lets the implementation tell an explicit value from an unset one: setCurrentUrl(null) leaves
  // m_currentUrl null but sets its flag to true, while never calling it leaves both null and
  // false.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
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
    public void setWizardMode(boolean p_wizardMode)
    {
      m_wizardMode = p_wizardMode;
      m_wizardMode__IsNotDefault = true;
    }
    /**
     * Defaults to false while unset; read it together with getWizardMode__IsNotDefault to know
     * whether a caller chose false.
     */
    private boolean m_wizardMode;
    public boolean getWizardMode()
    {
      return m_wizardMode;
    }
    private boolean m_wizardMode__IsNotDefault;
    public boolean getWizardMode__IsNotDefault()
    {
      return m_wizardMode__IsNotDefault;
    }
    public void setCurrentUrl(String p_currentUrl)
    {
      m_currentUrl = p_currentUrl;
      m_currentUrl__IsNotDefault = true;
    }
    private String m_currentUrl;
    public String getCurrentUrl()
    {
      return m_currentUrl;
    }
    private boolean m_currentUrl__IsNotDefault;
    public boolean getCurrentUrl__IsNotDefault()
    {
      return m_currentUrl__IsNotDefault;
    }
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // getImplData's downcast depends on this returning the ConfigTableRows.ImplData subtype.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Writes into the current holder and returns this, so optional arguments can be chained in front
  // of render; setting them after a render applies only to the next one.
  public final ConfigTableRows setWizardMode(boolean p_wizardMode)
  {
    getImplData().setWizardMode(p_wizardMode);
    return this;
  }
  public final ConfigTableRows setCurrentUrl(String p_currentUrl)
  {
    getImplData().setCurrentUrl(p_currentUrl);
    return this;
  }

  // Finds a public constructor taking exactly (TemplateManager, ConfigTableRows.ImplData). An
  // exception thrown inside that constructor arrives wrapped by reflection and is wrapped again in
  // RuntimeException. Runtime exceptions from the lookup itself are rethrown as they are.
  @Override public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException (e); }
  }

  // Builds ConfigTableRowsImpl directly from the current holder, without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.include.ConfigTableRowsImpl(this.getTemplateManager(), getImplData());
  }

  // Only the required arguments are captured. Optional values come from whatever holder the proxy
  // has when renderTo runs, since render reads getImplData at that moment.
  public org.jamon.Renderer makeRenderer(final Map<ConfigContext,ValidationCollection> contextToVC, final ConfigWidgetManager configWidgetManager, final ParamSpec.ParamContext filterParamContext)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, contextToVC, configWidgetManager, filterParamContext);
      }
    };
  }
  // Same as renderNoFlush plus a flush at the end; ConfigTableImpl uses renderNoFlush instead so
  // the page flushes once.
  public void render(java.io.Writer jamonWriter, Map<ConfigContext,ValidationCollection> contextToVC, ConfigWidgetManager configWidgetManager, ParamSpec.ParamContext filterParamContext)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, contextToVC, configWidgetManager, filterParamContext);
    jamonWriter.flush();
  }

  // The required arguments go into the same holder that already carries any optional values, and
  // only then is the implementation built from it. reset comes last so the next render on this
  // proxy starts from the defaults again.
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

}
