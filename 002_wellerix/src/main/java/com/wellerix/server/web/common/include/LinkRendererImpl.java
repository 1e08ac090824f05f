/*
 * Renders one HTML anchor from a Link object: each attribute map entry is written first, then id,
 * title, href and class only when non-empty, then an optional icon, the escaped link text and an
 * external-link marker. The constructor copies link and showIcon out of ImplData after
 * __jamon_setOptionalArguments has filled in the default. renderNoFlush reads only those two final
 * fields, so one instance always renders the same link.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Link;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class LinkRendererImpl
  extends AbstractTemplateImpl
  implements LinkRenderer.Intf
{


  /**
   * Sets showIcon to true only when the caller never set it. A caller that explicitly passed false
   * keeps false, because getShowIcon__IsNotDefault is then true and the branch is skipped.
   */
  protected static LinkRenderer.ImplData __jamon_setOptionalArguments(LinkRenderer.ImplData p_implData)
  {
    if (!p_implData.getShowIcon__IsNotDefault())
    {
      p_implData.setShowIcon(true);
    }
    return p_implData;
  }

  public LinkRendererImpl(TemplateManager p_templateManager, LinkRenderer.ImplData p_implData)
  {
    // Defaults are applied inside the super call, before the fields below are read, so showIcon
    // sees the defaulted true rather than an unset false.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    link = p_implData.getLink();
    showIcon = p_implData.getShowIcon();
  }



  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<a");
    // Keys are written with HTML escaping, and values with STRICT_HTML because they sit inside
    // double quotes. The order of the attributes follows the map's own iteration order.
    for (Map.Entry<String, String> attr : link.getAttributesMap().entrySet()) {
      jamonWriter.write(" ");
      Escaping.HTML.write(StandardEmitter.valueOf(attr.getKey()), jamonWriter);
      jamonWriter.write("=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(attr.getValue()), jamonWriter);
      jamonWriter.write("\"");
    }
    // StringUtils.isEmpty treats null and "" alike, so a link with a null id writes no id
    // attribute at all rather than id="null".
    if (!StringUtils.isEmpty(link.getId())) {
      jamonWriter.write(" id=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(link.getId()), jamonWriter);
      jamonWriter.write("\"");
    }
    if (!StringUtils.isEmpty(link.getTitle())) {
      jamonWriter.write(" title=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(link.getTitle()), jamonWriter);
      jamonWriter.write("\"");
    }
    if (!StringUtils.isEmpty(link.getUrl())) {
      jamonWriter.write(" href=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(link.getUrl()), jamonWriter);
      jamonWriter.write("\"");
    }
    if (!StringUtils.isEmpty(link.getClazz())) {
      jamonWriter.write(" class=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(link.getClazz()), jamonWriter);
      jamonWriter.write("\"");
    }
    jamonWriter.write(">");
    // The icon needs both a non-empty icon class and showIcon. For example, iconClass "fa-home"
    // with showIcon false writes no <i> element, and showIcon true with a null icon class writes
    // none either.
    if (!StringUtils.isEmpty(link.getIconClass()) && showIcon) {
      jamonWriter.write(" <i aria-hidden=\"true\" class=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(link.getIconClass()), jamonWriter);
      jamonWriter.write("\"></i> ");
    }
    // The visible text goes between the tags with HTML escaping, so markup in the text shows up as
    // literal characters.
    Escaping.HTML.write(StandardEmitter.valueOf(link.getText()), jamonWriter);
    // Links opening in another target get an external-link marker
    if (link.getAttributesMap().get("target") != null) {
      jamonWriter.write("<i class=\"externalLink\" aria-hidden=\"true\"></i>");
    }
    jamonWriter.write("</a>");
  }

  /**
   * Set once in the constructor from ImplData and read by every render.
   */
  private final Link link;
  /**
   * Already defaulted to true unless the caller set it, so it is never left unset.
   */
  private final boolean showIcon;

}
