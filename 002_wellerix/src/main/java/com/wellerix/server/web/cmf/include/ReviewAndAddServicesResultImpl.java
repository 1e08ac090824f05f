/*
 * Writes a container div holding one empty div per created service ID, with each ID exposed in a
 * data-service-id attribute.
 */
package com.wellerix.server.web.cmf.include;

import java.util.Collection;

public class ReviewAndAddServicesResultImpl 
  extends org.jamon.AbstractTemplateImpl
  implements ReviewAndAddServicesResult.Intf
{

  protected static ReviewAndAddServicesResult.ImplData __jamon_setOptionalArguments(ReviewAndAddServicesResult.ImplData p_implData)
  {
    return p_implData;
  }
  
  public ReviewAndAddServicesResultImpl(org.jamon.TemplateManager p_templateManager, ReviewAndAddServicesResult.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    createdServiceIds = p_implData.getCreatedServiceIds();
  }
  
  private final Collection<Long> createdServiceIds;
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"accept-changes-table-update-success\">\n    ");
    // IDs appear in the collection's iteration order. An empty collection yields only the outer
    // div, and a null one throws NullPointerException here.
    for (Long serviceId : createdServiceIds) {
      jamonWriter.write("\n        <div class=\"created-service-id\" data-service-id=\"");
      // STRICT_HTML escaping fits a value placed inside a quoted attribute.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( serviceId ), jamonWriter);
      jamonWriter.write("\"></div>\n    ");
    }
    jamonWriter.write("\n</div>\n");
  }
}
