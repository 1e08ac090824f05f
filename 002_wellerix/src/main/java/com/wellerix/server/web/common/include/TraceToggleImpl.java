/*
 * Emits two anchors and an inline script. On page load the script fetches the current trace state
 * from a debug URL and labels the toggle On or Off. Clicking the toggle sends the opposite value
 * as a query parameter and relabels it at once, without waiting for the reply. The second anchor
 * posts to a trace-buffer URL and publishes the response as an alert.
 */
package com.wellerix.server.web.common.include;

public class TraceToggleImpl extends org.jamon.AbstractTemplateImpl
  implements TraceToggle.Intf
{


  protected static TraceToggle.ImplData __jamon_setOptionalArguments(TraceToggle.ImplData options)
  {
    return options;
  }

  public TraceToggleImpl(org.jamon.TemplateManager p_templateManager, TraceToggle.ImplData options)
  {
    super(p_templateManager, __jamon_setOptionalArguments(options));
  }

  @Override
  @SuppressWarnings({ "rawtypes", "unchecked", "unused" })
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The click handler derives the new value from the label text; for example, "Toggle Trace
    // (Off)" sends value=true and relabels to On. The label strings in the anchor, in toggleState
    // and in the comparison must therefore stay identical.
    jamonWriter.write("<a name=\"traceState\" id=\"traceState\">Toggle Trace (Off)</a>\n<a name=\"showTraceBuffer\" id=\"showTraceBuffer\">Show Trace Dialog</a>\n<script type=\"text/javascript\">\nrequire([ \"cloudera/Util\" ], function(Util) {\n    jQuery(function($) {\n\n        var traceBufferUrl = \"/cmf/debug/dumpTraceBuffer\";\n        var url = \"/cmf/debug/trace\";\n\n        $.get(url, function(response){\n            var value = Util.filterError(response);\n            toggleState(value);\n        });\n\n        var toggleState = function(value) {\n            if (value === \"true\") {\n                $(\"#traceState\").text(\"Toggle Trace (On)\");\n            } else {\n                $(\"#traceState\").text(\"Toggle Trace (Off)\");\n            }\n        };\n\n        $(\"#traceState\").click(function() {\n            var value = $(this).text() === \"Toggle Trace (Off)\" ? \"true\" : \"false\";\n            $.get(url + \"?value=\" + value);\n            toggleState(value);\n        });\n\n        $(\"#showTraceBuffer\").click(function(evt){\n        \t$.post(traceBufferUrl, function(response) {\n                $.publish(\"showAlert\", [Util.filterError(response), \"Trace Buffer\"]);\n        \t});\n            if (evt) {\n                evt.preventDefault();\n            }\n        });\n    });\n\n});\n</script>\n");
  }

}
