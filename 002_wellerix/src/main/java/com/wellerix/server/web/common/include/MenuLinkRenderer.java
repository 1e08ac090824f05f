/*
 * Jamon proxy for a template that renders one menu Link. A caller passes the Link to render,
 * renderNoFlush or makeRenderer. renderNoFlush stores it in ImplData, has the TemplateManager
 * build the implementation, renders, then resets the proxy. Because the link sits in shared
 * ImplData between storing and building, calls on one proxy instance must not overlap.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Link;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
  signature = "5912367D88E7ADE1D08769A0051CAD1C",
  requiredArguments =
{
    @Argument(name = "link", type = "Link")
}
)
public class MenuLinkRenderer
  extends org.jamon.AbstractTemplateProxy
{
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * The template's only required argument; the implementation dereferences it when rendering, so
     * it must be non-null.
     */
    private Link m_link;
    public void setLink(Link link)
    {
      m_link = link;
    }
    public Link getLink()
    {
      return m_link;
    }
  }
  
  protected MenuLinkRenderer(String p_path)
  {
    super(p_path);
  }
  public MenuLinkRenderer()
  {
    super("/com/wellerix/server/web/common/include/MenuLinkRenderer");
  }
  public MenuLinkRenderer(TemplateManager p_manager)
  {
    super(p_manager);
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  // Reflectively calls the (TemplateManager, ImplData) constructor of the given class;
  // RuntimeExceptions pass through unchanged, while checked ones, such as a missing constructor,
  // are wrapped in a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        org.jamon.TemplateManager.class,
        ImplData.class).newInstance(getTemplateManager(), getImplData());
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new MenuLinkRendererImpl(getTemplateManager(), getImplData());
  }
  public Renderer makeRenderer(final Link link)
  {
    // The returned Renderer captures the link, so each renderTo does a full render, including the
    // flush.
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        MenuLinkRenderer.this.render(jamonWriter, link);
      }
    };
  }
  public void render(Writer jamonWriter, Link link)
    throws IOException
  {
    renderNoFlush(jamonWriter, link);
    // Flushes after rendering; nested callers use renderNoFlush to avoid flushing part-way through
    // a page.
    jamonWriter.flush();
  }
  public void renderNoFlush(Writer jamonWriter, Link link)
    throws IOException
  {
    ImplData implData = getImplData();
    // Must happen before the implementation is built, because its constructor copies the link out
    // of ImplData.
    implData.setLink(link);
    ((Intf) getTemplateManager().constructImpl(this)).renderNoFlush(jamonWriter);
    // Runs only when rendering returns normally; an IOException skips the reset.
    reset();
  }
}
