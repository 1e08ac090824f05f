/*
 * Writes an empty div with id "audit", followed by a script. Once the page is ready, the script
 * creates a TimeControlledContent module that loads the "auditTable" URL into that div. The start
 * and end of the time range, the offset and the limit are fixed in the constructor and emitted as
 * the module's URL parameters.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.TimeRange;

public class AuditTableAjaxImpl
  extends org.jamon.AbstractTemplateImpl
  implements AuditTableAjax.Intf
{
  /**
   * This template has no optional arguments, so the data is returned as it came in.
   */
  protected static AuditTableAjax.ImplData __jamon_setOptionalArguments(AuditTableAjax.ImplData p_implData)
  {
    return p_implData;
  }
  
  public AuditTableAjaxImpl(org.jamon.TemplateManager p_templateManager, AuditTableAjax.ImplData p_implData)
  {
    // The optional-argument step has to run inside the super call because it is the data handed to
    // the base class.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    timeRange = p_implData.getTimeRange();
    offset = p_implData.getOffset();
    limit = p_implData.getLimit();
  }
  
  private final TimeRange timeRange;
  private final int offset;
  private final int limit;

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    String tableUrl = "auditTable";
    // One containerId value feeds the div id, the containerId parameter and the "#audit" selector,
    // so the script always targets the div written just above it.
    String containerId = "audit";
    jamonWriter.write("<div id=\"");
    // The id sits in an HTML attribute and gets strict HTML escaping, while values inside
    // JavaScript string quotes further down use JavaScript escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(containerId), jamonWriter);
    jamonWriter.write("\"></div>\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/chart/TimeControlledContent\"\n], function(TimeControlledContent) {\n\n    jQuery(function($){\n        var urlParams = {\n            startTime: ");
    // The start time, end time, offset and limit are written without quotes, so each must print as
    // a bare JavaScript literal; for example offset 0 and limit 25 become "offset: 0," and "limit:
    // 25,".
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(timeRange.getStartTime()), jamonWriter);
    jamonWriter.write(",\n            endTime: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(timeRange.getEndTime()), jamonWriter);
    jamonWriter.write(",\n            offset: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(offset), jamonWriter);
    jamonWriter.write(",\n            limit: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(limit), jamonWriter);
    jamonWriter.write(",\n            containerId: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(containerId), jamonWriter);
    jamonWriter.write("\"\n        };\n\n        var options = {\n            url: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(tableUrl), jamonWriter);
    jamonWriter.write("\",\n            urlParams: urlParams,\n            updateOnPageLoad: true,\n            containerSelector: \"#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(containerId), jamonWriter);
    jamonWriter.write("\"\n        };\n\n        var module = new TimeControlledContent(options);\n    });\n\n});\n</script>\n");
  }
}
