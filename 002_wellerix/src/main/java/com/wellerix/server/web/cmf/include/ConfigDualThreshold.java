/*
 * Renders the configuration input for a threshold parameter with warning and critical levels. It
 * collects eight arguments into an argument holder and hands the writing to
 * ConfigDualThresholdImpl. Callers use render, renderNoFlush, makeRenderer or makeParentRenderer,
 * and every path ends in renderNoFlush. That method fills the shared ImplData, asks the template
 * manager for an implementation, writes the output and then resets. Because the holder is instance
 * state filled just before each render, calls on one proxy must not overlap.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.InheritedValueInfo;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

/**
 * The annotation lists the required and optional arguments and inner units that Jamon reads for
 * this template. The class extends ConfigInputBase, so the arguments named here are stored through
 * the base holder's setters.
 */
@org.jamon.annotations.Template(
  signature="96CCEBA1CAF7A5A5641C1F7165D11049",
  requiredArguments={ @org.jamon.annotations.Argument(name = "paramSpec", type = "ParamSpec<?>"), @org.jamon.annotations.Argument(name = "inheritedValueInfo", type = "InheritedValueInfo"), @org.jamon.annotations.Argument(name = "value", type = "String"), @org.jamon.annotations.Argument(name = "validationState", type = "Validation.ValidationState"), @org.jamon.annotations.Argument(name = "isOverride", type = "boolean"), @org.jamon.annotations.Argument(name = "configContext", type = "ConfigContext"), @org.jamon.annotations.Argument(name = "isDisplayOnly", type = "boolean"), @org.jamon.annotations.Argument(name = "inputName", type = "String")},
  optionalArguments={ @org.jamon.annotations.Argument(name = "isNumeric", type = "boolean")},
  methods={ @org.jamon.annotations.Method(name = "renderThresholdInput", requiredArguments = { @org.jamon.annotations.Argument(name = "value", type = "double"), @org.jamon.annotations.Argument(name = "type", type = "String"), @org.jamon.annotations.Argument(name = "containerSelector", type = "String")}, optionalArguments = { }), @org.jamon.annotations.Method(name = "renderInput", requiredArguments = { @org.jamon.annotations.Argument(name = "inputName", type = "String"), @org.jamon.annotations.Argument(name = "inputValue", type = "String"), @org.jamon.annotations.Argument(name = "inputType", type = "String"), @org.jamon.annotations.Argument(name = "disabled", type = "boolean"), @org.jamon.annotations.Argument(name = "clazz", type = "String")}, optionalArguments = { }), @org.jamon.annotations.Method(name = "renderHiddenInput", requiredArguments = { @org.jamon.annotations.Argument(name = "inputName", type = "String"), @org.jamon.annotations.Argument(name = "inputValue", type = "String"), @org.jamon.annotations.Argument(name = "disabled", type = "boolean")}, optionalArguments = { @org.jamon.annotations.Argument(name = "clazz", type = "String")}), @org.jamon.annotations.Method(name = "overrideConfigLegend", requiredArguments = { @org.jamon.annotations.Argument(name = "configContext", type = "ConfigContext"), @org.jamon.annotations.Argument(name = "defaultValue", type = "String"), @org.jamon.annotations.Argument(name = "message", type = "String"), @org.jamon.annotations.Argument(name = "unit", type = "ParamUnits")}, optionalArguments = { @org.jamon.annotations.Argument(name = "isHidden", type = "boolean")}), @org.jamon.annotations.Method(name = "renderErase", requiredArguments = { @org.jamon.annotations.Argument(name = "message", type = "String"), @org.jamon.annotations.Argument(name = "isHidden", type = "boolean")}, optionalArguments = { }), @org.jamon.annotations.Method(name = "defaultConfigLegend", requiredArguments = { @org.jamon.annotations.Argument(name = "configContext", type = "ConfigContext"), @org.jamon.annotations.Argument(name = "defaultValue", type = "String")}, optionalArguments = { }), @org.jamon.annotations.Method(name = "renderEmptyPlaceHolder", requiredArguments = { @org.jamon.annotations.Argument(name = "configContext", type = "ConfigContext")}, optionalArguments = { })},
  inheritanceDepth=1
)
public class ConfigDualThreshold
  extends ConfigInputBase
{
  // Binds the proxy to the given TemplateManager, which renderNoFlush later asks to build the
  // implementation.
  public ConfigDualThreshold(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass identify itself by its own template path.
  protected ConfigDualThreshold(String p_path)
  {
    super(p_path);
  }
  
  // Identifies this template by its fixed path instead of taking a manager.
  public ConfigDualThreshold()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigDualThreshold");
  }
  
  // Adds no fields. Every argument of this template is stored by the inherited
  // ConfigInputBase.ImplData setters called in renderNoFlush.
  public static class ImplData
    extends ConfigInputBase.ImplData
  {}
  
  // The contract the implementation meets; renderNoFlush casts the constructed object to it before
  // writing.
  public static abstract interface Intf
    extends ConfigInputBase.Intf
  {
    public abstract void renderNoFlush(Writer p_writer)
      throws IOException;
  }
  
  // Gives the proxy a holder of this nested type, so the downcast in getImplData succeeds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Builds an implementation class chosen at run time through its (TemplateManager, ImplData)
  // constructor, where ImplData is this class's nested type. A class without that exact
  // constructor fails with a RuntimeException wrapping NoSuchMethodException. Unchecked exceptions
  // pass through unchanged, and checked ones from reflection or from the constructor are wrapped.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      Constructor<? extends org.jamon.AbstractTemplateImpl> c = p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class });
      return (org.jamon.AbstractTemplateImpl)c.newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  // The default implementation. It reads the arguments from the current holder while it is being
  // constructed, so the holder must already be filled.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ConfigDualThresholdImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments now but renders only when renderTo is called, and that path flushes the
  // writer.
  public org.jamon.Renderer makeRenderer(final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer p_writer)
        throws IOException
      {
        ConfigDualThreshold.this.render(p_writer, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
      }
    };
  }
  
  // Flushes after rendering. Use renderNoFlush instead when this output is one piece of a larger
  // page that is flushed elsewhere.
  public void render(Writer jamonWriter, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState validationState, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly, String inputName)
    throws IOException
  {
    renderNoFlush(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState validationState, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly, String inputName)
    throws IOException
  {
    // All arguments must be in the holder before the implementation is built, because
    // ConfigDualThresholdImpl's constructor copies several of them into final fields.
    ImplData implData = getImplData();
    implData.setParamSpec(paramSpec);
    implData.setInheritedValueInfo(inheritedValueInfo);
    implData.setValue(value);
    implData.setValidationState(validationState);
    implData.setIsOverride(isOverride);
    implData.setConfigContext(configContext);
    implData.setIsDisplayOnly(isDisplayOnly);
    implData.setInputName(inputName);
    // The manager calls back into this proxy's constructImpl to build the implementation from the
    // holder just filled.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Replaces the holder so that arguments from this call do not carry over into the next one; it
    // is reached only when writing did not throw.
    reset();
  }
  
  // Lets the ConfigInputBase parent template drive this one as its child. The parent calls
  // renderChild with the child's arguments, which go to renderNoFlush, so flushing stays under the
  // parent's control.
  public ConfigInputBase.ParentRenderer makeParentRenderer()
  {
    return new ConfigInputBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter, ParamSpec<?> paramSpec, InheritedValueInfo inheritedValueInfo, String value, Validation.ValidationState validationState, boolean isOverride, ConfigContext configContext, boolean isDisplayOnly, String inputName)
        throws IOException
      {
        ConfigDualThreshold.this.renderNoFlush(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
      }
    };
  }
}
