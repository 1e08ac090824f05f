/*
 * Renders an HTML fragment for a search result summary: the HTML-escaped content text and, only
 * when a Throwable is present, a localized expander link plus a hidden block filled by a
 * RenderException child template. The constructor copies both values from the ImplData passed in,
 * and renderNoFlush writes the markup without flushing the writer.
 */
package com.wellerix.server.web.cmf.events;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.RenderException;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class EventSearchSimpleResultImpl
  extends AbstractTemplateImpl
  implements EventSearchSimpleResult.Intf
{
  /**
   * This template has no optional arguments, so the data is returned unchanged; the constructor
   * still runs it before handing the data to the superclass.
   */
  protected static EventSearchSimpleResult.ImplData __jamon_setOptionalArguments(EventSearchSimpleResult.ImplData p_implData)
  {
    return p_implData;
  }
  public EventSearchSimpleResultImpl(TemplateManager p_templateManager, EventSearchSimpleResult.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    content = p_implData.getContent();
    t = p_implData.getT();
  }
  private final String content;
  private final Throwable t;

  @Override public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"resultsInnerContainer\">\n    <div class=\"resultsSummary\">\n        ");
    Escaping.HTML.write(StandardEmitter.valueOf(content), jamonWriter);
    jamonWriter.write("\n        ");
    // The same null check guards both the link here and the hidden message block below, so the
    // expander appears only when there is an error to show.
    if (t != null)
    {
      jamonWriter.write("\n            <a href='#' class='exceptionExpander'>(");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.fullErrorMessage")), jamonWriter);
      jamonWriter.write(")</a>\n        ");
    } // end if
    jamonWriter.write("\n    </div>\n</div>\n\n");
    if (t != null)
    {
      jamonWriter.write("\n    <div class='exceptionMessage hidden'>\n        ");
      RenderException _jamon_p1 = null;
      RenderException _jamon_child1 = new RenderException(getTemplateManager());
      _jamon_p1 = _jamon_child1;
      _jamon_p1.renderNoFlush(jamonWriter, t, null);
      jamonWriter.write("\n    </div>\n");
    } // end if
    jamonWriter.write("\n");
  }
}
