/*
 * Jamon template proxy for a template that takes a content string and a Throwable. render and
 * renderNoFlush store both values in ImplData, have the TemplateManager build the implementation
 * from that data, render it and then reset. makeRenderer defers the same call until renderTo is
 * invoked.
 */
package com.wellerix.server.web.cmf.events;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
  signature = "E2F5E595AA0E62BF269E1F252B07927B", 
  requiredArguments = {@Argument(name="content", type="String"), @Argument(name="t", type="Throwable")})
public class EventSearchSimpleResult
  extends AbstractTemplateProxy
{
  

  public EventSearchSimpleResult(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected EventSearchSimpleResult(String p_path)
  {
    super(p_path);
  }
  
  public EventSearchSimpleResult()
  {
    // The no-argument form binds the proxy to this template path.
    super("/com/wellerix/server/web/cmf/events/EventSearchSimpleResult");
  }
  
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    private String content;
    
    public void setContent(String p_content)
    {
      content = p_content;
    }
    
    public String getContent() { return content; }
    

    private Throwable t;
    
    public void setT(Throwable p_t) { t = p_t; }
    
    public Throwable getT() { return t; }
  }
  
  public static abstract interface Intf extends AbstractTemplateProxy.Intf
  {
    
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  

  // Finds the constructor taking (TemplateManager, ImplData) on the given class by reflection.
  // Runtime exceptions pass through unchanged, while checked ones, such as a missing constructor,
  // are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return (AbstractTemplateImpl)p_class.getConstructor(new Class[] { TemplateManager.class, EventSearchSimpleResult.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected AbstractTemplateImpl constructImpl()
  {
    return new EventSearchSimpleResultImpl(getTemplateManager(), getImplData());
  }
  

  // Captures the arguments now; rendering and flushing happen only when renderTo is called.
  public Renderer makeRenderer(final String content, final Throwable t)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        EventSearchSimpleResult.this.render(jamonWriter, content, t);
      }
    };
  }
  
  public void render(Writer jamonWriter, String content, Throwable t)
    throws IOException
  {
    // Flushes only after the whole template has been written.
    renderNoFlush(jamonWriter, content, t);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, String content, Throwable t) throws IOException
  {
    ImplData implData = getImplData();
    // The arguments must be stored before the implementation is constructed, because it is built
    // from this ImplData. reset follows so they do not carry over into the next call.
    implData.setContent(content);
    implData.setT(t);
    ((Intf)getTemplateManager().constructImpl(this)).renderNoFlush(jamonWriter);
    reset();
  }
}
