/*
 * Writes the search filter form. The form holds the output of RulesBuilderTemplate, rendered
 * inline with the same template manager, followed by a search button. Knockout shows the form only
 * while showFilter is true.
 */
package com.wellerix.server.web.cmf.reports.diskUsage.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.RulesBuilderTemplate;

public class FileSearchFilterImpl
  extends org.jamon.AbstractTemplateImpl
  implements FileSearchFilter.Intf
{

    /**
     * Has nothing to default because this template has no optional arguments, so the data passes
     * through unchanged.
     */
    protected static FileSearchFilter.ImplData __jamon_setOptionalArguments(FileSearchFilter.ImplData p_implData)
    {
      return p_implData;
    }

  
  
  public FileSearchFilterImpl(org.jamon.TemplateManager p_templateManager, FileSearchFilter.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form class=\"form-inline file-search-filter-container\" data-bind=\"visible: showFilter\">\n  <div class=\"inlineBlock valignTop\">\n    <div class=\"controls\">\n      ");
    {
      RulesBuilderTemplate rulesBuilderTemplate = new RulesBuilderTemplate(getTemplateManager());
      rulesBuilderTemplate.renderNoFlush(jamonWriter);
    }
    // The button gets btn-primary styling and is enabled only while enableGenerateReportButton is
    // true. Clicking it calls search on the bound view model.
    jamonWriter.write("\n    </div>\n  </div>\n\n  <div class=\"inlineBlock valignTop\">\n    <button class=\"btn btn-default\" data-bind=\"css: { 'btn-primary' : enableGenerateReportButton }, enable: enableGenerateReportButton, click: search\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.search")), jamonWriter);
    jamonWriter.write("</button>\n  </div>\n</form>\n");
  }
  
}
