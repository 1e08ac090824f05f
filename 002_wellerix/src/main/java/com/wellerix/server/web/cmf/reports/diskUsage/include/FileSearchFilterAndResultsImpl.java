/*
 * Writes the whole search panel by rendering five nested templates in order: path selector, report
 * links, search filter, quota edit dialog and search results. Each is wrapped in a Knockout with
 * block that binds it to a view-model property. The three arguments are copied from ImplData into
 * final fields at construction, and only the results template uses them.
 */
package com.wellerix.server.web.cmf.reports.diskUsage.include;

public class FileSearchFilterAndResultsImpl
  extends org.jamon.AbstractTemplateImpl
  implements FileSearchFilterAndResults.Intf
{

    protected static FileSearchFilterAndResults.ImplData __jamon_setOptionalArguments(FileSearchFilterAndResults.ImplData p_implData)
    {
      return p_implData;
    }

  
  
  public FileSearchFilterAndResultsImpl(org.jamon.TemplateManager p_templateManager, FileSearchFilterAndResults.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    footnote = p_implData.getFootnote();
    showParent = p_implData.getShowParent();
    hasAdminAuthority = p_implData.getHasAdminAuthority();
  }

  
  
  
  
  private final String footnote;
  private final boolean showParent;
  private final boolean hasAdminAuthority;
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"browse-filters cmf-search-panel form-inline\">\n  <!-- ko with: filePathSelector -->\n  ");
    {
      // Nested templates share this template manager and use renderNoFlush, so the outer caller
      // controls flushing. No inputId is set here, so the selector falls back to its default id.
      FilePathSelector filePathSelector = new FilePathSelector(getTemplateManager());
      filePathSelector.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n  <!-- /ko -->\n\n  <br/>\n\n  <!-- ko with: fileSearchFilter -->\n  ");
    {
      HdfsReportLinks hdfsReportLinks = new HdfsReportLinks(getTemplateManager());
      hdfsReportLinks.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n  ");
    {
      FileSearchFilter fileSearchFilter = new FileSearchFilter(getTemplateManager());
      fileSearchFilter.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n  <!-- /ko -->\n</div>\n\n<!-- ko with: quotaEditDialog -->\n");
    {
      QuotaEditDialog3 quotaEditDialog = new QuotaEditDialog3(getTemplateManager());
      quotaEditDialog.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n<!-- /ko -->\n\n");
    {
      FileSearchResults fileSearchResults = new FileSearchResults(getTemplateManager());
      // showParent is optional on FileSearchResults, so it must be set on the proxy before
      // renderNoFlush, which takes only the required footnote and hasAdminAuthority.
      fileSearchResults.setShowParent(showParent);
      fileSearchResults.renderNoFlush(jamonWriter, footnote, hasAdminAuthority);
    }
    jamonWriter.write("\n");
  }
  
}
