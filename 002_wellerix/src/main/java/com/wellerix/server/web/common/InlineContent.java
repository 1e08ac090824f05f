/*
 * Template proxy that inlines the contents of a named resource into a Jamon page. Callers pass the
 * required filename to render, renderNoFlush or makeRenderer; the filename is stored in ImplData,
 * the template manager builds an implementation that reads it from there, and that implementation
 * writes the output. The ImplData is per proxy, so a single proxy should not render concurrently
 * from several threads.
 */
package com.wellerix.server.web.common;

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
  signature="2211621B6EC354D18027F1FFD68C57B0",
  requiredArguments={
     @Argument(name = "filename", type = "String")
  }
)
public class InlineContent
  extends AbstractTemplateProxy
{
  
  public InlineContent(final TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected InlineContent(final String p_path)
  {
    super(p_path);
  }
  
  public InlineContent()
  {
    super("/com/wellerix/server/web/common/InlineContent");
  }
  
  // Carries the filename argument from the proxy to the implementation, whose constructor reads
  // it.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setFilename(final String filename)
    {
      m_filename = filename;
    }
    private String m_filename;
    public String getFilename()
    {
      return m_filename;
    }
  }

  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final Writer jamonWriter)
      throws IOException;
    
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
  
  
  // Reflective path used by the template manager: the class must have a public constructor taking
  // (TemplateManager, ImplData), and checked reflection failures are rethrown wrapped in a
  // RuntimeException.
  @Override public AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    { throw e; }
    catch (Exception e)
    { throw new RuntimeException(e); }
  }
  
  @Override protected AbstractTemplateImpl constructImpl()
  {
    return new InlineContentImpl(getTemplateManager(), getImplData());
  }
  
  // Defers rendering until renderTo is called, so the filename is captured now but the resource is
  // read only then.
  public Renderer makeRenderer(final String filename)
  {
    return new AbstractRenderer()
    {
      @Override public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        InlineContent.this.render(jamonWriter, filename);
      }
    };
  }
  
  public void render(final Writer jamonWriter, final String filename)
    throws IOException
  {
    // Flushing happens only after the whole content is written; use renderNoFlush when nesting
    // inside another template's output.
    renderNoFlush(jamonWriter, filename);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final Writer jamonWriter, final String filename)
    throws IOException
  {
    ImplData implData = getImplData();
    // The filename must be set before constructImpl, since the implementation copies it in its
    // constructor.
    implData.setFilename(filename);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after a successful render; if rendering throws, reset is skipped.
    reset();
  }
}
