/*
 * Template proxy for the host-name text box, and it follows the same pattern as the search bar
 * proxy with a single prefilledHost argument. renderNoFlush stores that argument in the per-proxy
 * holder, has the TemplateManager construct the implementation, lets it write, and then calls
 * reset(). render adds a flush, and makeRenderer defers the call until renderTo.
 */
package com.wellerix.server.web.cmf.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Text box in which users enter the host names to search logs on.
 */
@Template(
  requiredArguments = {
    @Argument(name = "prefilledHost", type = "String")},
  signature = "A383EBFEB2F5700673D9D1967A1AF71D"
)
public class LogSearchHosts
  extends AbstractTemplateProxy
{
  // Holder for the single argument, with no checks. Null passes through.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    private String m_prefilledHost;
    public void setPrefilledHost(String p_prefilledHost) { m_prefilledHost = p_prefilledHost; }
    public String getPrefilledHost() { return m_prefilledHost; }
  }
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  public interface Intf
	extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  // Reflective construction through the (TemplateManager, ImplData) constructor. Runtime
  // exceptions propagate unchanged, and checked reflection failures are wrapped in
  // RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { TemplateManager.class, ImplData.class }).newInstance(getTemplateManager(), getImplData());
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
  
  protected AbstractTemplateImpl constructImpl()
  {
    // Default implementation, built directly with the current holder.
    return new LogSearchHostsImpl(getTemplateManager(), getImplData());
  }

  public LogSearchHosts(TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected LogSearchHosts(String p_path)
  {
    super(p_path);
  }
  
  public LogSearchHosts()
  {
    super("/com/wellerix/server/web/cmf/include/LogSearchHosts");
  }
  
  public void render(final Writer jamonWriter, final String prefilledHost)
    throws IOException
  {
    renderNoFlush(jamonWriter, prefilledHost);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final Writer jamonWriter, final String prefilledHost)
    throws IOException
  {
    ImplData implData = getImplData();
    // The argument is set before construction, because LogSearchHostsImpl copies it in its
    // constructor.
    implData.setPrefilledHost(prefilledHost);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // An exception from rendering propagates before this call and skips it.
    reset();
  }
  
  public Renderer makeRenderer(final String prefilledHost)
  {
    // Nothing is written until renderTo, which calls render and therefore flushes.
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        LogSearchHosts.this.render(jamonWriter, prefilledHost);
      }
    };
  }
}
