/*
 * Jamon template proxy for a page script include. Callers chain the optional jsPath and parameters
 * setters, then call render or renderNoFlush with the required id. Arguments live in the ImplData
 * kept by the Jamon base. renderNoFlush adds the id, has the TemplateManager build an
 * implementation from that data, writes it and then resets. makeRenderer wraps the flushing render
 * so it can run later.
 */
package com.wellerix.server.web.cmf.include;

import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature = "82EDE269599BADBC0D5E0CE922D897EC",
requiredArguments =
{
 @Argument(name = "id", type = "String")
},
optionalArguments =
{
 @Argument(name = "jsPath", type = "String"),
 @Argument(name = "parameters", type = "Map<String,Object>")
})
public class SimpleScript
  extends AbstractTemplateProxy
{

  // Holds the arguments for one render. Each optional argument pairs a value with an
  // __IsNotDefault flag that only its setter raises, so SimpleScriptImpl can tell an explicit null
  // from a value that was never set.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private String m_id;
    public void setId(final String p_id)
    {
      m_id = p_id;
    }
    public String getId()
    {
      return m_id;
    }
    
    private String m_jsPath;
    private boolean m_jsPath__IsNotDefault;
    public void setJsPath(final String p_jsPath)
    {
      m_jsPath = p_jsPath;
      m_jsPath__IsNotDefault = true;
    }
    public String getJsPath()
    {
      return m_jsPath;
    }
    public boolean getJsPath__IsNotDefault()
    {
      return m_jsPath__IsNotDefault;
    }
    
    private Map<String,Object> m_parameters;
    private boolean m_parameters__IsNotDefault;
    public void setParameters(final Map<String,Object> p_parameters)
    {
      m_parameters = p_parameters;
      m_parameters__IsNotDefault = true;
    }
    public Map<String,Object> getParameters()
    {
      return m_parameters;
    }
    public boolean getParameters__IsNotDefault()
    {
      return m_parameters__IsNotDefault;
    }
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final Writer jamonWriter)
      throws java.io.IOException
    ;

  }
  // Overriding the factory makes the Jamon base store this subclass, which is what lets the cast
  // in getImplData succeed.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  protected String jsPath;
  public final SimpleScript setJsPath(final String p_jsPath)
  {
    getImplData().setJsPath(p_jsPath);
    return this;
  }
  
  protected Map<String,Object> parameters;
  public final SimpleScript setParameters(final Map<String,Object> p_parameters)
  {
    getImplData().setParameters(p_parameters);
    return this;
  }
  
  // Builds an implementation by reflection through its (TemplateManager, ImplData) constructor.
  // Unchecked exceptions pass through unchanged, and checked reflection failures are wrapped in
  // RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(final Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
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
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new SimpleScriptImpl(getTemplateManager(), getImplData());
  }
  
  public SimpleScript(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected SimpleScript(String p_path)
  {
    super(p_path);
  }
  
  public SimpleScript()
  {
    super("/com/wellerix/server/web/cmf/include/SimpleScript");
  }
  
  // The id is captured now, but the template runs only when renderTo is called, so setters applied
  // in between still affect that output.
  public Renderer makeRenderer(final String id)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(final Writer jamonWriter)
        throws java.io.IOException
      {
        SimpleScript.this.render(jamonWriter, id);
      }
    };
  }
  
  public void render(final Writer jamonWriter, final String id)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, id);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final Writer jamonWriter, final String id)
    throws java.io.IOException
  {
    // The id must be stored before construction because the implementation copies its fields in
    // its constructor.
    final ImplData implData = getImplData();
    implData.setId(id);
    final Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
}
