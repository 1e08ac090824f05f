/*
 * Jamon template proxy for the configuration form. All of its arguments are held by the inherited
 * ConfigFormBase.ImplData, because its own ImplData declares nothing new. render and renderNoFlush
 * store the five required values and the alertBlock fragment, and the TemplateManager constructs
 * ConfigFormImpl from that ImplData to write the form. reset() then clears the per-call state.
 * makeRenderer wraps a deferred render, and makeParentRenderer lets ConfigFormBase pass the
 * arguments in when it renders this form as its child.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

@org.jamon.annotations.Template(signature="ECD0C4DEE23631EF7C97636A23B292AF", inheritanceDepth=1, requiredArguments={@org.jamon.annotations.Argument(name="message", type="String"),@org.jamon.annotations.Argument(name="action", type="String"),@org.jamon.annotations.Argument(name="configWidgetManager", type="ConfigWidgetManager"),@org.jamon.annotations.Argument(name="filterParamContext", type="ParamSpec.ParamContext"),@org.jamon.annotations.Argument(name="contextToVC", type="Map<ConfigContext,ValidationCollection>")}, optionalArguments={@org.jamon.annotations.Argument(name="renderHistory", type="boolean"),@org.jamon.annotations.Argument(name="groupParent", type="String"),@org.jamon.annotations.Argument(name="searchQuery", type="String"),@org.jamon.annotations.Argument(name="service", type="DbService"),@org.jamon.annotations.Argument(name="groupKey", type="String")}, fragmentArguments={@org.jamon.annotations.Fragment(name="alertBlock")}, methods={@org.jamon.annotations.Method(name="renderConfigToolbar"), @org.jamon.annotations.Method(name="renderSearch"), @org.jamon.annotations.Method(name="renderSaveWithNotes"), @org.jamon.annotations.Method(name="renderNavBar", requiredArguments={@org.jamon.annotations.Argument(name="visibleContexts", type="Set<ParamSpec.ParamContext>")}), @org.jamon.annotations.Method(name="renderCategoryFilter", requiredArguments={@org.jamon.annotations.Argument(name="initialShowState", type="boolean"),@org.jamon.annotations.Argument(name="visibleContexts", type="Set<ParamSpec.ParamContext>")}), @org.jamon.annotations.Method(name="renderTreeContainer")})
public class ConfigForm
  extends ConfigFormBase
{
  // Empty subclass whose type ties makeImplData, getImplData and the reflective constructor lookup
  // to this template.
  @SuppressWarnings("all")
  public static class ImplData
    extends ConfigFormBase.ImplData
  {}
  
  public static interface Intf
    extends ConfigFormBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  // Overrides the base factory so the cast in getImplData always succeeds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  public ConfigForm(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ConfigForm(String p_path)
  {
    super(p_path);
  }
  
  public ConfigForm()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigForm");
  }
  
  // The substitute class needs a public (TemplateManager, ImplData) constructor. Checked
  // reflection errors are wrapped in RuntimeException, while unchecked ones pass through
  // unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl) p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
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
  
  // Default path that creates ConfigFormImpl directly from the current ImplData.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ConfigFormImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the six values; the form is written and flushed only when renderTo is called.
  public org.jamon.Renderer makeRenderer(final String message, final String action, final ConfigWidgetManager configWidgetManager, final ParamSpec.ParamContext filterParamContext, final Map<ConfigContext,ValidationCollection> contextToVC, final ConfigFormBase.Fragment_alertBlock alertBlock)
  {
    return new org.jamon.AbstractRenderer()
      {
        public void renderTo(Writer jamonWriter)
          throws IOException
        {
          ConfigForm.this.render(jamonWriter, message, action, configWidgetManager, filterParamContext, contextToVC, alertBlock);
        }
      };
  }
  
  // Flushes once at the end. Callers embedding the form in a larger page should use renderNoFlush
  // instead.
  public void render(Writer jamonWriter, String message, String action, ConfigWidgetManager configWidgetManager, ParamSpec.ParamContext filterParamContext, Map<ConfigContext,ValidationCollection> contextToVC, ConfigFormBase.Fragment_alertBlock alertBlock)
    throws IOException
  {
    renderNoFlush(jamonWriter, message, action, configWidgetManager, filterParamContext, contextToVC, alertBlock);
    jamonWriter.flush();
  }
  
  // Every argument must be in ImplData before the implementation is constructed, because
  // construction reads them from there.
  public void renderNoFlush(Writer jamonWriter, String message, String action, ConfigWidgetManager configWidgetManager, ParamSpec.ParamContext filterParamContext, Map<ConfigContext,ValidationCollection> contextToVC, ConfigFormBase.Fragment_alertBlock alertBlock)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setMessage(message);
    implData.setAction(action);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setFilterParamContext(filterParamContext);
    implData.setContextToVC(contextToVC);
    implData.setAlertBlock(alertBlock);
    ConfigForm.Intf instance;
    // The TemplateManager builds the implementation from this proxy and its current ImplData. The
    // result is cast to Intf so that its no-argument renderNoFlush can be called.
    instance = (ConfigForm.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after successful output, so optional values set on this proxy apply to one render
    // only.
    reset();
  }
  
  // Unlike makeRenderer, this captures nothing. The parent layout supplies every argument when it
  // calls renderChild, and no flush happens here.
  public ConfigFormBase.ParentRenderer makeParentRenderer()
  {
    return new ConfigFormBase.ParentRenderer()
      {
        @Override
        protected void renderChild(Writer jamonWriter, String message, String action, ConfigWidgetManager configWidgetManager, ParamSpec.ParamContext filterParamContext, Map<ConfigContext,ValidationCollection> contextToVC, ConfigFormBase.Fragment_alertBlock alertBlock)
          throws IOException
        {
          ConfigForm.this.renderNoFlush(jamonWriter, message, action, configWidgetManager, filterParamContext, contextToVC, alertBlock);
        }
      };
  }
}
