/*
 * Proxy for a template that takes no arguments and emits the client-side markup used to show
 * configuration issues. render and renderNoFlush ask the TemplateManager for the implementation,
 * which is ConfigIssuesTemplatesImpl by default. They render it with only a writer and then reset
 * the proxy. makeRenderer wraps the same call for later use.
 */
package com.wellerix.server.web.cmf.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.annotations.Template;

@Template(
  signature = "16641E4377F3F072614EBF98F7B441F9"
  )
public class ConfigIssuesTemplates
  extends org.jamon.AbstractTemplateProxy
{
  public ConfigIssuesTemplates(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ConfigIssuesTemplates(String p_path)
  {
    super(p_path);
  }

  public ConfigIssuesTemplates()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigIssuesTemplates");
  }

  /**
   * Empty because the template takes no arguments. The type still exists so the reflective
   * constructor signature below matches.
   */
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ConfigIssuesTemplates.ImplData();
  }
  @Override public ConfigIssuesTemplates.ImplData getImplData() { return (ConfigIssuesTemplates.ImplData) super.getImplData(); }

  /**
   * Needs a public (TemplateManager, ConfigIssuesTemplates.ImplData) constructor. Checked
   * reflection failures are wrapped in RuntimeException, and runtime exceptions are rethrown as
   * they are.
   */
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(TemplateManager.class, ConfigIssuesTemplates.ImplData.class).newInstance(getTemplateManager(), getImplData());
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
    return new ConfigIssuesTemplatesImpl(getTemplateManager(), getImplData());
  }

  /**
   * The returned Renderer calls render, so it flushes the writer.
   */
  public org.jamon.Renderer makeRenderer(
    )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ConfigIssuesTemplates.this.render(jamonWriter
          );
      }
    };
  }

  public void render(Writer jamonWriter
    )
    throws IOException
  {
    renderNoFlush(jamonWriter
    );
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter
    )
    throws IOException
  {
    // With no arguments to store, the implementation is built straight away.
    ConfigIssuesTemplates.Intf instance = (ConfigIssuesTemplates.Intf) getTemplateManager().constructImpl(this      );
    instance.renderNoFlush(jamonWriter
      );
    reset();
  }
}
