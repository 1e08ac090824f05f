/*
 * Writes the markup for one chart: a div sized by width and height, followed by an inline script.
 * The script calls createAnyChart, which the page must already define (AnyChartJSImpl emits it),
 * and then loads data, adds a point-click listener, sets the size, draws the chart into the div
 * and stores it in a registry on window under its id. The constructor copies the five values out
 * of ImplData once, after unset optional arguments are made null, so renderNoFlush reads only
 * these final fields. When both data sources are given, xmlUrl is used.
 */
package com.wellerix.server.web.common.charts;

public class AnyChartImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.common.charts.AnyChart.Intf
{
  // Optional arguments that were never set default to null
  protected static com.wellerix.server.web.common.charts.AnyChart.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.common.charts.AnyChart.ImplData p_implData)
  {
    if(!(p_implData.getXmlUrl__IsNotDefault()))
    {
      p_implData.setXmlUrl(null);
    }
    if(!(p_implData.getXmlElemId__IsNotDefault()))
    {
      p_implData.setXmlElemId(null);
    }
    return p_implData;
  }

  public AnyChartImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.common.charts.AnyChart.ImplData p_implData)
  {
    // The super call must come first, so the defaulting runs inside its argument expression,
    // before the fields below read ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    width = p_implData.getWidth();
    height = p_implData.getHeight();
    xmlUrl = p_implData.getXmlUrl();
    xmlElemId = p_implData.getXmlElemId();
  }

  final private String id;
  final private String width;
  final private String height;
  final private String xmlUrl;
  final private String xmlElemId;

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Every value except xmlUrl is HTML-escaped, including ones placed inside JavaScript strings; id appears as
    // the div id, as the chart.write target and as the registry key, so all three match.
    jamonWriter.write("<div id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\" style=\"width:");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( width ), jamonWriter);
    jamonWriter.write("; height:");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( height ), jamonWriter);
    jamonWriter.write(";\"></div>\n" +
    "<script type=\"text/javascript\">\n" +
    "(function(){\n" +
    "var chart = createAnyChart();\n" +
    "\n" +
    "");
    // xmlUrl is checked first, so xmlElemId is ignored when both are set; when neither is set, the
    // script emits no data call at all.
    if( xmlUrl != null )
    {
      jamonWriter.write("\n" +
      "chart.setXMLFile(\"");
      writeJsString(xmlUrl, jamonWriter);
      jamonWriter.write("\");\n" +
      "");
    }
    else if( xmlElemId != null )
    {
      // xmlElemId becomes a jQuery id selector; the script reads that element's value, trims it
      // and passes it as the chart's XML data.
      jamonWriter.write("\n" +
      "var xmlData = jQuery.trim(jQuery(\"#");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( xmlElemId ), jamonWriter);
      jamonWriter.write("\").val());\n" +
      "console.log(xmlData);\n" +
      "chart.setData(xmlData);\n" +
      "");
    }
    jamonWriter.write("\n" +
    "\n" +
    "var onPointClick = function(e) {\n" +
    "\tconsole.log(e.data.YValue);\n" +
    "};\n" +
    "chart.addEventListener('pointClick', onPointClick);\n" +
    "chart.wMode = \"opaque\";\n" +
    "chart.width = \"");
    // These are the same strings used in the div style, so a width of "400px" appears both in the
    // CSS and in chart.width.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( width ), jamonWriter);
    jamonWriter.write("\";\n" +
    "chart.height = \"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( height ), jamonWriter);
    jamonWriter.write("\";\n" +
    "chart.write(\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\");\n" +
    "\n" +
    "// Register the chart with the global namespace\n" +
    "var cloudera = window.cloudera = window.cloudera || {};\n" +
    "cloudera.chart = cloudera.chart || {};\n" +
    "cloudera.chart.charts = cloudera.chart.charts || {};\n" +
    "cloudera.chart.charts[\"");
    // A later chart rendered with the same id replaces the earlier entry in the registry.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\"] = chart;\n" +
    "}());\n" +
    "</script>\n" +
    "");
  }

  // Writes a value for use inside a double-quoted JavaScript string within a script block.
  private static void writeJsString(String s, java.io.Writer w)
    throws java.io.IOException
  {
    for (char c : s.toCharArray())
    {
      if (c == '"' || c == '\'' || c == '\\' || c == '<' || c == '>' || c == '&'
          || c < 0x20 || c == (char) 0x2028 || c == (char) 0x2029)
      {
        w.write(String.format("\\u%04x", (int) c));
      }
      else
      {
        w.write(c);
      }
    }
  }

}
