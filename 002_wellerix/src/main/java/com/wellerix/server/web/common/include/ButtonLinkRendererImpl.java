package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Link;

import java.util.Map;

/**
 * Renders a Link as a button: a copy of the link, so the caller's link keeps its classes, gets the
 * button classes (and "disabled" when the link is disabled) and is drawn by LinkRenderer.
 */
public class ButtonLinkRendererImpl
  extends org.jamon.AbstractTemplateImpl
  implements ButtonLinkRenderer.Intf
{
  protected static ButtonLinkRenderer.ImplData __jamon_setOptionalArguments(ButtonLinkRenderer.ImplData p_implData)
  {
    return p_implData;
  }

  public ButtonLinkRendererImpl(org.jamon.TemplateManager p_templateManager, ButtonLinkRenderer.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    link = p_implData.getLink();
  }

  private final Link link;

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Link button = new Link(link.getText(), link.getUrl())
        .setId(link.getId())
        .setTitle(link.getTitle())
        .setIconClass(link.getIconClass())
        .setDisabled(link.isDisabled())
        .setClazz("btn btn-default");
    for (Map.Entry<String, String> attr : link.getAttributesMap().entrySet()) {
      button.setAttr(attr.getKey(), attr.getValue());
    }
    if (link.getClazz() != null && !link.getClazz().isEmpty()) {
      button.addClazz(link.getClazz());
    }
    if (link.isDisabled()) {
      button.addClazz("disabled");
    }
    new LinkRenderer(getTemplateManager()).renderNoFlush(jamonWriter, button);
  }
}
