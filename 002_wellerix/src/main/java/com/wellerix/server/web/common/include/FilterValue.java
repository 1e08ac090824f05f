/*
 * Proxy for a Jamon template that renders one filter entry from a required value, an optional CSS
 * class and a content fragment. Callers may first call setClazz, then call render, renderNoFlush
 * or makeRenderer. The arguments are stored in the ImplData, the template manager builds a
 * FilterValueImpl from it, and that Impl writes the markup. A flag records whether the class was
 * set, so the Impl can tell an unset class from one set explicitly.
 */
package com.wellerix.server.web.common.include;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(signature="4CECA7AA564C60C44C0966B885220E26", requiredArguments={@org.jamon.annotations.Argument(name="value", type="Object")}, optionalArguments={@org.jamon.annotations.Argument(name="clazz", type="String")}, fragmentArguments={@org.jamon.annotations.Fragment(name="content")})
public class FilterValue
  extends org.jamon.AbstractTemplateProxy
{
  protected String clazz;
  
  public FilterValue(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  protected FilterValue(String p_path)
  {
    super(p_path);
  }
  
  public FilterValue()
  {
    super("/com/wellerix/server/web/common/include/FilterValue");
  }
  
  
  // Holds the arguments for one render; FilterValueImpl copies every field out of it in its
  // constructor.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
    public void setValue(Object p_value)
    {
      this.m_value = p_value;
    }
    
    public Object getValue() { return m_value; }
    private Object m_value;
    
    public void setContent(FilterValue.Fragment_content p_content)
    {
      this.m_content = p_content;
    }
    
    public FilterValue.Fragment_content getContent() { return m_content; }
    private FilterValue.Fragment_content m_content;
    
    public void setClazz(String p_clazz)
    {
      this.m_clazz = p_clazz;
      // Marks the class as supplied even when p_clazz is null, so FilterValueImpl keeps the given
      // value instead of applying its default.
      clazz__IsNotDefault = true;
    }
    
    public String getClazz() { return m_clazz; }
    private String m_clazz;
    public boolean getClazz__IsNotDefault() { return clazz__IsNotDefault; }
    private boolean clazz__IsNotDefault;
  }
  
  public static abstract interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public abstract void renderNoFlush(Writer p_writer)
      throws IOException;
    
    public static abstract interface Fragment_content
    {
      public abstract void renderNoFlush(Writer p_writer)
        throws IOException;
      
      public abstract org.jamon.Renderer makeRenderer();
    }
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Returns this proxy for chaining, e.g. proxy.setClazz("active").render(w, v, c); it must come
  // before rendering because the Impl reads ImplData when it is built.
  public final FilterValue setClazz(String p_clazz)
  {
    (getImplData()).setClazz(p_clazz);
    return this;
  }
  
  // Builds an Impl through its public (TemplateManager, ImplData) constructor; getConstructor
  // matches parameter types exactly, so the class must declare that signature. Runtime exceptions
  // pass through unchanged, and checked reflection failures are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl) p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new FilterValueImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments now and defers rendering, with its flush, until renderTo is called.
  public org.jamon.Renderer makeRenderer(final Object value, final Fragment_content content)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException
      {
        FilterValue.this.render(jamonWriter, value, content);
      }
    };
  }
  
  
  public void render(Writer jamonWriter, Object value, Fragment_content content)
    throws IOException
  {
    renderNoFlush(jamonWriter, value, content);
    jamonWriter.flush();
  }
  
  
  public void renderNoFlush(Writer jamonWriter, Object value, Fragment_content content)
    throws IOException
  {
    ImplData implData = getImplData();
    // Set before constructImpl(this) because the Impl constructor reads value and content from
    // ImplData.
    implData.setValue(value);
    implData.setContent(content);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Callers implement this to supply the markup written inside the entry's label span.
  public abstract interface Fragment_content
    extends FilterValue.Intf.Fragment_content
  {}
}
