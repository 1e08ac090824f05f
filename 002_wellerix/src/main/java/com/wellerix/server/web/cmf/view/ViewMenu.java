/*
 * Jamon proxy for the chart view menu, with one required argument: the list of view names.
 * renderNoFlush stores the list in ImplData and has the TemplateManager build an implementation
 * through constructImpl, normally ViewMenuImpl. That implementation reads the list in its
 * constructor, renders, and then the proxy is reset.
 */
package com.wellerix.server.web.cmf.view;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Declares viewNames as the only required argument; the signature string is left as it is.
 */
@Template(signature="1545EB213C8DF874300956853165B5E6", requiredArguments={@Argument(name="viewNames", type="List<String>")})
public class ViewMenu extends AbstractTemplateProxy
{
  protected ViewMenu(String path) { super(path); }
  public ViewMenu() { super("/com/wellerix/server/web/cmf/view/ViewMenu"); }
  public ViewMenu(TemplateManager p_manager) { super(p_manager); }
  
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  // Carries the argument from proxy to implementation; it must be set before the implementation is
  // constructed, because its constructor copies the value.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private List<String> viewNames;
    public void setViewNames(List<String> p_viewNames) { viewNames = p_viewNames; }
    public List<String> getViewNames() { return viewNames; }
    
  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData(); }
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // The reflected class needs a public (TemplateManager, ViewMenu.ImplData) constructor.
      // Checked reflection errors are wrapped in RuntimeException, and runtime ones are rethrown
      // unchanged.
      return p_class.getConstructor(new Class [] { TemplateManager.class, ViewMenu.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ViewMenuImpl(getTemplateManager(), getImplData());
  }
  
  
  // The renderer captures the list, and each renderTo goes through render, so every call flushes
  // the writer.
  public Renderer makeRenderer(final List<String> viewNames)
  {
    return new AbstractRenderer()
    {
      
      public void renderTo(Writer jamonWriter) throws IOException {
        ViewMenu.this.render(jamonWriter, viewNames);
      }
    };
  }
  
  public void render(Writer jamonWriter, List<String> viewNames)
    throws IOException
  {
    renderNoFlush(jamonWriter, viewNames);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, List<String> viewNames)
    throws IOException
  {
    // Order matters: the argument is set, the implementation is built and copies it, the output is
    // written, and reset follows so that the proxy can serve another render.
    ImplData implData = getImplData();
    
    implData.setViewNames(viewNames);
    
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    
    instance.renderNoFlush(jamonWriter);
    
    reset();
    
  }
}
