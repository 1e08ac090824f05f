/*
 * Proxy for the search-box template, which takes no arguments, so its ImplData adds no fields. A
 * caller builds it from a TemplateManager, a template path or the fixed default path, then calls
 * render or renderNoFlush. The TemplateManager turns this proxy into an implementation object that
 * writes the markup into the caller's Writer.
 */
package com.wellerix.server.web.common.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.annotations.Template;

@Template(
      signature="16641E4377F3F072614EBF98F7B441F9"
)
public class BasicSearch extends org.jamon.AbstractTemplateProxy
{
  public BasicSearch(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected BasicSearch(String p_path)
  {
    super(p_path);
  }

  public BasicSearch()
  {
    super("/com/wellerix/server/web/common/include/BasicSearch");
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
      // Looks up the constructor that takes a TemplateManager and this template's ImplData.
      // Runtime exceptions pass through unchanged, while checked reflection failures, such as a
      // missing constructor, are wrapped in a RuntimeException.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, BasicSearch.ImplData.class })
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
    return new BasicSearchImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        BasicSearch.this.render(jamonWriter);
      }
    }
    ;
  }

  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    // Differs from renderNoFlush only in flushing the writer once the template output has been
    // written.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset is reached only when the implementation writes without error; an IOException skips it
    // and goes straight to the caller.
    reset();
  }

}
