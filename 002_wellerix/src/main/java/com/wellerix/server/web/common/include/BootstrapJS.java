/*
 * Proxy for the template that emits the Bootstrap script tag; it takes no arguments, so its
 * ImplData is empty. Rendering hands this proxy to its TemplateManager, which builds the
 * implementation from that ImplData. The implementation then writes into the caller's Writer;
 * render flushes afterwards and renderNoFlush does not.
 */
package com.wellerix.server.web.common.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.annotations.Template;

@Template(
      signature="16641E4377F3F072614EBF98F7B441F9"
)
public class BootstrapJS extends org.jamon.AbstractTemplateProxy
{
  public BootstrapJS(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected BootstrapJS(String p_path)
  {
    super(p_path);
  }

  public BootstrapJS()
  {
    super("/com/wellerix/server/web/common/include/BootstrapJS");
  }

  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Builds a given implementation class through its constructor taking a TemplateManager and
      // this ImplData. Checked reflection errors become RuntimeExceptions, and runtime errors are
      // rethrown as they are.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, BootstrapJS.ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new BootstrapJSImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    // The Renderer keeps no state of its own and calls render, so every renderTo writes the tag
    // and then flushes.
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        BootstrapJS.this.render(jamonWriter);
      }
    }
    ;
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
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after the implementation has finished writing; an IOException thrown during the
    // write skips it.
    reset();
  }

}
