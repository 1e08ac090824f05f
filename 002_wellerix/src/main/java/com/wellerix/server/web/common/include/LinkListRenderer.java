/*
 * Jamon proxy for a template that renders a list of Link objects. Callers set optional arguments
 * fluently on the proxy, which stores them in its ImplData, then call render or renderNoFlush with
 * the required links. That call stores the links, asks the TemplateManager to build the Impl from
 * the proxy, lets the Impl write to the Writer, and then resets the proxy.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Link;

/**
 * The annotation records links as the only required argument and four optional ones that the Impl
 * defaults when they are not set.
 */
@org.jamon.annotations.Template(
  signature="CCC0D3D2FC5795A0FBC22EC09CF4227E",
  requiredArguments={@org.jamon.annotations.Argument(name = "links", type = "List<Link>")},
  optionalArguments={@org.jamon.annotations.Argument(name = "messageOverride", type = "String"), @org.jamon.annotations.Argument(name = "clazz", type = "String"), @org.jamon.annotations.Argument(name = "numberToShow", type = "Integer"), @org.jamon.annotations.Argument(name = "showIcon", type = "boolean")})
public class LinkListRenderer
  extends org.jamon.AbstractTemplateProxy
{
  protected java.lang.String messageOverride;
  protected java.lang.String clazz;
  protected java.lang.Integer numberToShow;
  protected boolean showIcon;
    
  public LinkListRenderer(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected LinkListRenderer(final java.lang.String p_path)
  {
    super(p_path);
  }

  public LinkListRenderer()
  {
    super("/com/wellerix/server/web/common/include/LinkListRenderer");
  }
  
// Holds the argument values handed to the Impl constructor.
public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
{
  
  private java.util.List<Link> m_links;
  public void setLinks(final java.util.List<Link> p_links)
  {
    m_links = p_links;
  }
  public java.util.List<Link> getLinks()
  {
    return m_links;
  }
  
  private java.lang.String m_messageOverride;
  /**
   * Each optional argument has a flag that its setter switches on. This lets the Impl tell an
   * unset value from one set explicitly, including explicit null or false.
   */
  private boolean m_messageOverride__IsNotDefault;
  public void setMessageOverride(final java.lang.String p_messageOverride)
  {
    m_messageOverride = p_messageOverride;
    m_messageOverride__IsNotDefault = true;
  }
  public java.lang.String getMessageOverride()
  {
    return m_messageOverride;
  }
  public boolean getMessageOverride__IsNotDefault()
  {
    return m_messageOverride__IsNotDefault;
  }
  
  private java.lang.String m_clazz;
  private boolean m_clazz__IsNotDefault;
  public void setClazz(final java.lang.String p_clazz)
  {
    m_clazz = p_clazz;
    m_clazz__IsNotDefault = true;
  }
  public java.lang.String getClazz()
  {
    return m_clazz;
  }
  public boolean getClazz__IsNotDefault()
  {
    return m_clazz__IsNotDefault;
  }
  
  private java.lang.Integer m_numberToShow;
  private boolean m_numberToShow__IsNotDefault;
  public void setNumberToShow(final java.lang.Integer p_numberToShow)
  {
    m_numberToShow = p_numberToShow;
    m_numberToShow__IsNotDefault = true;
  }
  public java.lang.Integer getNumberToShow()
  {
    return m_numberToShow;
  }
  public boolean getNumberToShow__IsNotDefault()
  {
    return m_numberToShow__IsNotDefault;
  }
  
  private boolean m_showIcon;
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
  // The contract the template manager's constructed instance is cast to; rendering goes through
  // its single renderNoFlush.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    
    abstract void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  
  // The superclass calls this to create the argument holder, so the holder is this template's own
  // ImplData subtype.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new LinkListRenderer.ImplData();
  }
  
  // The cast holds because makeImplData always creates LinkListRenderer.ImplData.
  @Override
  public LinkListRenderer.ImplData getImplData()
  {
    return (LinkListRenderer.ImplData) super.getImplData();
  }
  
  // Each optional setter returns the proxy so calls can be chained before render.
  public final LinkListRenderer setMessageOverride(final java.lang.String p_messageOverride)
  {
    getImplData().setMessageOverride(p_messageOverride);
    return this;
  }
  
  public final LinkListRenderer setClazz(final java.lang.String p_clazz)
  {
    getImplData().setClazz(p_clazz);
    return this;
  }
  
  public final LinkListRenderer setNumberToShow(final java.lang.Integer p_numberToShow)
  {
    getImplData().setNumberToShow(p_numberToShow);
    return this;
  }
  
  public final LinkListRenderer setShowIcon(final boolean p_showIcon)
  {
    getImplData().setShowIcon(p_showIcon);
    return this;
  }
  
  // Reflectively finds a constructor taking (TemplateManager, ImplData) on the given class.
  // Runtime exceptions pass through unchanged and checked reflection exceptions are wrapped in
  // RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(final java.lang.Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, LinkListRenderer.ImplData.class })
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
  
  // Default path that builds LinkListRendererImpl directly with the current argument data.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new LinkListRendererImpl(getTemplateManager(), getImplData());
  }
  // The returned Renderer captures links and renders with a flush each time renderTo is called.
  public org.jamon.Renderer makeRenderer(final java.util.List<Link> links)
  {
    return new org.jamon.AbstractRenderer() 
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, links);
      }
    };
  }
  // Same as renderNoFlush, then flushes the writer.
  public void render(final java.io.Writer jamonWriter, final java.util.List<Link> links)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, links);
    jamonWriter.flush();
  }
  // The links must be stored in ImplData before constructImpl runs, because the Impl constructor
  // reads the arguments from it.
  public void renderNoFlush(final java.io.Writer jamonWriter, final java.util.List<Link> links)
    throws java.io.IOException
  {
    LinkListRenderer.ImplData implData = getImplData();
    implData.setLinks(links);
    LinkListRenderer.Intf instance = 
      (LinkListRenderer.Intf)
      getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // The reset comes only after the Impl has finished writing.
    reset();
  }
}
