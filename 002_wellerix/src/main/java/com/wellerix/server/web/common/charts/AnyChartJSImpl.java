/*
 * Writes the script that defines createAnyChart, with the definition chosen by a feature check
 * made on each render. When CMON is enabled, it loads the library script from a versioned static
 * directory, and createAnyChart returns a new chart bound to the swf in that same directory.
 * Otherwise createAnyChart shows a localized alert once per page, guarded by a window flag, and
 * returns undefined, so chart scripts receive no chart object.
 */
package com.wellerix.server.web.common.charts;

import com.wellerix.cmf.ProductState;
import com.wellerix.server.web.common.I18n;

public class AnyChartJSImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.common.charts.AnyChartJS.Intf
{
  /**
   * There are no optional arguments, so the holder is returned unchanged.
   */
  protected static com.wellerix.server.web.common.charts.AnyChartJS.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.common.charts.AnyChartJS.ImplData p_implData)
  {
    return p_implData;
  }

  public AnyChartJSImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.common.charts.AnyChartJS.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }


  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
     // The feature is checked at render time, so the output can differ between renders.
     if (ProductState.hasFeature(ProductState.Feature.CMON)) { 
    jamonWriter.write("\n" +
    "");
       // One variable feeds both the script path and the swf path, so the two always come from the
       // same version directory.
       String AnyChartVersion = "6.0.9";
    jamonWriter.write("<script type=\"text/javascript\" src=\"/static/ext/AnyChart/");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( AnyChartVersion ), jamonWriter);
    jamonWriter.write("/js/AnyChart.js\"></script>\n" +
    "<script type=\"text/javascript\">\n" +
    "function createAnyChart() {\n" +
    "    return new AnyChart(\"/static/ext/AnyChart/");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( AnyChartVersion ), jamonWriter);
    jamonWriter.write("/swf/AnyChart.swf\");\n" +
    "}\n" +
    "</script>\n" +
    "");
     } else { 
    jamonWriter.write("\n" +
    "<script type=\"text/javascript\">\n" +
    "function createAnyChart() {\n" +
    "    if (!window.requiresClouderaLicenseShown) {\n" +
    "        alert(\"");
    // The message is looked up through I18n and HTML-escaped before it is placed inside the alert
    // string.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.requiresClouderaLicense") ), jamonWriter);
    jamonWriter.write("\");\n" +
    "        window.requiresClouderaLicenseShown = true;\n" +
    "    }\n" +
    "}\n" +
    "</script>\n" +
    "");
     } 
    jamonWriter.write("\n" +
    "");
  }

}
