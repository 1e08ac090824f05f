/*
 * Proxy for a page template that extends Base one level deep (inheritanceDepth=1) and adds the
 * cmfJS and cmfCSS sections to the inherited ones. Its ParentRenderer renders nothing itself.
 * Instead it builds a Base.ParentRenderer whose renderChild forwards to this one's, so a child's
 * content is rendered through the Base chain.
 */
package com.wellerix.server.web.common;

@org.jamon.annotations.Template(signature="AC759A94392B9469793F0DAEAC53D110",
methods={@org.jamon.annotations.Method(name="cmfJS"), @org.jamon.annotations.Method(name="cmfCSS"), @org.jamon.annotations.Method(name="title"), @org.jamon.annotations.Method(name="extraheader"), @org.jamon.annotations.Method(name="extrafooter"), @org.jamon.annotations.Method(name="bodyclass")}
, inheritanceDepth=1)
public abstract class ContentBase
  extends com.wellerix.server.web.common.Base
{
  protected ContentBase(String p_path)
  {
    super(p_path);
  }
  
  public ContentBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public static class ImplData
    extends com.wellerix.server.web.common.Base.ImplData
  {
    
  }
  
  protected interface Intf
    extends com.wellerix.server.web.common.Base.Intf
  {
    
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) (super.getImplData());
  }
  
  public abstract class ParentRenderer
  {
    protected abstract void renderChild(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
    public Base.ParentRenderer makeParentRenderer()
    {
      return new Base.ParentRenderer()
      {
        protected void renderChild(java.io.Writer w) throws java.io.IOException
        {
          ParentRenderer.this.renderChild(w);
        }
      };
    }
  }
  
  
}
