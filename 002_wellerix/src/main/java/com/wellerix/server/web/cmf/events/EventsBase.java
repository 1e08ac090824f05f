/*
 * Declares the abstract events template one level below DiagnoseBase, naming in @Template the
 * inherited optional arguments and the overridable methods. ImplData and Intf add nothing beyond
 * DiagnoseBase's. getImplData only narrows the type. ParentRenderer lets a subclass template set
 * optional arguments fluently, then wraps its own renderChild in a DiagnoseBase.ParentRenderer, so
 * rendering climbs the chain while the body still comes from the child.
 */
package com.wellerix.server.web.cmf.events;

import com.wellerix.server.web.cmf.DiagnoseBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature = "6A07B49D3420581188033D5B132AAE4E", inheritanceDepth = 3, optionalArguments = {@Argument(name = "pageId", type = "String"), @Argument(name = "pageClass", type = "String"), @Argument(name = "loggedIn", type = "boolean"), @Argument(name = "allowNoLicense", type = "boolean"), @Argument(name = "bodyClass", type = "String"), @Argument(name = "selectedAppTab", type = "String")}, methods = {@Method(name = "bodyclass"), @Method(name = "renderTitleBar"), @Method(name = "pageclass"), @Method(name = "title")})
public abstract class EventsBase
  extends DiagnoseBase
{

  public EventsBase(TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected EventsBase(String p_path)
  {
    super(p_path);
  }
  
  public static class ImplData
    extends DiagnoseBase.ImplData
  {
  }

  @Override
  public ImplData getImplData()
  {
     // The cast holds only if the stored data is an EventsBase.ImplData; a plain
     // DiagnoseBase.ImplData would throw ClassCastException.
     return (ImplData) super.getImplData();
  }
  
  public abstract class ParentRenderer
  {
    protected ParentRenderer() { }

    /**
     * Each setter writes through to the enclosing template instance and returns this, so calls can
     * be chained before rendering.
     */
    public final ParentRenderer setPageId(String pageId) { EventsBase.this.setPageId(pageId); return this; }
    public final ParentRenderer setPageClass(String pageClass) { EventsBase.this.setPageClass(pageClass); return this; }
    public final ParentRenderer setLoggedIn(boolean loggedIn) { EventsBase.this.setLoggedIn(loggedIn); return this; }
    public final ParentRenderer setAllowNoLicense(boolean allowNoLicense) { EventsBase.this.setAllowNoLicense(allowNoLicense); return this; }
    public final ParentRenderer setBodyClass(String bodyClass) { EventsBase.this.setBodyClass(bodyClass); return this; }
    public final ParentRenderer setSelectedAppTab(String selectedAppTab) { EventsBase.this.setSelectedAppTab(selectedAppTab); return this; }
    public DiagnoseBase.ParentRenderer makeParentRenderer()
    {
      // The anonymous adapter hands renderChild back to this ParentRenderer, so the subclass's
      // renderChild is what DiagnoseBase renders as its child.
      return new DiagnoseBase.ParentRenderer()
      {
        @Override
        protected void renderChild(Writer jamonWriter) throws IOException
        {
          EventsBase.ParentRenderer.this.renderChild(jamonWriter);
        }
      };
    }
    protected abstract void renderChild(Writer jamonWriter) throws IOException;
  }
  
  
  public interface Intf
    extends DiagnoseBase.Intf
  {

  }
}
