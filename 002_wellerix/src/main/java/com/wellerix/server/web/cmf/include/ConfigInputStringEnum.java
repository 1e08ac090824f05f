/*
 * Renders a string configuration input that takes an extra required argument, a value2Display map.
 * Each renderNoFlush call stores every argument in ConfigInputStringEnum.ImplData, has the
 * TemplateManager build a ConfigInputStringEnumImpl from it, renders, and resets. The map travels
 * only through ImplData, because ConfigInputBase's child signature has no slot for it. For that
 * reason makeParentRenderer takes the map up front. render flushes after the write, and
 * makeRenderer defers the whole call.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.InheritedValueInfo;

import java.util.Map;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;

/**
 * Same arguments and inner methods as the plain string input, plus the required value2Display map
 * as the last argument.
 */
@org.jamon.annotations.Template(
  optionalArguments={ @Argument(name="isNumeric", type="boolean") },
  requiredArguments={ @Argument(name="paramSpec", type="ParamSpec<?>"), @Argument(name="inheritedValueInfo", type="InheritedValueInfo"), @Argument(name="value", type="String"), @Argument(name="validationState", type="Validation.ValidationState"), @Argument(name="isOverride", type="boolean"), @Argument(name="configContext", type="ConfigContext"), @Argument(name="isDisplayOnly", type="boolean"), @Argument(name="inputName", type="String"), @Argument(name="value2Display", type="Map<String,String>") },
  signature="21C6E549152EB0A9BA53E01D8E975AC4",
  inheritanceDepth=1,
  methods={@Method(name="renderInput", requiredArguments={@Argument(name="inputName", type="String"), @Argument(name="inputValue", type="String"), @Argument(name="inputType", type="String"), @Argument(name="disabled", type="boolean"), @Argument(name="clazz", type="String")}, optionalArguments={}), @Method(name="renderHiddenInput", requiredArguments={@Argument(name="inputName", type="String"), @Argument(name="inputValue", type="String"), @Argument(name="disabled", type="boolean")}, optionalArguments={@Argument(name="clazz", type="String")}), @Method(name="overrideConfigLegend", requiredArguments={@Argument(name="configContext", type="ConfigContext"), @Argument(name="defaultValue", type="String"), @Argument(name="message", type="String"), @Argument(name="unit", type="ParamUnits")}, optionalArguments={@Argument(name="isHidden", type="boolean")}), @Method(name="renderErase", requiredArguments={@Argument(name="message", type="String"), @Argument(name="isHidden", type="boolean")}, optionalArguments={}), @Method(name="defaultConfigLegend", requiredArguments={@Argument(name="configContext", type="ConfigContext"), @Argument(name="defaultValue", type="String")}, optionalArguments={}), @Method(name="renderEmptyPlaceHolder", requiredArguments={@Argument(name="configContext", type="ConfigContext")}, optionalArguments={})}
)
public class ConfigInputStringEnum
  extends ConfigInputBase
{


  public ConfigInputStringEnum(org.jamon.TemplateManager p_own_manager)
  {
    super(p_own_manager);
  }

  // Lets a subclass name its own template path instead of this one.
  protected ConfigInputStringEnum(String p_own_path)
  {
    super(p_own_path);
  }

  public ConfigInputStringEnum()
  {
    // Without a manager, the template is found by this fixed path.
    super("/com/wellerix/server/web/cmf/include/ConfigInputStringEnum");
  }

  // Extends the shared ImplData with the value2Display map, which the parent's argument list
  // lacks.
  public static class ImplData
    extends ConfigInputBase.ImplData
  {
    private Map<String,String> m_value2Display;
    /**
     * The map reference is stored as given, without copying or a null check.
     */
    public void setValue2Display(Map<String,String> value2Display)
    {
      m_value2Display = value2Display;
    }
    public Map<String,String> getValue2Display()
    {
      return m_value2Display;
    }
  }

  public static interface Intf
    extends ConfigInputBase.Intf
  {
    public void renderNoFlush(java.io.Writer p_jamonWriter)
      throws java.io.IOException;

  }

  // Supplies the enum ImplData, which the cast in getImplData and the value2Display setter rely
  // on.
  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ConfigInputStringEnum.ImplData();
  }

  @Override public ConfigInputStringEnum.ImplData getImplData()
  {
    return (ConfigInputStringEnum.ImplData) super.getImplData();
  }

  // Builds a chosen implementation class by reflection, so it needs a public constructor taking
  // (TemplateManager, ConfigInputStringEnum.ImplData). Runtime exceptions are rethrown unchanged,
  // while checked ones such as InstantiationException are wrapped in a RuntimeException.
  @Override public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl) p_class
          .getConstructor(new Class[] { org.jamon.TemplateManager.class, ConfigInputStringEnum.ImplData.class })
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
    // Builds ConfigInputStringEnumImpl directly, without reflection.
    return new ConfigInputStringEnumImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName, final Map<String,String> value2Display)
  {
    // value2Display is captured along with the other arguments, and nothing is written until
    // renderTo runs.
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ConfigInputStringEnum.this.render(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName, value2Display);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName, final Map<String,String> value2Display)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName, value2Display);
    // The flush comes only after the whole input is written; output embedded in a larger page
    // should go through renderNoFlush instead.
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName, final Map<String,String> value2Display)
    throws java.io.IOException
  {
    // All arguments, including value2Display, must be set before constructImpl builds the
    // implementation from this ImplData. The optional isNumeric is not set here, so any value for
    // it must already be present.
    ConfigInputStringEnum.ImplData implData = getImplData();
    implData.setParamSpec(paramSpec);
    implData.setInheritedValueInfo(inheritedValueInfo);
    implData.setValue(value);
    implData.setValidationState(validationState);
    implData.setIsOverride(isOverride);
    implData.setConfigContext(configContext);
    implData.setIsDisplayOnly(isDisplayOnly);
    implData.setInputName(inputName);
    implData.setValue2Display(value2Display);
    // A new implementation is built for every render.
    ConfigInputStringEnum.Intf instance = (ConfigInputStringEnum.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // The implementation has already been built from these arguments, so resetting after rendering
    // does not change this output.
    reset();

  }

  // The map is fixed when the parent renderer is made and reused for every renderChild call,
  // because ConfigInputBase passes only the shared arguments.
  public ConfigInputBase.ParentRenderer makeParentRenderer(final Map<String,String> value2Display)
  {
    return new ConfigInputBase.ParentRenderer()
    {
      @Override protected void renderChild(java.io.Writer jamonWriter, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState validationState, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly, String inputName)
        throws java.io.IOException
      {
        ConfigInputStringEnum.this.renderNoFlush(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName, value2Display);
      }
    };
  }

}
