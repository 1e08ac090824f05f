/*
 * Renders the host configuration form through a Jamon template proxy. Callers pass a message, an
 * action, a widget manager, a filter context, a map from config context to validation results and
 * an alert fragment. renderNoFlush stores these in the shared ImplData, has the TemplateManager
 * build the implementation, which reads them back, and then resets the proxy. render adds a flush,
 * makeRenderer defers the whole call, and makeParentRenderer lets a derived template render this
 * form as its parent.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

@org.jamon.annotations.Template(
    signature="ECD0C4DEE23631EF7C97636A23B292AF",
    requiredArguments={ @org.jamon.annotations.Argument(name="message", type="String"), @org.jamon.annotations.Argument(name="action", type="String"), @org.jamon.annotations.Argument(name="configWidgetManager", type="ConfigWidgetManager"), @org.jamon.annotations.Argument(name="filterParamContext", type="ParamSpec.ParamContext"), @org.jamon.annotations.Argument(name="contextToVC", type="Map<ConfigContext,ValidationCollection>") },
    optionalArguments={ @org.jamon.annotations.Argument(name="renderHistory", type="boolean"), @org.jamon.annotations.Argument(name="groupParent", type="String"), @org.jamon.annotations.Argument(name="searchQuery", type="String"), @org.jamon.annotations.Argument(name="service", type="DbService"), @org.jamon.annotations.Argument(name="groupKey", type="String") },
    fragmentArguments={ @org.jamon.annotations.Fragment(name="alertBlock") },
    methods={ @org.jamon.annotations.Method(name="renderConfigToolbar"), @org.jamon.annotations.Method(name="renderSearch"), @org.jamon.annotations.Method(name="renderSaveWithNotes"), @org.jamon.annotations.Method(name="renderNavBar", requiredArguments={ @org.jamon.annotations.Argument(name="visibleContexts", type="Set<ParamSpec.ParamContext>") }), @org.jamon.annotations.Method(name="renderCategoryFilter", requiredArguments={ @org.jamon.annotations.Argument(name="initialShowState", type="boolean"), @org.jamon.annotations.Argument(name="visibleContexts", type="Set<ParamSpec.ParamContext>") }), @org.jamon.annotations.Method(name="renderTreeContainer") },
    inheritanceDepth=1)
public class HostConfigForm
  extends ConfigFormBase
{

  // Binds the proxy to a template manager, which renderNoFlush later asks to construct the
  // implementation.
  public HostConfigForm(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass proxy pass its own template path instead of this one.
  protected HostConfigForm(String p_path)
  {
    super(p_path);
  }

  // Uses this template's fixed path, which is how the implementation is located.
  public HostConfigForm()
  {
    super("/com/wellerix/server/web/cmf/include/HostConfigForm");
  }

  static public class ImplData
    extends ConfigFormBase.ImplData
  {
  }

  // The implementation takes only the writer because it reads every argument from ImplData, not
  // from parameters.
  static public interface Intf
    extends ConfigFormBase.Intf
  {
    public void renderNoFlush(Writer p_writer)
      throws IOException
      ;
  }

  // Returns this template's own ImplData type, so the cast in getImplData and the setters in
  // renderNoFlush work on it.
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

  // The class must have a public constructor taking (TemplateManager, ImplData). Runtime
  // exceptions pass through unchanged. Checked ones such as NoSuchMethodException are wrapped. An
  // exception thrown inside that constructor arrives as InvocationTargetException, so it ends up
  // wrapped twice.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class<?>[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  // The default path builds HostConfigFormImpl directly from the same manager and argument holder.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HostConfigFormImpl(getTemplateManager(), getImplData());
  }
  // Captures the arguments without rendering anything; each later renderTo call renders the form
  // again and flushes the writer.
  public org.jamon.Renderer makeRenderer(final String message, final String action, final ConfigWidgetManager configWidgetManager, final ParamSpec.ParamContext filterParamContext, final Map<ConfigContext,ValidationCollection> contextToVC, final ConfigFormBase.Fragment_alertBlock alertBlock)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(Writer p_writer)
        throws IOException
      {
        HostConfigForm.this.render(p_writer, message, action, configWidgetManager, filterParamContext, contextToVC, alertBlock);
      }
    };
  }
  public void render(Writer p_writer, String message, String action, ConfigWidgetManager configWidgetManager, ParamSpec.ParamContext filterParamContext, Map<ConfigContext,ValidationCollection> contextToVC, ConfigFormBase.Fragment_alertBlock alertBlock)
    throws IOException
  {
    renderNoFlush(p_writer, message, action, configWidgetManager, filterParamContext, contextToVC, alertBlock);
    p_writer.flush();
  }
  // All six arguments must be stored before constructImpl, because HostConfigFormImpl copies its
  // values out of ImplData in its constructor. reset runs after rendering, so this call's
  // arguments do not carry into the next one.
  public void renderNoFlush(Writer p_writer, String message, String action, ConfigWidgetManager configWidgetManager, ParamSpec.ParamContext filterParamContext, Map<ConfigContext,ValidationCollection> contextToVC, ConfigFormBase.Fragment_alertBlock alertBlock)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setMessage(message);
    implData.setAction(action);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setFilterParamContext(filterParamContext);
    implData.setContextToVC(contextToVC);
    implData.setAlertBlock(alertBlock);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(p_writer);
    reset();
  }
  // renderChild goes through renderNoFlush rather than render, which leaves flushing to the
  // outermost template's caller.
  @Override
  public ConfigFormBase.ParentRenderer makeParentRenderer()
  {
    return new ConfigFormBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer p_writer, String message, String action, ConfigWidgetManager configWidgetManager, ParamSpec.ParamContext filterParamContext, Map<ConfigContext,ValidationCollection> contextToVC, ConfigFormBase.Fragment_alertBlock alertBlock)
        throws IOException
      {
        HostConfigForm.this.renderNoFlush(p_writer, message, action, configWidgetManager, filterParamContext, contextToVC, alertBlock);
      }

    };
  }
}
