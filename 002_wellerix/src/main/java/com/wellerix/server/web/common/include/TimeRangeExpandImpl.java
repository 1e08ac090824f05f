/*
 * Renders a single link labeled with the given or default text. Clicking it publishes an
 * 'expandTimeRangeSelection' event through jQuery instead of navigating.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.I18n;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class TimeRangeExpandImpl
  extends org.jamon.AbstractTemplateImpl
  implements TimeRangeExpand.Intf
{
  /**
   * Substitutes the translated default message only when setText was never called on the proxy.
   */
  protected static TimeRangeExpand.ImplData __jamon_setOptionalArguments(TimeRangeExpand.ImplData p_implData)
  {
    if(! p_implData.getText__IsNotDefault())
    {
      p_implData.setText(I18n.t("message.tryExpandTimeRangeSelection"));
    }
    return p_implData;
  }
  
  public TimeRangeExpandImpl(org.jamon.TemplateManager p_templateManager, TimeRangeExpand.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    text = p_implData.getText();
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<a class=\"expandRangeSelection\" title=\"");
    // The same text appears twice: strictly HTML-escaped in the title attribute, and HTML-escaped
    // in the link body.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(text), jamonWriter);
    // The onclick handler returns false, which stops the browser from following the "#" href after
    // the event is published.
    jamonWriter.write("\" href=\"#\" onclick=\"jQuery.publish('expandTimeRangeSelection'); return false;\">");
    Escaping.HTML.write(StandardEmitter.valueOf(text), jamonWriter);
    jamonWriter.write("</a>\n");

  }

  private final String text;
}
