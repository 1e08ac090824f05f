/*
 * Renders one breadcrumb item for a Link through Jamon's proxy pattern. The link given to render,
 * renderNoFlush or makeRenderer is stored in this proxy's ImplData. The template manager then
 * builds the implementation from the manager and that ImplData, and the implementation writes to
 * the writer. render is renderNoFlush followed by a flush, so a template writing into a larger
 * page can call renderNoFlush and let the outermost caller flush once.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Link;

/**
 * Jamon proxy for one item of a breadcrumb bar, rendering its Link inside a list item.
 */
@org.jamon.annotations.Template(
  signature="3C0B6E1F9A2D4C8B7E5F1A0D6B2C9E47",
  requiredArguments={@org.jamon.annotations.Argument(name = "link", type = "Link")})
public class Breadcrumb
  extends org.jamon.AbstractTemplateProxy
{
    
  public Breadcrumb(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected Breadcrumb(final java.lang.String p_path)
  {
    super(p_path);
  }

  public Breadcrumb()
  {
    super("/com/wellerix/server/web/common/include/Breadcrumb");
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
    return new Breadcrumb.ImplData();
  }
  
  @Override
  public Breadcrumb.ImplData getImplData()
  {
    // The cast holds because makeImplData, above, creates a Breadcrumb.ImplData.
    return (Breadcrumb.ImplData) super.getImplData();
  }
  
  public org.jamon.AbstractTemplateImpl constructImpl(final java.lang.Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Finds the implementation's (TemplateManager, ImplData) constructor by reflection. A
      // runtime exception passes through unchanged, while checked reflective failures, such as a
      // missing constructor, are wrapped in a RuntimeException.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, Breadcrumb.ImplData.class })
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
    return new BreadcrumbImpl(getTemplateManager(), getImplData());
  }
  public org.jamon.Renderer makeRenderer(final Link link)
  {
    // The link is captured now but rendered only when renderTo is called, and that call also
    // flushes the writer.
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
    Breadcrumb.ImplData implData = getImplData();
    // The link must be in ImplData before the implementation is constructed, since constructImpl
    // hands that ImplData to the implementation.
    implData.setLink(link);
    Breadcrumb.Intf instance = 
      (Breadcrumb.Intf)
      getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
