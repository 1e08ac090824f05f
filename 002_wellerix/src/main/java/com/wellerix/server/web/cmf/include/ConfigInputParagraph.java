/*
 * Jamon template proxy that renders one configuration value as a multi-line text field, on top of
 * the shared ConfigInputBase arguments. Callers first set the two optional CSS class names through
 * the chained setters, then call render, renderNoFlush or makeRenderer with the eight required
 * arguments. renderNoFlush copies those arguments into the shared ImplData, has the
 * TemplateManager build the implementation, writes the output and then calls reset. Optional
 * values must therefore be set before every render. ConfigInputParagraphImpl reads the same
 * ImplData, fills in defaults for any optional value left unset and writes the HTML.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.InheritedValueInfo;

/**
 * Lists the template's required and optional arguments and its inner methods for Jamon; the
 * required list matches, in order, the parameters of render, renderNoFlush and makeRenderer below.
 */
@org.jamon.annotations.Template(
  signature="DDC683D691BAD7D9F550D081A0842826",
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
    @org.jamon.annotations.Argument(name = "isNumeric", type = "boolean"),
    @org.jamon.annotations.Argument(name = "writableTextAreaClassName", type = "String"),
    @org.jamon.annotations.Argument(name = "readOnlySpanClassName", type = "String")},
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
public class ConfigInputParagraph
  extends ConfigInputBase
{
  protected String writableTextAreaClassName;
  protected String readOnlySpanClassName;

  // Uses the given manager to build and render the implementation.
  public ConfigInputParagraph(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass template pass its own template path.
  protected ConfigInputParagraph(String p_path)
  {
    super(p_path);
  }

  // The no-argument form binds the proxy to this template's own path.
  public ConfigInputParagraph()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigInputParagraph");
  }

  // Adds the two optional class names to the base argument set; each value is paired with a flag
  // that records whether a caller set it.
  public static class ImplData
    extends ConfigInputBase.ImplData
  {
    /**
     * Setting the value also raises the flag, so even an explicit null counts as chosen and is not
     * replaced by the default "configParagraphTextarea".
     */
    public void setWritableTextAreaClassName(String p_writableTextAreaClassName)
    {
      m_writableTextAreaClassName = p_writableTextAreaClassName;
      m_writableTextAreaClassName__IsNotDefault = true;
    }
    private String m_writableTextAreaClassName;
    public String getWritableTextAreaClassName()
    {
      return m_writableTextAreaClassName;
    }
    /**
     * Stays false until the setter runs; ConfigInputParagraphImpl reads it to decide whether to
     * apply the default class name.
     */
    private boolean m_writableTextAreaClassName__IsNotDefault;
    public boolean getWritableTextAreaClassName__IsNotDefault()
    {
      return m_writableTextAreaClassName__IsNotDefault;
    }
    public void setReadOnlySpanClassName(String p_readOnlySpanClassName)
    {
      m_readOnlySpanClassName = p_readOnlySpanClassName;
      m_readOnlySpanClassName__IsNotDefault = true;
    }
    private String m_readOnlySpanClassName;
    public String getReadOnlySpanClassName()
    {
      return m_readOnlySpanClassName;
    }
    private boolean m_readOnlySpanClassName__IsNotDefault;
    public boolean getReadOnlySpanClassName__IsNotDefault()
    {
      return m_readOnlySpanClassName__IsNotDefault;
    }
  }
  // The implementation renders from the ImplData it was built with, so this entry point takes only
  // the writer.
  public interface Intf
    extends ConfigInputBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Jamon calls this for a fresh argument holder, so it must return this subclass; getImplData
  // casts to it.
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


  // Returns this so calls can be chained before render, for example
  // setWritableTextAreaClassName("wide").render(...).
  public final ConfigInputParagraph setWritableTextAreaClassName(String p_writableTextAreaClassName)
  {
    getImplData().setWritableTextAreaClassName(p_writableTextAreaClassName);
    return this;
  }

  public final ConfigInputParagraph setReadOnlySpanClassName(String p_readOnlySpanClassName)
  {
    getImplData().setReadOnlySpanClassName(p_readOnlySpanClassName);
    return this;
  }

  // Builds a caller-chosen implementation class reflectively through its (TemplateManager,
  // ImplData) constructor. Unchecked exceptions pass through unchanged, and checked reflection
  // failures such as a missing constructor are wrapped in RuntimeException.
  @Override
  @SuppressWarnings("unchecked")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl)
        p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  // The default path builds ConfigInputParagraphImpl directly over the current argument data.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ConfigInputParagraphImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments in a Renderer and delays the work until renderTo. renderTo goes through
  // render, so it also flushes the writer.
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
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
      throws java.io.IOException
      {
        ConfigInputParagraph.this.render(jamonWriter,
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

  // Same as renderNoFlush, then flushes the writer once the whole fragment has been written.
  public void render(final java.io.Writer jamonWriter, final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
    jamonWriter.flush();
  }

  // Stores all eight required arguments first, because the implementation reads them from ImplData
  // while it is being constructed.
  public void renderNoFlush(final java.io.Writer jamonWriter, final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName)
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
    // The TemplateManager decides which implementation class is built; the result is cast to this
    // template's Intf to reach its writer-only render method.
    org.jamon.AbstractTemplateProxy.Intf instance = getTemplateManager().constructImpl(this);
    ((Intf) instance).renderNoFlush(jamonWriter);
    // Runs after the output is written, so any optional class names set earlier apply to this
    // render only and must be set again for the next one.
    reset();
  }

  // Gives the base template a ParentRenderer whose renderChild forwards to this proxy's
  // renderNoFlush, so rendering through the base type writes this template's output without
  // flushing.
  public ConfigInputBase.ParentRenderer makeParentRenderer() {
    return new ConfigInputBase.ParentRenderer() {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter, final ParamSpec<?> paramSpec, final InheritedValueInfo inheritedValueInfo, final String value, final Validation.ValidationState validationState, final boolean isOverride, final ConfigContext configContext, final boolean isDisplayOnly, final String inputName)
        throws java.io.IOException
      {
        ConfigInputParagraph.this.renderNoFlush(jamonWriter, paramSpec, inheritedValueInfo, value, validationState, isOverride, configContext, isDisplayOnly, inputName);
      }
    };
  }



}
