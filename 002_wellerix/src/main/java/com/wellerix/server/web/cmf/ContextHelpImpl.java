/*
 * Renders a small "learn more" link that opens a popover. The fragment is the popover body, and
 * the title plus a close control is its heading. The link label defaults to the translated
 * "label.learnMore" when none was set.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ContextHelpImpl
  extends AbstractTemplateImpl
  implements ContextHelp.Intf
{


  /**
   * Checks the flag, not null, so only an unset placeholder gets the default.
   */
  protected static ContextHelp.ImplData __jamon_setOptionalArguments(ContextHelp.ImplData p_implData)
  {
    if (!p_implData.getPlaceholderText__IsNotDefault())
    {
      p_implData.setPlaceholderText(I18n.t("label.learnMore"));
    }
    return p_implData;
  }

  public ContextHelpImpl(TemplateManager p_templateManager, ContextHelp.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    title = p_implData.getTitle();
    text = p_implData.getText();
    placeholderText = p_implData.getPlaceholderText();
  }
  
  private final String title;
  private final ContextHelp.Fragment_text text;
  private final String placeholderText;
  @Override
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
  
      jamonWriter.write("<a class=\"small\" rel=\"popover\" data-trigger=\"manual\" data-html=\"true\" data-placement=\"right\" data-content=\"");
    // The fragment writes straight into the data-content attribute with no escaping here.
    text.renderNoFlush(jamonWriter);
      jamonWriter.write("\"\n    data-original-title=\"");
    // The heading markup is strict-escaped as a whole so it fits in the attribute. The browser
    // decodes it back when the popover reads the attribute.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( title+ "<a class=\"popover-close close\">x</a>"), jamonWriter);
      jamonWriter.write("\">\n    ");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( placeholderText), jamonWriter);
      jamonWriter.write("</a>");
    return;
  }
}
