/*
 * Writes the breadcrumb bar as an HTML list. Each link is handed to its own Breadcrumb template,
 * and a right-aligned placeholder for the selected time range label can be added at the end.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Link;

import java.util.List;

public class BreadcrumbsImpl
  extends org.jamon.AbstractTemplateImpl
implements Breadcrumbs.Intf
{
  
  // Applies defaults for optional arguments the caller did not set
  protected static Breadcrumbs.ImplData __jamon_setOptionalArguments(Breadcrumbs.ImplData p_implData)
  {
    // The defaults are a null list and false. A caller that sets nothing gets a bar with one blank
    // item and no time range placeholder.
    if(!p_implData.getBreadcrumbs__IsNotDefault())
    {
      p_implData.setBreadcrumbs(null);
    }
    if(!p_implData.getIncludeTimeRange__IsNotDefault())
    {
      p_implData.setIncludeTimeRange(false);
    }
    return p_implData;
  }
  
  public BreadcrumbsImpl(org.jamon.TemplateManager p_templateManager, Breadcrumbs.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    breadcrumbs = p_implData.getBreadcrumbs();
    includeTimeRange = p_implData.getIncludeTimeRange();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<ul class=\"breadcrumb\">\n    ");
    // A null list and an empty list render the same single non-breaking-space item.
    if ( breadcrumbs == null || breadcrumbs.isEmpty() )
    {
      jamonWriter.write("\n        <li>&nbsp;</li>\n    ");
    }
    else
    {
      jamonWriter.write("\n        ");
      for (Link breadcrumb : breadcrumbs) {
        // Each link gets its own Breadcrumb proxy built on this template's manager. renderNoFlush
        // leaves flushing to whoever renders this bar.
        Breadcrumb breadcrumbTemplate = new Breadcrumb(getTemplateManager());
        breadcrumbTemplate.renderNoFlush(jamonWriter, breadcrumb);
      }
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n\n    ");
    if (includeTimeRange)
    {
      jamonWriter.write("\n\t    <li class=\"pull-right\"><span class=\"selectedTimeRangeLabel\"></span></li>\n\t");
    }
    jamonWriter.write("\n</ul>\n");
  }
  
  private final List<Link> breadcrumbs;
  private final boolean includeTimeRange;
}
