/*
 * Proxy for the template that draws the database test-connection buttons. It takes no arguments,
 * so its ImplData carries nothing. render calls renderNoFlush and then flushes. renderNoFlush asks
 * the template manager to build the implementation, lets it write, and then resets the proxy.
 */
package com.wellerix.server.web.cmf.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Template;

@Template(
  signature="16641E4377F3F072614EBF98F7B441F9"
)
public class DbTestConnButtons
  extends AbstractTemplateProxy
{
  
  public DbTestConnButtons(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected DbTestConnButtons(String p_path)
  {
    super(p_path);
  }
  
  
  /**
   * Constructor using the implied template name
   */
  public DbTestConnButtons()
  {
    super("/com/wellerix/server/web/cmf/include/DbTestConnButtons");
  }
  
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
  }
  
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new DbTestConnButtons.ImplData();
  }
  
  public DbTestConnButtons.ImplData getImplData()
  {
    return (DbTestConnButtons.ImplData)super.getImplData();
  }
  
  
  
  /**
   * Builds the implementation reflectively. The class needs a public constructor taking
   * (TemplateManager, ImplData). Checked exceptions are wrapped in RuntimeException, and runtime
   * exceptions are rethrown unchanged.
   */
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor( new Class [] { TemplateManager.class, DbTestConnButtons.ImplData.class } )
        .newInstance ( new Object [] { getTemplateManager(),  getImplData() } );
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected AbstractTemplateImpl constructImpl()
  {
    return new DbTestConnButtonsImpl(getTemplateManager(), getImplData());
  }
  
  
  
  /**
   * The renderer delegates to render, so it also flushes the writer.
   */
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        DbTestConnButtons.this.render(jamonWriter);
      }
    };
  }
  
  
  
  
  // render
  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // The template manager builds the instance from this proxy's ImplData. reset runs only after
    // writing succeeds.
    DbTestConnButtons.Intf instance = (DbTestConnButtons.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  
}
