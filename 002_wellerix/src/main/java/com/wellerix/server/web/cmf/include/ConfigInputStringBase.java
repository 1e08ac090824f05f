/*
 * Renders a string configuration input by collecting its arguments into an ImplData object and
 * having the Jamon TemplateManager build an implementation that writes the HTML. Each
 * renderNoFlush call fills that ImplData, builds a fresh implementation that copies the values,
 * renders, and then resets the proxy. All the setters must therefore run before the implementation
 * is built. render adds a flush, makeRenderer defers the same call, and makeParentRenderer lets
 * ConfigInputBase render this template as its child without flushing.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.InheritedValueInfo;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;

/**
 * Declares the template's required arguments, in the order the render methods accept them, and the
 * inner methods it takes from its parent; isNumeric is the one optional argument.
 */
@org.jamon.annotations.Template(
  optionalArguments={ @Argument(name="isNumeric", type="boolean") },
  requiredArguments={ @Argument(name="paramSpec", type="ParamSpec<?>"), @Argument(name="inheritedValueInfo", type="InheritedValueInfo"), @Argument(name="value", type="String"), @Argument(name="validationState", type="Validation.ValidationState"), @Argument(name="isOverride", type="boolean"), @Argument(name="configContext", type="ConfigContext"), @Argument(name="isDisplayOnly", type="boolean"), @Argument(name="inputName", type="String") },
  signature="96CCEBA1CAF7A5A5641C1F7165D11049",
  inheritanceDepth=1,
  methods={@Method(name="renderInput", requiredArguments={@Argument(name="inputName", type="String"), @Argument(name="inputValue", type="String"), @Argument(name="inputType", type="String"), @Argument(name="disabled", type="boolean"), @Argument(name="clazz", type="String")}, optionalArguments={}), @Method(name="renderHiddenInput", requiredArguments={@Argument(name="inputName", type="String"), @Argument(name="inputValue", type="String"), @Argument(name="disabled", type="boolean")}, optionalArguments={@Argument(name="clazz", type="String")}), @Method(name="overrideConfigLegend", requiredArguments={@Argument(name="configContext", type="ConfigContext"), @Argument(name="defaultValue", type="String"), @Argument(name="message", type="String"), @Argument(name="unit", type="ParamUnits")}, optionalArguments={@Argument(name="isHidden", type="boolean")}), @Method(name="renderErase", requiredArguments={@Argument(name="message", type="String"), @Argument(name="isHidden", type="boolean")}, optionalArguments={}), @Method(name="defaultConfigLegend", requiredArguments={@Argument(name="configContext", type="ConfigContext"), @Argument(name="defaultValue", type="String")}, optionalArguments={}), @Method(name="renderEmptyPlaceHolder", requiredArguments={@Argument(name="configContext", type="ConfigContext")}, optionalArguments={})}
)
public class ConfigInputStringBase
  extends ConfigInputBase
{


  public ConfigInputStringBase(org.jamon.TemplateManager p_own_manager)
  {
    super(p_own_manager);
  }

  // Lets a subclass name its own template path instead of this one.
  protected ConfigInputStringBase(String p_own_path)
  {
    super(p_own_path);
  }

  // Without a manager, the template is found by this fixed path.
  public ConfigInputStringBase()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigInputStringBase");
  }

  // Adds no fields: every argument, including isNumeric, is read through getters inherited from
  // the ConfigInputBase ImplData.
  public static class ImplData
    extends ConfigInputBase.ImplData
  {
  }

  public static interface Intf
    extends ConfigInputBase.Intf
  {
    public void renderNoFlush(java.io.Writer p_jamonWriter)
      throws java.io.IOException;

  }

  // Supplies this subclass's ImplData, which the cast in getImplData relies on.
  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ConfigInputStringBase.ImplData();
  }

  @Override public ConfigInputStringBase.ImplData getImplData()
  {
    return (ConfigInputStringBase.ImplData) super.getImplData();
  }

  // Builds a chosen implementation class by reflection, so that class needs a public constructor
  // taking (TemplateManager, ImplData). Runtime exceptions pass through unchanged, while checked
  // ones such as NoSuchMethodException are wrapped in a RuntimeException.
  @Override public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl) p_class
          .getConstructor(new Class[] { org.jamon.TemplateManager.class, ConfigInputStringBase.ImplData.class })
          .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (final RuntimeException e)
    {
      throw e;
    }
    catch (final Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Builds ConfigInputStringBaseImpl directly, without reflection.
    return new ConfigInputStringBaseImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName)
  {
    // The arguments are captured now, but nothing is written until renderTo is called, so the
    // Renderer can be handed on and rendered later.
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ConfigInputStringBase.this.render(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
    // The flush comes only after the whole input is written; output embedded in a larger page
    // should go through renderNoFlush instead.
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName)
    throws java.io.IOException
  {
    // Every setter must run before constructImpl, because the implementation copies these values
    // in its constructor. The optional isNumeric is not set here, so any value for it must already
    // be in this ImplData.
    ConfigInputStringBase.ImplData implData = getImplData();
    implData.setParamSpec(paramSpec);
    implData.setInheritedValueInfo(inheritedValueInfo);
    implData.setValue(value);
    implData.setValidationState(validationState);
    implData.setIsOverride(isOverride);
    implData.setConfigContext(configContext);
    implData.setIsDisplayOnly(isDisplayOnly);
    implData.setInputName(inputName);
    // A new implementation is built for every render.
    ConfigInputStringBase.Intf instance = (ConfigInputStringBase.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // The implementation has already copied its arguments, so resetting after rendering does not
    // change this output.
    reset();

  }

  // Used when ConfigInputBase renders this template as its child: the parent passes the shared
  // arguments to renderChild, which writes this template's part without flushing.
  public ConfigInputBase.ParentRenderer makeParentRenderer()
  {
    return new ConfigInputBase.ParentRenderer()
    {
      @Override protected void renderChild(java.io.Writer jamonWriter, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState validationState, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly, String inputName)
        throws java.io.IOException
      {
        ConfigInputStringBase.this.renderNoFlush(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
      }
    };
  }

}
