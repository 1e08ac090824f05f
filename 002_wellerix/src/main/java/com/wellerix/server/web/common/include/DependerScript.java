/*
 * Template proxy for a script include that takes a required source path and an optional isLib flag
 * and renders through DependerScriptImpl, inheriting from the StaticResource template one level
 * up. Callers set isLib with the fluent setter first, then call render or renderNoFlush with the
 * source. The source is written into the shared ImplData just before the manager builds the
 * implementation, whose constructor reads both values. reset() runs after rendering, so arguments
 * are supplied again for each render.
 */
package com.wellerix.server.web.common.include;

import org.jamon.AbstractTemplateImpl;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
    signature = "0A86A2B6D3FE758220577A751D639EAA"
  , requiredArguments = {
        @Argument(name="source", type="String"),
      }
  , optionalArguments = {
        @Argument(name="isLib", type="boolean"),
      }
  , inheritanceDepth = 1
)
public class DependerScript
  extends com.wellerix.server.web.common.include.StaticResource
{
  public DependerScript(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public DependerScript()
  {
    super("/com/wellerix/server/web/common/include/DependerScript");
  }
  
  // Tracks whether isLib was set explicitly. m_isLib__IsNotDefault turns true only inside
  // setIsLib, which lets the implementation tell an unset flag from an explicit false and apply
  // its default.
  public static class ImplData
    extends com.wellerix.server.web.common.include.StaticResource.ImplData
  {
    private boolean m_isLib;
    public void setIsLib(boolean p_isLib) {
      m_isLib = p_isLib;
      m_isLib__IsNotDefault = true;
    }
    public boolean getIsLib() { return m_isLib; }
    private boolean m_isLib__IsNotDefault;
    public boolean getIsLib__IsNotDefault() { return m_isLib__IsNotDefault; }
  }
  
  protected interface Intf
    extends com.wellerix.server.web.common.include.StaticResource.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException;
  }
  
  @Override
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  protected boolean isLib;
  
  // Stores the flag in ImplData and returns this proxy for chaining, e.g.
  // proxy.setIsLib(true).render(writer, path).
  public final DependerScript setIsLib(boolean p_isLib)
  {
    getImplData().setIsLib(p_isLib);
    return this;
  }
  
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      java.lang.reflect.Constructor<? extends org.jamon.AbstractTemplateImpl> c
        = p_class.getConstructor(org.jamon.TemplateManager.class
                               , ImplData.class);
      return c.newInstance(getTemplateManager(), getImplData());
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
    return new com.wellerix.server.web.common.include.DependerScriptImpl(
      getTemplateManager(),
      getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final String source)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        DependerScript.this.render(jamonWriter, source);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter
  
                   , String source
                   )
  throws java.io.IOException
  {
    renderNoFlush(jamonWriter, source);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter
                   , String source
                   )
  throws java.io.IOException
  {
    // Concrete impl needs access to its ImplData object, so
    // we stash it in a local variable, and update it
    // with the variables that would otherwise be
    // set upon construction.
    ImplData implData = getImplData();
    // The implementation's constructor copies source out of ImplData, so the value must be set
    // before constructImpl runs below. If this step came later, the implementation would read a
    // missing or earlier source.
    implData.setSource(source);
    
    // type-safe wrapper for constructImpl()
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Gives StaticResource's ParentRenderer a renderChild hook that renders this template for the
  // supplied source without flushing, so the caller controls when output is flushed.
  public ParentRenderer makeParentRenderer ()
  {
    return new ParentRenderer()
    {
      @Override protected void renderChild(java.io.Writer jamonWriter,
        String source)
        throws java.io.IOException
      {
        DependerScript.this.renderNoFlush(jamonWriter, source);
      }
    };
  }
}
