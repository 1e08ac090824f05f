/*
 * Template proxy for the boolean configuration input, a child of the ConfigInputBase template. A
 * caller passes the eight required arguments to render or renderNoFlush, or to makeRenderer for
 * later rendering. renderNoFlush stores them in the proxy's ImplData, has the TemplateManager
 * build a ConfigInputBooleanImpl that copies them out, writes through that implementation, then
 * calls reset. The holder belongs to the proxy, so two overlapping calls on one proxy would
 * overwrite each other's arguments.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.InheritedValueInfo;

/**
 * The annotation lists the required arguments in the order render takes them, the optional
 * isNumeric, and the fragment methods declared by the parent template; inheritanceDepth=1 records
 * one level of template inheritance.
 */
@org.jamon.annotations.Template(
  signature="96CCEBA1CAF7A5A5641C1F7165D11049",
  requiredArguments={
    @org.jamon.annotations.Argument(name="paramSpec", type="ParamSpec<?>"),
    @org.jamon.annotations.Argument(name="inheritedValueInfo", type="InheritedValueInfo"),
    @org.jamon.annotations.Argument(name="value", type="String"),
    @org.jamon.annotations.Argument(name="validationState", type="Validation.ValidationState"),
    @org.jamon.annotations.Argument(name="isOverride", type="boolean"),
    @org.jamon.annotations.Argument(name="configContext", type="ConfigContext"),
    @org.jamon.annotations.Argument(name="isDisplayOnly", type="boolean"),
    @org.jamon.annotations.Argument(name="inputName", type="String")},
  optionalArguments={
    @org.jamon.annotations.Argument(name="isNumeric", type="boolean")},
  methods={
    @org.jamon.annotations.Method(
      name="renderInput",
      requiredArguments={
        @org.jamon.annotations.Argument(name="inputName", type="String"),
        @org.jamon.annotations.Argument(name="inputValue", type="String"),
        @org.jamon.annotations.Argument(name="inputType", type="String"),
        @org.jamon.annotations.Argument(name="disabled", type="boolean"),
        @org.jamon.annotations.Argument(name="clazz", type="String")},
      optionalArguments={}),
    @org.jamon.annotations.Method(
      name="renderHiddenInput",
      requiredArguments={
        @org.jamon.annotations.Argument(name="inputName", type="String"),
        @org.jamon.annotations.Argument(name="inputValue", type="String"),
        @org.jamon.annotations.Argument(name="disabled", type="boolean")},
      optionalArguments={
        @org.jamon.annotations.Argument(name="clazz", type="String")}),
    @org.jamon.annotations.Method(
      name="overrideConfigLegend",
      requiredArguments={
        @org.jamon.annotations.Argument(name="configContext", type="ConfigContext"),
        @org.jamon.annotations.Argument(name="defaultValue", type="String"),
        @org.jamon.annotations.Argument(name="message", type="String"),
        @org.jamon.annotations.Argument(name="unit", type="ParamUnits")},
      optionalArguments={
        @org.jamon.annotations.Argument(name="isHidden", type="boolean")}),
    @org.jamon.annotations.Method(
      name="renderErase",
      requiredArguments={
        @org.jamon.annotations.Argument(name="message", type="String"),
        @org.jamon.annotations.Argument(name="isHidden", type="boolean")},
      optionalArguments={}),
    @org.jamon.annotations.Method(
      name="defaultConfigLegend",
      requiredArguments={
        @org.jamon.annotations.Argument(name="configContext", type="ConfigContext"),
        @org.jamon.annotations.Argument(name="defaultValue", type="String")},
      optionalArguments={}),
    @org.jamon.annotations.Method(
      name="renderEmptyPlaceHolder",
      requiredArguments={
        @org.jamon.annotations.Argument(name="configContext", type="ConfigContext")},
      optionalArguments={})},
  inheritanceDepth=1
)
public class ConfigInputBoolean
  extends ConfigInputBase
{
  // Builds the implementation through the given TemplateManager instead of a default one.
  public ConfigInputBoolean(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ConfigInputBoolean(String p_path)
  {
    super(p_path);
  }
  
  // Identifies this template by its own path and leaves the choice of manager to the
  // ConfigInputBase constructor.
  public ConfigInputBoolean()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigInputBoolean");
  }
  
  // Adds no fields, because this template declares no arguments of its own and the parent's holder
  // stores them all.
  public static class ImplData
    extends ConfigInputBase.ImplData
  {}
  
  // Contract for the implementation: its renderNoFlush takes only a Writer because it read every
  // argument from ImplData when it was constructed.
  public interface Intf
    extends ConfigInputBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  
  // Called by the base proxy to create its argument holder; returning this subclass is what keeps
  // the cast in getImplData valid.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Path used when the manager picks the implementation class, which must have a public
  // constructor taking (TemplateManager, ImplData). Runtime exceptions pass through unchanged,
  // while checked reflection failures, such as a missing constructor or one that throws, are
  // wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(org.jamon.TemplateManager.class, ImplData.class)
        .newInstance(getTemplateManager(), getImplData());
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  // Builds ConfigInputBooleanImpl directly from the current manager and holder.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ConfigInputBooleanImpl(getTemplateManager(), getImplData());
  }
  
  // Final locals keep the arguments for later; each renderTo call goes through render and so
  // flushes the writer.
  public org.jamon.Renderer makeRenderer(final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName )
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
      }
    };
  }
  public void render(java.io.Writer jamonWriter, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState validationState, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly, String inputName)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
    jamonWriter.flush();
  }
  
  // The setters must run before constructImpl, because the implementation's constructor reads the
  // arguments once into final fields. isNumeric is not a parameter here, so the holder supplies it
  // as it stands.
  public void renderNoFlush(java.io.Writer jamonWriter, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState validationState, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly, String inputName)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setParamSpec(paramSpec);
    implData.setInheritedValueInfo(inheritedValueInfo);
    implData.setValue(value);
    implData.setValidationState(validationState);
    implData.setIsOverride(isOverride);
    implData.setConfigContext(configContext);
    implData.setIsDisplayOnly(isDisplayOnly);
    implData.setInputName(inputName);
    // The manager decides how the implementation is created, usually by calling back into one of
    // the constructImpl methods; the cast holds because ConfigInputBooleanImpl implements Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments so the next call on this proxy starts from an empty holder.
    reset();
  }
  // Adapts this template to the parent's ParentRenderer type: when that renderer draws its child,
  // the boolean input is written without a flush.
  public ConfigInputBase.ParentRenderer makeParentRenderer()
  {
    return new ConfigInputBase.ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState validationState, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly, String inputName )
        throws java.io.IOException
      {
        ConfigInputBoolean.this.renderNoFlush(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
      }
    };
  }
}
