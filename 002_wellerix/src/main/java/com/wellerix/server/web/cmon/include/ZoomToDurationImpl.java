/*
 * Writes a zoom-to-duration button and a script that loads a client-side module for it. The script
 * passes the activity's submit and finish times as start and end dates when they are known. Its
 * only input is the display context captured at construction.
 */
package com.wellerix.server.web.cmon.include;

import com.wellerix.cmon.NozzleIPCWrapper;
import com.wellerix.server.web.cmon.ActivityMetricColumnSet;
import com.wellerix.server.web.common.I18n;

import org.joda.time.Instant;

public class ZoomToDurationImpl
  extends org.jamon.AbstractTemplateImpl
  implements ZoomToDuration.Intf
{
  private final NozzleIPCWrapper.DisplayContext context;
  
  protected static ZoomToDuration.ImplData __jamon_setOptionalArguments(ZoomToDuration.ImplData p_implData)
  {
    return p_implData;
  }
  public ZoomToDurationImpl(org.jamon.TemplateManager p_templateManager, ZoomToDuration.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));

    context = p_implData.getContext();
  }
  
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Either timestamp may be null; a null one leaves its date option unset rather than writing a
    // placeholder.
    Instant startTime = ActivityMetricColumnSet.SUBMIT_TIME.getTimestamp(context);
    Instant endTime = ActivityMetricColumnSet.FINISH_TIME.getTimestamp(context);
    jamonWriter.write("<button data-bind=\"disabled: isDisabled, click: onclick, attr: { title: getTitle }\" class=\"btn zoomToDuration\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.zoomToDuration")), jamonWriter);
    jamonWriter.write("</button>\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmon/include/ZoomToDuration\"\n], function(ZoomToDuration) {\n    jQuery(function($){\n        var options = {\n            container: \".zoomToDuration\"\n        };\n\n        ");
    if (startTime != null)
    {
      jamonWriter.write("\n        options.startDate = new Date(");
      // The value is epoch milliseconds, so a start of 1000 writes options.startDate = new
      // Date(1000); digits pass through HTML escaping unchanged.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(startTime.getMillis()), jamonWriter);
      jamonWriter.write(");\n        ");
    }
    jamonWriter.write("\n\n        ");
    if (endTime != null)
    {
      jamonWriter.write("\n        options.endDate = new Date(");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(endTime.getMillis()), jamonWriter);
      jamonWriter.write(");\n        ");
    }
    // The module is constructed only after the options are complete, inside the jQuery ready
    // callback.
    jamonWriter.write("\n\n        var module = new ZoomToDuration(options);\n    });\n});\n</script>\n");
  }
  
}
