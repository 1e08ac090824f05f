/*
 * Renders one Link as a button through Jamon's proxy pattern. The link given to render,
 * renderNoFlush or makeRenderer is stored in ImplData. The template manager builds a
 * ButtonLinkRendererImpl from the manager and that ImplData, and its constructor reads the link.
 * That implementation copies the link into a button-styled Link, which LinkRenderer draws. render
 * is renderNoFlush followed by a flush of the writer.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Link;

/**
 * Jamon proxy for rendering one Link styled as a button.
 */
@org.jamon.annotations.Template(
  signature="9D4E2A7C1B6F3E8A0C5D7B2F4A1E6C93",
  requiredArguments={@org.jamon.annotations.Argument(name = "link", type = "Link")})
public class ButtonLinkRenderer
  extends org.jamon.AbstractTemplateProxy
{
    
  public ButtonLinkRenderer(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ButtonLinkRenderer(final java.lang.String p_path)
  {
    super(p_path);
  }

  public ButtonLinkRenderer()
  {
    super("/com/wellerix/server/web/common/include/ButtonLinkRenderer");
  }
  
public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
{
  
  private Link m_link;
  public void setLink(final Link p_link)
  {
    m_link = p_link;
  }
  public Link getLink()
  {
    return m_link;
  }
  
  
}
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    
    abstract void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ButtonLinkRenderer.ImplData();
  }
  
  @Override
  public ButtonLinkRenderer.ImplData getImplData()
  {
    // The cast holds because makeImplData, above, creates a ButtonLinkRenderer.ImplData.
    return (ButtonLinkRenderer.ImplData) super.getImplData();
  }
  
  public org.jamon.AbstractTemplateImpl constructImpl(final java.lang.Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Finds the implementation's (TemplateManager, ImplData) constructor by reflection. A
      // runtime exception passes through unchanged, while checked reflective failures, such as a
      // missing constructor, are wrapped in a RuntimeException.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ButtonLinkRenderer.ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (java.lang.RuntimeException e)
    {
      throw e;
    }
    catch (java.lang.Exception e)
    {
      throw new java.lang.RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Builds the implementation directly, with the same manager and ImplData that the reflective
    // variant passes.
    return new ButtonLinkRendererImpl(getTemplateManager(), getImplData());
  }
  public org.jamon.Renderer makeRenderer(final Link link)
  {
    return new org.jamon.AbstractRenderer() 
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, link);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final Link link)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, link);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final Link link)
    throws java.io.IOException
  {
    ButtonLinkRenderer.ImplData implData = getImplData();
    // This must come before construction, because ButtonLinkRendererImpl's constructor copies the
    // link out of ImplData. A null link makes that implementation throw once it reads the link's
    // fields while rendering.
    implData.setLink(link);
    ButtonLinkRenderer.Intf instance = 
      (ButtonLinkRenderer.Intf)
      getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
