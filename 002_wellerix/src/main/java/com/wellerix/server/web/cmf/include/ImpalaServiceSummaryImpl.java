/*
 * Writes the Impala service summary. It emits a paragraph holding the localized connection-string
 * description, then the item list, written through DescriptionListRenderer into the same writer.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.LabelDescriptionAndLink;
import com.wellerix.server.web.common.include.DescriptionListRenderer;

import java.util.List;

public class ImpalaServiceSummaryImpl
  extends org.jamon.AbstractTemplateImpl
  implements ImpalaServiceSummary.Intf
{

  private final List<LabelDescriptionAndLink> items;

  /**
   * There are no optional arguments, so the ImplData is returned unchanged.
   */
  protected static ImpalaServiceSummary.ImplData __jamon_setOptionalArguments(ImpalaServiceSummary.ImplData p_implData)
  {

    return p_implData;
  }
  public ImpalaServiceSummaryImpl(org.jamon.TemplateManager p_templateManager, ImpalaServiceSummary.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    items = p_implData.getItems();
  }
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>");
    // Escaping.NONE writes the localized message as raw markup, so any HTML in the message text
    // reaches the page as it is.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( 
	I18n.t("message.impala.connectionString.desc") 
	), jamonWriter);
    jamonWriter.write("</p>\n");
    DescriptionListRenderer descriptionListRenderer = new DescriptionListRenderer(getTemplateManager());
    // renderNoFlush leaves flushing to the caller, such as ImpalaServiceSummary.render.
    descriptionListRenderer.renderNoFlush(jamonWriter, items);
    jamonWriter.write("\n\n");
  }

}
