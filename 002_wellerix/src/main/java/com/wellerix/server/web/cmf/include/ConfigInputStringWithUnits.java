/*
 * Proxy half of a Jamon template for a numeric configuration value with a unit picker, rendered by
 * ConfigInputStringWithUnitsImpl. render, makeRenderer and makeParentRenderer all lead to
 * renderNoFlush. renderNoFlush stores the eight arguments in the proxy's one ImplData, has the
 * template manager build an Impl over it, renders through the Intf cast, and resets. Both
 * constructImpl overloads hand that same ImplData to the Impl, so a proxy carries the arguments of
 * one render at a time.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.InheritedValueInfo;

/**
 * Jamon template proxy for a numeric configuration value whose unit has several scales, edited
 * as a number and a unit picker. It adds no arguments beyond ConfigInputBase.
 */
@org.jamon.annotations.Template(
  signature="9F82E4FCAA53BC1C116D1975EFDF7610",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "paramSpec", type = "ParamSpec<?>"),
    @org.jamon.annotations.Argument(name = "inheritedValueInfo", type = "InheritedValueInfo"),
    @org.jamon.annotations.Argument(name = "value", type = "String"),
    @org.jamon.annotations.Argument(name = "validationState", type = "Validation.ValidationState"),
    @org.jamon.annotations.Argument(name = "isOverride", type = "boolean"),
    @org.jamon.annotations.Argument(name = "configContext", type = "ConfigContext"),
    @org.jamon.annotations.Argument(name = "isDisplayOnly", type = "boolean"),
    @org.jamon.annotations.Argument(name = "inputName", type = "String")},
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "isNumeric", type = "boolean")},
  methods = {
    @org.jamon.annotations.Method(
      name = "renderInput",
      requiredArguments = {
        @org.jamon.annotations.Argument(name = "inputName", type = "String"),
        @org.jamon.annotations.Argument(name = "inputValue", type = "String"),
        @org.jamon.annotations.Argument(name = "inputType", type = "String"),
        @org.jamon.annotations.Argument(name = "disabled", type = "boolean"),
        @org.jamon.annotations.Argument(name = "clazz", type = "String")}),
    @org.jamon.annotations.Method(
      name = "renderHiddenInput",
      requiredArguments = {
        @org.jamon.annotations.Argument(name = "inputName", type = "String"),
        @org.jamon.annotations.Argument(name = "inputValue", type = "String"),
        @org.jamon.annotations.Argument(name = "disabled", type = "boolean")},
      optionalArguments = {
        @org.jamon.annotations.Argument(name = "clazz", type = "String")}),
    @org.jamon.annotations.Method(
      name = "overrideConfigLegend",
      requiredArguments = {
        @org.jamon.annotations.Argument(name = "configContext", type = "ConfigContext"),
        @org.jamon.annotations.Argument(name = "defaultValue", type = "String"),
        @org.jamon.annotations.Argument(name = "message", type = "String"),
        @org.jamon.annotations.Argument(name = "unit", type = "ParamUnits")},
      optionalArguments = {
        @org.jamon.annotations.Argument(name = "isHidden", type = "boolean")}),
    @org.jamon.annotations.Method(
      name = "renderErase",
      requiredArguments = {
        @org.jamon.annotations.Argument(name = "message", type = "String"),
        @org.jamon.annotations.Argument(name = "isHidden", type = "boolean")}),
    @org.jamon.annotations.Method(
      name = "defaultConfigLegend",
      requiredArguments = {
        @org.jamon.annotations.Argument(name = "configContext", type = "ConfigContext"),
        @org.jamon.annotations.Argument(name = "defaultValue", type = "String")}),
    @org.jamon.annotations.Method(
      name = "renderEmptyPlaceHolder",
      requiredArguments = {
        @org.jamon.annotations.Argument(name = "configContext", type = "ConfigContext")})},
  inheritanceDepth = 1)
