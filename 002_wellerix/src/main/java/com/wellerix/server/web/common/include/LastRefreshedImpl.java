/*
 * Writes a localized last-refreshed label together with the current time, formatted when the
 * template renders, plus a script that later replaces that time. The script subscribes to an
 * updateLastRefreshed event and writes the received text into the time span. When a modal is
 * visible, the update is limited to that modal, so the page behind it is left as is.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import org.joda.time.Instant;

public class LastRefreshedImpl
  extends org.jamon.AbstractTemplateImpl
  implements LastRefreshed.Intf
{

  protected static LastRefreshed.ImplData __jamon_setOptionalArguments(final LastRefreshed.ImplData p_implData)
  {
    // The template has no optional arguments, so nothing is defaulted.
    return p_implData;
  }

  public LastRefreshedImpl(org.jamon.TemplateManager p_templateManager, LastRefreshed.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<span class=\"lastRefreshed\">\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.lastRefreshed")), jamonWriter);
    jamonWriter.write(": <span class=\"time\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.humanizeDateTimeMediumAndTZ(new Instant())), jamonWriter);
    jamonWriter.write("</span>\n</span>\n\n<script type=\"text/javascript\">\nrequire([ \"cloudera/common/Humanize\" ], function(Humanize){\n\tjQuery(function($) {\n        $.subscribe(\"updateLastRefreshed\", function(text) {\n            var $modal = $(\".modal\");\n            if ($modal.is(\":visible\")) {\n                $modal.find(\".lastRefreshed .time\").html(text);\n            } else {\n                $(\".lastRefreshed .time\").html(text);\n            }\n        });\n\t});\n});\n</script>\n");
  }
}
