/*
 * Writes a status as one outer span holding an optional icon span and an optional text part. The
 * outer span's class is the status's string form followed by "DisplayStatus". The constructor
 * fills in the optional defaults first, then copies every argument into final fields.
 * renderNoFlush resolves the label once through I18n from the status's resourceId, and that label
 * serves as both the tooltip and the visible text.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;

/**
 * Renders {@code <span class="STATUSDisplayStatus">} holding an icon (sized by the iconSize class,
 * with the status label as tooltip unless showTitle is false) and the label, preceded by the count
 * when one is given.
 */
public class DisplayStatusAndIconImpl
  extends AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.DisplayStatusAndIcon.Intf
{
  protected static DisplayStatusAndIcon.ImplData __jamon_setOptionalArguments(DisplayStatusAndIcon.ImplData p_implData)
  {
    // Unset flags default to true; no icon size and no count by default.
    if(! p_implData.getShowIcon__IsNotDefault())
    {
      p_implData.setShowIcon(true);
    }
    if(! p_implData.getShowText__IsNotDefault())
    {
      p_implData.setShowText(true);
    }
    if(! p_implData.getShowTitle__IsNotDefault())
    {
      p_implData.setShowTitle(true);
    }
    return p_implData;
  }

  public DisplayStatusAndIconImpl(org.jamon.TemplateManager p_templateManager, DisplayStatusAndIcon.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    status = p_implData.getStatus();
    iconSize = p_implData.getIconSize();
    count = p_implData.getCount();
    showIcon = p_implData.getShowIcon();
    showText = p_implData.getShowText();
    showTitle = p_implData.getShowTitle();
  }

  @Override public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // The label is looked up on every render, even when showIcon and showText are both false and
    // nothing uses it.
    String label = I18n.t(status.resourceId);
    jamonWriter.write("<span class=\"");
    // The suffix is appended with no space, so a status whose string form is OK gives the class
    // "OKDisplayStatus".
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(status), jamonWriter);
    jamonWriter.write("DisplayStatus\">");
    if (showIcon) {
      jamonWriter.write("<span class=\"");
      if (showTitle) {
        jamonWriter.write("showTooltip ");
      }
      jamonWriter.write("icon");
      // A null iconSize leaves the class as "icon" or "showTooltip icon"; otherwise it follows a
      // space, as in "showTooltip icon large".
      if (iconSize != null) {
        jamonWriter.write(" ");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(iconSize), jamonWriter);
      }
      jamonWriter.write("\"");
      if (showTitle) {
        jamonWriter.write(" title=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(label), jamonWriter);
        jamonWriter.write("\"");
      }
      jamonWriter.write("></span>");
    }
    if (showText) {
      // The count is written only together with the text, so showText false hides it as well; a
      // count of 3 with label X renders "3 X".
      if (count != null) {
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(count.intValue()), jamonWriter);
        jamonWriter.write(" ");
      }
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(label), jamonWriter);
    }
    jamonWriter.write("</span>");
  }

  private final DisplayStatus status;

  private final String iconSize;

  private final Integer count;

  private final boolean showIcon;

  private final boolean showText;

  private final boolean showTitle;
}
