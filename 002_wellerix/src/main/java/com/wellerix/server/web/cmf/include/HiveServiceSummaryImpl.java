/*
 * Renders the items as a description list through DescriptionListRenderer, followed by a newline.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.LabelDescriptionAndLink;
import com.wellerix.server.web.common.include.DescriptionListRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class HiveServiceSummaryImpl extends AbstractTemplateImpl implements HiveServiceSummary.Intf
{
  
  /**
   * There are no optional arguments, so the ImplData passes through unchanged.
   */
  protected static HiveServiceSummary.ImplData __jamon_setOptionalArguments(HiveServiceSummary.ImplData p_ImplData)
  {
    return p_ImplData;
  }
  
  public HiveServiceSummaryImpl(TemplateManager p_TemplateManager, HiveServiceSummary.ImplData p_ImplData)
  {
    super(p_TemplateManager,  __jamon_setOptionalArguments(p_ImplData));
    // The items are read once here and handed as given to the description list renderer.
    items = p_ImplData.getItems();
  }
  
  private final List<LabelDescriptionAndLink> items;
  
  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    
      DescriptionListRenderer descriptionListRenderer = new DescriptionListRenderer(getTemplateManager());
    
    descriptionListRenderer.renderNoFlush(jamonWriter, items);
    jamonWriter.write("\n");
  }
  
}
