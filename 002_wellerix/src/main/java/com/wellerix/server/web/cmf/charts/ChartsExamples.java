/*
 * Proxy for a Jamon template that takes no arguments. render and makeRenderer both go through
 * renderNoFlush, which asks the TemplateManager to build the implementation from this proxy's
 * ImplData, writes the output and then resets the proxy. render also flushes the writer
 * afterwards.
 */
package com.wellerix.server.web.cmf.charts;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Template;

@Template(signature = "16641E4377F3F072614EBF98F7B441F9")
public class ChartsExamples
  extends AbstractTemplateProxy
{
  
  public ChartsExamples(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ChartsExamples(String p_path)
  {
    super(p_path);
  }
  
  public ChartsExamples()
  {
    super("/com/wellerix/server/web/cmf/charts/ChartsExamples");
  }
  
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
  }
  
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;
    
  }
  
  
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflection looks up the constructor that takes a TemplateManager and an ImplData and
      // passes this proxy's values to it.
      return p_class
        .getConstructor(new Class [] { TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch(RuntimeException e) {
      // Runtime exceptions pass through unchanged, while checked reflection failures are wrapped
      // in a RuntimeException.
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new ChartsExamplesImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ChartsExamples.this.render(jamonWriter);
      }
    };
  }
  
  
  public void render(final Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    // Flushing happens only here, so callers of renderNoFlush must flush the writer themselves.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    ChartsExamples.Intf instance =  (ChartsExamples.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Called after the output is written, so the proxy is not reset if renderNoFlush throws.
    reset();
    
  }
  
}
