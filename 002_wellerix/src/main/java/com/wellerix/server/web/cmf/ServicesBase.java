/*
 * Supplies the abstract parent proxy for the services page, carrying the optional loggedIn and
 * selectedAppTab arguments on top of SimpleBase. Its ParentRenderer lets a caller set those
 * options by chaining calls, then hands rendering to a SimpleBase.ParentRenderer that calls back
 * into the subclass's renderChild.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.SimpleBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature="0EA59E98AF37A6C26E09BB803E76C31B", optionalArguments={
  @Argument(name="loggedIn", type="boolean"),
  @Argument(name="selectedAppTab", type="String") }, methods={
  @Method(name="title"),
  @Method(name="bodyclass") }, inheritanceDepth=2)
public abstract class ServicesBase
  extends SimpleBase
{
  public ServicesBase(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ServicesBase(String p_path)
  {
    super(p_path);
  }
  
  // Adds no fields. The services arguments live in Services.ImplData, which extends this class.
  public static class ImplData
    extends SimpleBase.ImplData
  {}
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  public static abstract interface Intf
    extends SimpleBase.Intf
  {}
  
  public abstract class ParentRenderer
  {
    protected ParentRenderer() {}
    
    /**
     * Stores the option on the enclosing proxy, not on this renderer, and returns this so setters
     * can be chained before rendering.
     */
    public final ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      ServicesBase.this.setLoggedIn(p_loggedIn);
      return this;
    }
    
    public final ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      ServicesBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }
    
    public SimpleBase.ParentRenderer makeParentRenderer()
    {
      // Bridges to the SimpleBase level. When that parent reaches its child slot, it calls back
      // into this renderer's renderChild, which the Services subclass uses to render the page.
      return new SimpleBase.ParentRenderer()
      {
        protected void renderChild(Writer jamonWriter)
          throws IOException
        {
          ServicesBase.ParentRenderer.this.renderChild(jamonWriter);
        }
      };
    }
    
    protected abstract void renderChild(Writer paramWriter)
      throws IOException;
  }
}
