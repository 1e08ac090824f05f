/*
 * Caller-facing proxy for a Jamon template that inherits from ConfigOverrideBase and renders a
 * configuration override as a table of hosts with their validations. render and renderNoFlush take
 * six required arguments. Five of them go into setters inherited from the base ImplData, and
 * validationsByHost goes into this class's ImplData. The TemplateManager then builds the
 * implementation from this proxy, and the proxy is reset afterwards. The optional filters for
 * rack, value and host are set beforehand through chained setters. makeParentRenderer exposes the
 * same rendering to ConfigOverrideBase callers, so the parent template can invoke this child with
 * the host map captured. The annotation declares the required, optional and inner-method arguments
 * the Jamon runtime uses for this template.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

import java.util.Map;

@org.jamon.annotations.Template(
    signature="9668B0620F4D2B1B0E6B2408BABE9EDD",
    inheritanceDepth=1,
    requiredArguments={
        @org.jamon.annotations.Argument(name="validationContext",
            type="ValidationContext"),
        @org.jamon.annotations.Argument(name="paramSpec",
            type="ParamSpec<?>"),
        @org.jamon.annotations.Argument(name="configWidgetManager",
            type="ConfigWidgetManager"),
        @org.jamon.annotations.Argument(name="returnUrl",
            type="String"),
        @org.jamon.annotations.Argument(name="configContext",
            type="ConfigContext"),
        @org.jamon.annotations.Argument(name="validationsByHost",
            type="Map<DbHost,Validation>")},
    optionalArguments={
        @org.jamon.annotations.Argument(name="wizardMode",
            type="boolean"),
        @org.jamon.annotations.Argument(name="state",
            type="Validation.ValidationState"),
        @org.jamon.annotations.Argument(name="override",
            type="String"),
        @org.jamon.annotations.Argument(name="groupName",
            type="String"),
        @org.jamon.annotations.Argument(name="message",
            type="String"),
        @org.jamon.annotations.Argument(name="other",
            type="String"),
        @org.jamon.annotations.Argument(name="filterRack",
            type="String"),
        @org.jamon.annotations.Argument(name="filterValue",
            type="String"),
        @org.jamon.annotations.Argument(name="filterHost",
            type="String")},
    methods = {
        @org.jamon.annotations.Method(name="renderCheckboxCell",
            requiredArguments={
                @org.jamon.annotations.Argument(name="id",
                    type="long")}),
        @org.jamon.annotations.Method(name="renderTableHead",
            requiredArguments={
                @org.jamon.annotations.Argument(name="showRole",
                    type="boolean"),
                @org.jamon.annotations.Argument(name="filterValue",
                    type="String"),
                @org.jamon.annotations.Argument(name="filterHost",
                    type="String"),
                @org.jamon.annotations.Argument(name="filterRack",
                    type="String")}),
        @org.jamon.annotations.Method(name="renderValueCell",
            requiredArguments={
                @org.jamon.annotations.Argument(name="validation",
                    type="Validation")})})
public class AllHostsConfigOverride
  extends com.wellerix.server.web.cmf.include.ConfigOverrideBase
{
  // This holder extends the base template's ImplData, so the base's required and optional
  // arguments travel in the same object as the ones added here.
  public static class ImplData
    extends com.wellerix.server.web.cmf.include.ConfigOverrideBase.ImplData
  {
        /**
         * validationsByHost is a required argument, so unlike the filters it has no flag for being
         * explicitly set.
         */
        public void setValidationsByHost(Map<DbHost, Validation> p_validationsByHost) { m_validationsByHost = p_validationsByHost; }
        private Map<DbHost, Validation> m_validationsByHost;
        public Map<DbHost, Validation> getValidationsByHost() { return m_validationsByHost; }
        
        /**
         * Each filter setter also records that it was explicitly set. Without that flag, the
         * implementation resets the filter to its default of null before rendering.
         */
        public void setFilterRack(String p_filterRack) {
          m_filterRack = p_filterRack;
          m_filterRack__IsNotDefault = true;
        }
        private String m_filterRack;
        public String getFilterRack() { return m_filterRack; }
        private boolean m_filterRack__IsNotDefault;
        public boolean getFilterRack__IsNotDefault() {
          return m_filterRack__IsNotDefault;
        }
        
        public void setFilterValue(String p_filterValue) {
          m_filterValue = p_filterValue;
          m_filterValue__IsNotDefault = true;
        }
        private String m_filterValue;
        public String getFilterValue() { return m_filterValue; }
        private boolean m_filterValue__IsNotDefault;
        public boolean getFilterValue__IsNotDefault() {
          return m_filterValue__IsNotDefault;
        }
        
        public void setFilterHost(String p_filterHost) {
          m_filterHost = p_filterHost;
          m_filterHost__IsNotDefault = true;
        }
        private String m_filterHost;
        public String getFilterHost() { return m_filterHost; }
        private boolean m_filterHost__IsNotDefault;
        public boolean getFilterHost__IsNotDefault() {
          return m_filterHost__IsNotDefault;
        }
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.include.ConfigOverrideBase.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  protected String filterRack;
  protected String filterValue;
  protected String filterHost;
  // This constructor lets a caller supply its own TemplateManager. The no-argument constructor
  // below instead identifies the template by its fixed path.
  public AllHostsConfigOverride(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // The protected path constructor lets a subclass name a different template path.
  protected AllHostsConfigOverride(String p_path)
  {
    super(p_path);
  }
  
  public AllHostsConfigOverride() {
    super("/com/wellerix/server/web/cmf/include/AllHostsConfigOverride");
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  // The filter setters return this for chaining. They must be called before render, because the
  // implementation copies the values only when it is constructed.
  public final AllHostsConfigOverride setFilterRack(String p_filterRack)
  {
    getImplData().setFilterRack(p_filterRack);
    return this;
  }
  
  public final AllHostsConfigOverride setFilterValue(String p_filterValue)
  {
    getImplData().setFilterValue(p_filterValue);
    return this;
  }
  
  public final AllHostsConfigOverride setFilterHost(String p_filterHost)
  {
    getImplData().setFilterHost(p_filterHost);
    return this;
  }
  
  // The requested class needs a public (TemplateManager, ImplData) constructor. Unchecked
  // exceptions pass through as they are, and checked reflection exceptions are wrapped in
  // RuntimeException.
  @SuppressWarnings("unchecked")
  @Override public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        org.jamon.TemplateManager.class,
        ImplData.class).newInstance(
        getTemplateManager(),
        getImplData());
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
  
  // Without a requested class, this builds AllHostsConfigOverrideImpl directly from the current
  // ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AllHostsConfigOverrideImpl(getTemplateManager(), getImplData());
  }
  
  // Every argument is captured when the renderer is made. Optional filters are read from the
  // ImplData only when renderTo runs.
  public org.jamon.Renderer makeRenderer(final ValidationContext validationContext, final ParamSpec<?> paramSpec, final ConfigWidgetManager configWidgetManager, final String returnUrl, final ConfigContext configContext, final Map<DbHost,Validation> validationsByHost)
  {
    return new org.jamon.AbstractRenderer() {
        @Override public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          render(jamonWriter, validationContext, paramSpec, configWidgetManager, returnUrl, configContext, validationsByHost);
        }
      };
  }
  
  // Renders through renderNoFlush and then flushes the writer. A failure while rendering skips the
  // flush.
  public void render(final java.io.Writer jamonWriter, final ValidationContext validationContext, final ParamSpec<?> paramSpec, final ConfigWidgetManager configWidgetManager, final String returnUrl, final ConfigContext configContext, final Map<DbHost,Validation> validationsByHost)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, validationContext, paramSpec, configWidgetManager, returnUrl, configContext, validationsByHost);
    jamonWriter.flush();
  }
  
  // All required arguments are stored before the implementation is constructed, because its
  // constructor, and the base implementation's constructor, read them from the ImplData at that
  // point.
  public void renderNoFlush(final java.io.Writer jamonWriter, final ValidationContext validationContext, final ParamSpec<?> paramSpec, final ConfigWidgetManager configWidgetManager, final String returnUrl, final ConfigContext configContext, final Map<DbHost,Validation> validationsByHost)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setValidationContext(validationContext);
    implData.setParamSpec(paramSpec);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setReturnUrl(returnUrl);
    implData.setConfigContext(configContext);
    implData.setValidationsByHost(validationsByHost);
    
    // The TemplateManager chooses the implementation class and builds it through one of the
    // constructImpl methods above. The cast relies on that class implementing Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    
    // reset is reached only if rendering returns normally; a writer IOException propagates first.
    reset();
  }
  
  // The returned ParentRenderer is given the base template's five arguments and adds the captured
  // host map. It renders through this proxy's renderNoFlush, so any filters already set on this
  // proxy are used too.
  public ConfigOverrideBase.ParentRenderer makeParentRenderer(final Map<DbHost,Validation> validationsByHost)
  {
    return new ConfigOverrideBase.ParentRenderer() {
        @Override protected void renderChild(java.io.Writer jamonWriter, ValidationContext validationContext, ParamSpec<?> paramSpec, ConfigWidgetManager configWidgetManager, String returnUrl, ConfigContext configContext)
          throws java.io.IOException
        {
          AllHostsConfigOverride.this.renderNoFlush(jamonWriter, validationContext, paramSpec, configWidgetManager, returnUrl, configContext, validationsByHost);
        }
      };
  }
}
