/*
 * Writes a fixed, empty list element that client-side code fills in. The data-bind attribute
 * repeats the script template named ListBuilderTemplate for each entry of values, so the page must
 * also include ListBuilderTemplate's output.
 */
package com.wellerix.server.web.common.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class ListBuilderImpl
  extends AbstractTemplateImpl
  implements ListBuilder.Intf
{


  /**
   * The template has no arguments, so there is nothing to default.
   */
  protected static ListBuilder.ImplData __jamon_setOptionalArguments(ListBuilder.ImplData p_implData)
  {
    return p_implData;
  }

  public ListBuilderImpl(TemplateManager p_templateManager, ListBuilder.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }



  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // Static text with no escaping step, because nothing here comes from the caller.
    jamonWriter.write("<ul class=\"list-unstyled unstyled ListBuilder cui-add-remove-list\" data-bind=\"template: {name: 'ListBuilderTemplate', foreach: values}\">\n</ul>\n");
  }

}
