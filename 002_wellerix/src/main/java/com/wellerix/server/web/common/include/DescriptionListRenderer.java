/*
 * Holds the one required argument of the definition-list template, a list of
 * label-description-link items, and hands it to DescriptionListRendererImpl for rendering. Callers
 * either call render or renderNoFlush directly, or wrap the list in a Renderer with makeRenderer
 * to write it later. Each render stores the list in ImplData and asks the template manager to
 * build the impl, which copies the list in its constructor. The impl then writes its output, and
 * the proxy is reset.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.LabelDescriptionAndLink;

import java.util.List;

@org.jamon.annotations.Template(
    signature="FA9A40AF140A4E3162B2848E089F6A81",
    requiredArguments={
       @org.jamon.annotations.Argument(name = "items", type = "List<LabelDescriptionAndLink>")})
public class DescriptionListRenderer
  extends org.jamon.AbstractTemplateProxy
{
  public DescriptionListRenderer(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected DescriptionListRenderer(String p_path)
  {
    super(p_path);
  }
  
  public DescriptionListRenderer()
  {
    super("/com/wellerix/server/web/common/include/DescriptionListRenderer");
  }

  // Mutable argument holder shared between this proxy and the impl it constructs; the impl reads
  // the list when it is built.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {

    private List<LabelDescriptionAndLink> m_items;
    public void setItems(List<LabelDescriptionAndLink> p_items)
    {
      m_items = p_items;
    }
    
    public List<LabelDescriptionAndLink> getItems()
    {
      return m_items;
    }
    
  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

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


  // Builds an impl of the given class by reflection through its (TemplateManager, ImplData)
  // constructor; unchecked exceptions pass through unchanged, and checked ones, such as a missing
  // constructor, are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        org.jamon.TemplateManager.class,
        ImplData.class).newInstance(
          getTemplateManager(),
          getImplData()
        );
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

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new DescriptionListRendererImpl(getTemplateManager(), getImplData());
  }

  // The returned Renderer captures the list reference, so the list is rendered as it stands when
  // renderTo runs.
  public org.jamon.Renderer makeRenderer(final List<LabelDescriptionAndLink> items)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, items);
      }
    };
  }

  public void render(
    java.io.Writer jamonWriter,
    final List<LabelDescriptionAndLink> items)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, items);
    jamonWriter.flush();
  }

  public void renderNoFlush(
    java.io.Writer jamonWriter,
    final List<LabelDescriptionAndLink> items)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setItems(items);
    // The list must be stored before this call, because the impl reads it in its constructor.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(
      jamonWriter);
    reset();
  }

}
