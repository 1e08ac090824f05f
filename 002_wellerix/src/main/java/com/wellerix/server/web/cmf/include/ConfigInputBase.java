/*
 * Declares the argument contract for a configuration-input template built on the Jamon library.
 * The class annotation lists its required and optional arguments and its inner methods, ImplData
 * carries the argument values, and ParentRenderer is the entry point for templates that extend
 * this one. Callers set the optional isNumeric through setIsNumeric, which stores it in ImplData
 * along with a flag marking it as explicitly set. Rendering through ParentRenderer hands every
 * required argument unchanged to the abstract renderChild, and the matching implementation reads
 * ImplData once in its constructor.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.InheritedValueInfo;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.Renderer;

/**
 * The eight required arguments here match the parameters of ParentRenderer.render, and isNumeric
 * is the only optional one. Each inner method lists its own arguments: clazz is optional on
 * renderHiddenInput, and isHidden is optional on overrideConfigLegend.
 */
@org.jamon.annotations.Template(signature="83150FF57C2BC58D2989E817D809D53C"
, requiredArguments={@org.jamon.annotations.Argument(name="paramSpec", type="ParamSpec<?>")
,@org.jamon.annotations.Argument(name="inheritedValueInfo", type="InheritedValueInfo")
,@org.jamon.annotations.Argument(name="value", type="String")
,@org.jamon.annotations.Argument(name="validationState", type="Validation.ValidationState")
,@org.jamon.annotations.Argument(name="isOverride", type="boolean")
,@org.jamon.annotations.Argument(name="configContext", type="ConfigContext")
,@org.jamon.annotations.Argument(name="isDisplayOnly", type="boolean")
,@org.jamon.annotations.Argument(name="inputName", type="String")}
, optionalArguments={@org.jamon.annotations.Argument(name="isNumeric", type="boolean")}
, methods={@org.jamon.annotations.Method(name="renderInput", requiredArguments={@org.jamon.annotations.Argument(name="inputName", type="String")
,@org.jamon.annotations.Argument(name="inputValue", type="String")
,@org.jamon.annotations.Argument(name="inputType", type="String")
,@org.jamon.annotations.Argument(name="disabled", type="boolean")
,@org.jamon.annotations.Argument(name="clazz", type="String")})
,@org.jamon.annotations.Method(name="renderHiddenInput", requiredArguments={@org.jamon.annotations.Argument(name="inputName", type="String")
,@org.jamon.annotations.Argument(name="inputValue", type="String")
,@org.jamon.annotations.Argument(name="disabled", type="boolean")}, optionalArguments={@org.jamon.annotations.Argument(name="clazz", type="String")})
,@org.jamon.annotations.Method(name="overrideConfigLegend", requiredArguments={@org.jamon.annotations.Argument(name="configContext", type="ConfigContext")
,@org.jamon.annotations.Argument(name="defaultValue", type="String")
,@org.jamon.annotations.Argument(name="message", type="String")
,@org.jamon.annotations.Argument(name="unit", type="ParamUnits")}, optionalArguments={@org.jamon.annotations.Argument(name="isHidden", type="boolean")})
,@org.jamon.annotations.Method(name="renderErase", requiredArguments={@org.jamon.annotations.Argument(name="message", type="String")
,@org.jamon.annotations.Argument(name="isHidden", type="boolean")}, optionalArguments={})
,@org.jamon.annotations.Method(name="defaultConfigLegend", requiredArguments={@org.jamon.annotations.Argument(name="configContext", type="ConfigContext")
,@org.jamon.annotations.Argument(name="defaultValue", type="String")}, optionalArguments={})
,@org.jamon.annotations.Method(name="renderEmptyPlaceHolder", requiredArguments={@org.jamon.annotations.Argument(name="configContext", type="ConfigContext")}, optionalArguments={})
})
public abstract class ConfigInputBase
  extends org.jamon.AbstractTemplateProxy
{
  
  // Holds argument values between the proxy and its implementation. Required arguments are plain
  // setter and getter pairs with no default tracking, so an unset object argument stays null and
  // an unset boolean stays false.
  static public class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    public void setParamSpec(ParamSpec<?> p_paramSpec) {m_paramSpec = p_paramSpec;}
    private ParamSpec<?> m_paramSpec;
    public ParamSpec<?> getParamSpec() { return m_paramSpec; }
    
    public void setInheritedValueInfo(InheritedValueInfo p_inheritedValueInfo) {m_inheritedValueInfo = p_inheritedValueInfo;}
    private InheritedValueInfo m_inheritedValueInfo;
    public InheritedValueInfo getInheritedValueInfo() { return m_inheritedValueInfo; }
    
    public void setValue(String p_value) {m_value = p_value;}
    private String m_value;
    public String getValue() { return m_value; }
    
    public void setValidationState(Validation.ValidationState p_validationState) {m_validationState = p_validationState;}
    private Validation.ValidationState m_validationState;
    public Validation.ValidationState getValidationState() { return m_validationState; }
    
    public void setIsOverride(boolean p_isOverride) {m_isOverride = p_isOverride;}
    private boolean m_isOverride;
    public boolean getIsOverride() { return m_isOverride; }
    
    public void setConfigContext(ConfigContext p_configContext) {m_configContext = p_configContext;}
    private ConfigContext m_configContext;
    public ConfigContext getConfigContext() { return m_configContext; }
    
    public void setIsDisplayOnly(boolean p_isDisplayOnly) {m_isDisplayOnly = p_isDisplayOnly;}
    private boolean m_isDisplayOnly;
    public boolean getIsDisplayOnly() { return m_isDisplayOnly; }
    
    public void setInputName(String p_inputName) {m_inputName = p_inputName;}
    private String m_inputName;
    public String getInputName() { return m_inputName; }
    
    /**
     * Setting isNumeric also marks it as explicitly set, even when the value passed is false.
     */
    public void setIsNumeric(boolean p_isNumeric) {m_isNumeric = p_isNumeric; m_isNumeric__IsNotDefault = true; }
    private boolean m_isNumeric;
    public boolean getIsNumeric() { return m_isNumeric; }
    /**
     * Stays false until setIsNumeric runs, which lets the implementation's
     * __jamon_setOptionalArguments tell an omitted argument from a supplied one and apply the
     * default false only to the omitted case.
     */
    private boolean m_isNumeric__IsNotDefault;
    public boolean getIsNumeric__IsNotDefault() { return m_isNumeric__IsNotDefault; }
  }
  // The interface the implementation class satisfies; renderNoFlush writes output without flushing
  // the writer.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Base for templates that extend this one: render and renderNoFlush accept the required
  // arguments and pass them unchanged to renderChild, which a subclass supplies.
  public abstract class ParentRenderer
  {
    protected ParentRenderer()
    {
    }
    
    /**
     * Forwards to the enclosing proxy's setter so the value lands in the shared ImplData, then
     * returns this renderer so the call can be chained before render.
     */
    final public ParentRenderer setIsNumeric(final boolean p_isNumeric)
    {
      ConfigInputBase.this.setIsNumeric(p_isNumeric);
      return this;
    }
    
    /**
     * Writes through renderNoFlush and then flushes, so the output has reached the underlying
     * writer when this returns.
     */
    public void render(final Writer jamonWriter, final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName)
      throws IOException
    {
      renderNoFlush(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
      jamonWriter.flush();
    }
    
    public void renderNoFlush(final Writer jamonWriter, final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName)
      throws IOException
    {
      renderChild(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
    }
    
    abstract protected void renderChild(Writer jamonWriter, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState validationState, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly, String inputName)
      throws IOException;
    
    /**
     * Captures the arguments now and defers writing. The returned Renderer calls render, including
     * its flush, only when renderTo is invoked, and each such call renders again with the same
     * captured values.
     */
    public Renderer makeRenderer(final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName)
    {
      return new AbstractRenderer()
      {
        @Override
        public void renderTo(final Writer jamonWriter)
          throws IOException
        {
          ParentRenderer.this.render(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
        }
      };
    }
  }
  // Stores isNumeric in ImplData and returns this proxy for chaining; the implementation sees the
  // value when its constructor copies it from ImplData.
  final public ConfigInputBase setIsNumeric(final boolean p_isNumeric)
  {
    getImplData().setIsNumeric(p_isNumeric);
    return this;
  }
  
  protected boolean isNumeric;
  
  // Narrows the inherited ImplData to this template's type; the cast assumes the proxy holds a
  // ConfigInputBase.ImplData.
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  public ConfigInputBase(org.jamon.TemplateManager manager) {
    super(manager);
  }
  
  protected ConfigInputBase(String path) {
    super(path);
  }
}
