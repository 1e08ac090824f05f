/*
 * Jamon proxy for the template that renders a single Link. An optional showIcon is set fluently,
 * and render or renderNoFlush stores the link in ImplData, has the TemplateManager construct the
 * Impl from this proxy, writes the output, and resets. LinkListRendererImpl creates one per list
 * item.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Link;

/**
 * The annotation records link as required and showIcon as optional.
 */
@org.jamon.annotations.Template(
  signature="E1B84FF8BDA0D96AAD529DB369BB59E6",
  requiredArguments={@org.jamon.annotations.Argument(name = "link", type = "Link")},
  optionalArguments={@org.jamon.annotations.Argument(name = "showIcon", type = "boolean")})
public class LinkRenderer
  extends org.jamon.AbstractTemplateProxy
{
  protected boolean showIcon;
    
  public LinkRenderer(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected LinkRenderer(final java.lang.String p_path)
  {
    super(p_path);
  }

  public LinkRenderer()
  {
    super("/com/wellerix/server/web/common/include/LinkRenderer");
  }
  
// Argument holder passed to the Impl constructor.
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
  
  private boolean m_showIcon;
  /**
   * The flag is set by any setShowIcon call, even with false, so the Impl can separate an explicit
   * value from an unset one.
   */
  private boolean m_showIcon__IsNotDefault;
  public void setShowIcon(final boolean p_showIcon)
  {
    m_showIcon = p_showIcon;
    m_showIcon__IsNotDefault = true;
  }
  public boolean getShowIcon()
  {
    return m_showIcon;
  }
  public boolean getShowIcon__IsNotDefault()
  {
    return m_showIcon__IsNotDefault;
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
    return new LinkRenderer.ImplData();
  }
  
  // The cast holds because makeImplData always creates LinkRenderer.ImplData.
  @Override
  public LinkRenderer.ImplData getImplData()
  {
    return (LinkRenderer.ImplData) super.getImplData();
  }
  
  public final LinkRenderer setShowIcon(final boolean p_showIcon)
  {
    getImplData().setShowIcon(p_showIcon);
    return this;
  }
  
  // Looks up a (TemplateManager, ImplData) constructor reflectively. Runtime exceptions are
  // rethrown as is and other exceptions are wrapped.
  public org.jamon.AbstractTemplateImpl constructImpl(final java.lang.Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, LinkRenderer.ImplData.class })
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
    return new LinkRendererImpl(getTemplateManager(), getImplData());
  }
  // The returned Renderer keeps the given link and calls render with it, which flushes, each time
  // renderTo is called.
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
  // The link is stored before the Impl is constructed so that the Impl can read it, and reset runs
  // only after the output is written.
  public void renderNoFlush(final java.io.Writer jamonWriter, final Link link)
    throws java.io.IOException
  {
    LinkRenderer.ImplData implData = getImplData();
    implData.setLink(link);
    LinkRenderer.Intf instance = 
      (LinkRenderer.Intf)
      getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
