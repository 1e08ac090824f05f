/*
 * Jamon proxy for a template that renders a text input with a unit selector. Callers pass six
 * arguments to render or renderNoFlush, which stores them in the proxy's ImplData, has the
 * TemplateManager build an implementation from that data, writes its output and then calls
 * reset(). The ImplData must be filled before constructImpl runs, because the implementation
 * copies every value in its constructor. render adds a flush after writing, and makeRenderer
 * defers that same call until renderTo is invoked.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.config.ParamSpec;

import org.jamon.AbstractTemplateProxy;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Declares the six required arguments in the same order as the render parameters. Also declares
 * the inner method renderInputWithDataBind with its own six arguments, which the implementation
 * provides as a protected method.
 */
@Template(signature = "D37BFB8B0BE6E4386E4430E119CE4120",
requiredArguments = {
  @Argument(name = "paramSpec", type = "ParamSpec<?>"),
  @Argument(name = "inputName", type = "String"),
  @Argument(name = "inputValue", type = "String"),
  @Argument(name = "disabled", type = "boolean"),
  @Argument(name = "clazz", type = "String"),
  @Argument(name = "containerSelector", type = "String")
},
methods = {
  @Method(name = "renderInputWithDataBind", requiredArguments = {
      @Argument(name = "inputName", type = "String"),
      @Argument(name = "inputValue", type = "String"),
      @Argument(name = "inputType", type = "String"),
      @Argument(name = "disabled", type = "boolean"),
      @Argument(name = "clazz", type = "String"),
      @Argument(name = "dataBind", type = "String")
  })
})
public class InputStringWithUnits
  extends AbstractTemplateProxy
{
  public InputStringWithUnits(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Holds the argument values between renderNoFlush, which sets them, and the implementation's
  // constructor, which reads them; every field starts as null, or false for the flag, until
  // renderNoFlush assigns it.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    private ParamSpec<?> m_paramSpec;
    public void setParamSpec(ParamSpec<?> paramSpec)
    {
      m_paramSpec = paramSpec;
    }
    public ParamSpec<?> getParamSpec()
    {
      return m_paramSpec;
    }
    private String m_inputName;
    public void setInputName(String inputName)
    {
      m_inputName = inputName;
    }
    public String getInputName()
    {
      return m_inputName;
    }
    private String m_inputValue;
    public void setInputValue(String inputValue)
    {
      m_inputValue = inputValue;
    }
    public String getInputValue()
    {
      return m_inputValue;
    }
    private boolean m_disabled;
    public void setDisabled(boolean disabled)
    {
      m_disabled = disabled;
    }
    public boolean getDisabled()
    {
      return m_disabled;
    }
    private String m_clazz;
    public void setClazz(String clazz)
    {
      m_clazz = clazz;
    }
    public String getClazz()
    {
      return m_clazz;
    }
    private String m_containerSelector;
    public void setContainerSelector(String containerSelector)
    {
      m_containerSelector = containerSelector;
    }
    public String getContainerSelector()
    {
      return m_containerSelector;
    }
  }
  // Contract that renderNoFlush casts the constructed implementation to; it renders from the
  // values already captured from ImplData, so it takes only the writer.
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Supplies this template's ImplData subclass, so the cast in getImplData() below succeeds.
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
  
  // Builds a given implementation class by reflection, so that class needs a public constructor
  // taking (TemplateManager, ImplData). Runtime exceptions pass through unchanged, while checked
  // reflection failures, such as a missing constructor, are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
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
  
  // Default implementation used when no other class is requested.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new InputStringWithUnitsImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments as final values; nothing is written until renderTo runs, and that path
  // flushes the writer.
  public org.jamon.Renderer makeRenderer(final ParamSpec<?> paramSpec, final String inputName, final String inputValue, final boolean disabled, final String clazz, final String containerSelector)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        InputStringWithUnits.this.render(jamonWriter, paramSpec, inputName, inputValue, disabled, clazz, containerSelector);
      }
    };
  }
  // Same as renderNoFlush followed by a flush of the writer.
  public void render(java.io.Writer jamonWriter, ParamSpec<?> paramSpec, String inputName, String inputValue, boolean disabled, String clazz, String containerSelector)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, paramSpec, inputName, inputValue, disabled, clazz, containerSelector);
    jamonWriter.flush();
  }
  public void renderNoFlush(java.io.Writer jamonWriter, ParamSpec<?> paramSpec, String inputName, String inputValue, boolean disabled, String clazz, String containerSelector)
    throws java.io.IOException
  {
    // Every argument is overwritten on each call, so values from an earlier render never carry
    // over.
    ImplData implData = getImplData();
    implData.setParamSpec(paramSpec);
    implData.setInputName(inputName);
    implData.setInputValue(inputValue);
    implData.setDisabled(disabled);
    implData.setClazz(clazz);
    implData.setContainerSelector(containerSelector);
    // The implementation reads ImplData in its constructor, so it sees the values just set above.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only when rendering returns normally; an IOException from the implementation skips it.
    reset();
  }
  // Lets a subclass use a different template path.
  protected InputStringWithUnits(String path)
  {
    super(path);
  }
  // Binds the proxy to this template's fixed path.
  public InputStringWithUnits()
  {
    super("/com/wellerix/server/web/cmf/include/InputStringWithUnits");
  }
}
