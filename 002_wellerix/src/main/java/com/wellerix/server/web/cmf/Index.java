/*
 * Renders the CMF index page through Jamon. An Index instance carries the template data and asks
 * the TemplateManager for an implementation, either IndexImpl or a class the manager passes to the
 * reflective constructImpl. That implementation writes the page to a Writer, and the proxy is
 * reset after each render.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.ContentBase;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Template;

@Template(signature = "3717FB77A7903CACE48EEC8D205D31E0", inheritanceDepth = 2, methods = { @org.jamon.annotations.Method(name = "extraheader"), @org.jamon.annotations.Method(name = "title"), @org.jamon.annotations.Method(name = "cmfJS"), @org.jamon.annotations.Method(name = "cmfCSS"), @org.jamon.annotations.Method(name = "extrafooter"), @org.jamon.annotations.Method(name = "bodyclass") })
public class Index
  extends ContentBase
{
  public Index(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public Index()
  {
    super("/com/wellerix/server/web/cmf/Index");
  }
  
  public static class ImplData extends ContentBase.ImplData
  {
    public ImplData() {}
  }
  
  protected static interface Intf extends ContentBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData() { return (ImplData)super.getImplData(); }
  


  // Builds the implementation class the manager picks by calling its (TemplateManager, ImplData)
  // constructor. Runtime exceptions pass through unchanged, while checked reflection errors, such
  // as a missing constructor, are wrapped in a RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      Constructor<? extends AbstractTemplateImpl> constructor = p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class });
      return 

        (AbstractTemplateImpl)constructor.newInstance(new Object[] { 
        getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected AbstractTemplateImpl constructImpl() {
    return new IndexImpl(getTemplateManager(), getImplData());
  }
  


  // The returned Renderer goes through render, so it flushes the writer when done.
  public Renderer makeRenderer()
  {
    return new AbstractRenderer() {
      public void renderTo(Writer p_writer) throws IOException {
        Index.this.render(p_writer);
      }
    };
  }
  


  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  


  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // The cast holds only if the manager's implementation implements Intf, as IndexImpl does.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    

    instance.renderNoFlush(jamonWriter);
    

    // reset() gives this proxy fresh template data, so a later render starts clean.
    reset();
  }
  


  public ContentBase.ParentRenderer makeParentRenderer()
  {
    return new ContentBase.ParentRenderer()
    {

      // Used when a parent layout renders this page as its child; it does not flush and leaves
      // that to the outer render.
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        Index.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
