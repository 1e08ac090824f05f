/*
 * Writes the markup for the charts error and warning panel: two collapsible alert blocks, each
 * with an empty feedback list. A script follows that attaches a QueryFeedback object to each block
 * once the page is ready. Headings are localized through I18n.t and HTML-escaped before writing.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ChartsErrorsAndWarningsImpl
  extends AbstractTemplateImpl
  implements ChartsErrorsAndWarnings.Intf
{
  /**
   * Returns the data unchanged, because the template declares no optional arguments to fill in.
   */
  protected static ChartsErrorsAndWarnings.ImplData __jamon_setOptionalArguments(ChartsErrorsAndWarnings.ImplData p_implData)
  {
    return p_implData;
  }

  public ChartsErrorsAndWarningsImpl(TemplateManager p_templateManager, ChartsErrorsAndWarnings.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  public void renderNoFlush(final Writer jamonWriter) throws IOException
  {
    // Each block carries both a collapse link and an expand link under the same localized label.
    jamonWriter.write("<div class=\"query-feedback query-errors alert alert-error alert-block\">\n    <h4>\n        <a href=\"#\" class=\"collapse-link\">\n            <i class=\"icon-chevron-down\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.errors")), jamonWriter);
    jamonWriter.write("\n        </a>\n        <a href=\"#\" class=\"expand-link\">\n            <i class=\"icon-chevron-right\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.errors")), jamonWriter);
    // The warnings block mirrors the errors block. It differs only in its query-warnings class,
    // its lack of alert-error and its label key.
    jamonWriter.write("\n        </a>\n    </h4>\n    <ul class=\"feedback-list\"></ul>\n</div>\n<div class=\"query-feedback query-warnings alert alert-block\">\n    <h4>\n        <a href=\"#\" class=\"collapse-link\">\n            <i class=\"icon-chevron-down\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.warnings")), jamonWriter);
    jamonWriter.write("\n        </a>\n        <a href=\"#\" class=\"expand-link\">\n            <i class=\"icon-chevron-right\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.warnings")), jamonWriter);
    // The script's container selectors .query-errors and .query-warnings must match the block
    // classes written above. The message names chartErrorsChanged and chartWarningsChanged are
    // handed to each QueryFeedback as given.
    jamonWriter.write("\n        </a>\n    </h4>\n    <ul class=\"feedback-list\"></ul>\n</div>\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/charts/QueryFeedback\"\n], function(QueryFeedback) {\n    jQuery(function() {\n        var errors = new QueryFeedback({\n            'container': '.query-errors',\n            'message': 'chartErrorsChanged'\n        });\n        var warnings = new QueryFeedback({\n            'container': '.query-warnings',\n            'message': 'chartWarningsChanged'\n        });\n    });\n});\n</script>\n");
  }

}