public class ConfigInputStringWithUnits
  extends ConfigInputBase
{
  // For callers that already have a template manager; the Impl is later requested from it.
  public ConfigInputStringWithUnits(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // For subclasses that name their own template path in place of a manager.
  protected ConfigInputStringWithUnits(String p_path)
  {
    super(p_path);
  }

  public ConfigInputStringWithUnits()
  {
    // The path is this template's own, in the same form the protected constructor takes.
    super("/com/wellerix/server/web/cmf/include/ConfigInputStringWithUnits");
  }

  // This empty subclass exists so the Impl constructor can require this template's own ImplData
  // type.
  public static class ImplData
    extends ConfigInputBase.ImplData
  {
  }
  // renderNoFlush casts the manager's result to this interface, so an Impl that does not implement
  // it fails with ClassCastException.
  public interface Intf
    extends ConfigInputBase.Intf
  {

    /**
     * Only the writer is passed, because the arguments are already in ImplData.
     */
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    // Creating the subclass here is what the cast in getImplData depends on.
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    // The cast relies on makeImplData having created the ImplData.
    return (ImplData) super.getImplData();
  }


  // The Impl class must expose a public (TemplateManager, ImplData) constructor. Reflection
  // failures are rethrown unchecked.
  @Override
  @SuppressWarnings("unchecked")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // The constructor is looked up by exact parameter types, (TemplateManager, this ImplData).
      // One declared with ConfigInputBase.ImplData would not match, and the NoSuchMethodException
      // would be rethrown wrapped in a RuntimeException.
      return (org.jamon.AbstractTemplateImpl)
        p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  // A direct new call, so the Impl's constructor signature is checked at compile time rather than
  // by reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Same ImplData instance as renderNoFlush fills, so arguments must be set before this call.
    return new ConfigInputStringWithUnitsImpl(getTemplateManager(), getImplData());
  }

  // Nothing is stored yet; the arguments wait in the renderer's final parameters until renderTo.
  public org.jamon.Renderer makeRenderer(
    final ParamSpec<?> paramSpec,
    final InheritedValueInfo inheritedValueInfo,
    final String value,
    final Validation.ValidationState validationState,
    final boolean isOverride,
    final ConfigContext configContext,
    final boolean isDisplayOnly,
    final String inputName)
  {
    // Rendering happens later through this proxy's ImplData. Interleaving this renderer with
    // another render on the same proxy would mix their arguments.
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
      throws java.io.IOException
      {
        // Calls render, not renderNoFlush, so the writer is flushed after every renderTo.
        ConfigInputStringWithUnits.this.render(jamonWriter,
          paramSpec,
          inheritedValueInfo,
          value,
          validationState,
          isOverride,
          configContext,
          isDisplayOnly,
          inputName);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName)
    throws java.io.IOException
  {
    // If rendering throws, the flush below is not reached.
    renderNoFlush(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
    // Only the top-level render flushes. Nested rendering goes through renderNoFlush.
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName)
    throws java.io.IOException
  {
    // Only the required arguments are set; the optional isNumeric named in the template annotation
    // is left as the ImplData holds it.
    ImplData implData = getImplData();
    // Each setter replaces the value left by any earlier render, so the order of these calls
    // carries no meaning.
    implData.setParamSpec(paramSpec);
    implData.setInheritedValueInfo(inheritedValueInfo);
    implData.setValue(value);
    implData.setValidationState(validationState);
    implData.setIsOverride(isOverride);
    implData.setConfigContext(configContext);
    implData.setIsDisplayOnly(isDisplayOnly);
    implData.setInputName(inputName);
    // All eight required arguments are set above before the Impl is constructed, because the Impl
    // reads them when it is built.
    org.jamon.AbstractTemplateProxy.Intf instance = getTemplateManager().constructImpl(this);
    ((Intf) instance).renderNoFlush(jamonWriter);
    // Clears the arguments so the next render starts clean. This is skipped if rendering throws.
    reset();
  }

  // Adapter used by ConfigInputBase to render this template as its child without flushing.
  public ConfigInputBase.ParentRenderer makeParentRenderer() {
    // Wraps this template as the child of the base template: renderChild receives the eight
    // arguments and passes them to this proxy's renderNoFlush, so nothing is flushed.
    return new ConfigInputBase.ParentRenderer() {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter, final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName)
        throws java.io.IOException
      {
        // ConfigInputStringWithUnits.this names the enclosing proxy, whose ImplData and template
        // manager serve the render.
        ConfigInputStringWithUnits.this.renderNoFlush(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
      }
    };
  }



}
