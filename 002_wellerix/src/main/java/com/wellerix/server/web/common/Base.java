/*
 * Proxy side of the base page template. Its annotation declares four overridable sections:
 * extraheader, title, extrafooter and bodyclass. Subtemplates extend its ImplData and Intf pair.
 * ParentRenderer lets a child template supply the page body.
 */
package com.wellerix.server.web.common;

@org.jamon.annotations.Template(signature="B8C1FD7E374752F9C0E4C4E200B7BDF1",
methods={@org.jamon.annotations.Method(name="extraheader"), @org.jamon.annotations.Method(name="title"), @org.jamon.annotations.Method(name="extrafooter"), @org.jamon.annotations.Method(name="bodyclass")}
)
public abstract class Base
  extends org.jamon.AbstractTemplateProxy
{
  protected Base(String p_path)
  {
    super(p_path);
  }
  
  public Base(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
  }
  
  protected interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) (super.getImplData());
  }
  
  // render differs from renderNoFlush only by flushing the writer afterwards; makeRenderer wraps
  // render so the child's content can be passed around as a Renderer.
  public abstract class ParentRenderer
  {
    protected abstract void renderChild(java.io.Writer jamonWriter)
      throws java.io.IOException;
    public void render(java.io.Writer jamonWriter) throws java.io.IOException
    {
      renderNoFlush(jamonWriter);
      jamonWriter.flush();
    }
    
    public void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException
    {
      renderChild(jamonWriter);
    }
    
    public org.jamon.Renderer makeRenderer()
    {
      return new org.jamon.AbstractRenderer()
      {
        public void renderTo(java.io.Writer w) throws java.io.IOException
        {
          render(w);
        }
      };
    }
  }
  
  
}
