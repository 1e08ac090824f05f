/*
 * Writes the script that defines createAnyChartStock, choosing its body from a feature check made
 * on each render. When CMON is enabled, it loads the stock-chart library from a versioned static
 * directory, and the function returns a new chart bound to that directory's swf. Otherwise the
 * function only shows a localized alert and returns undefined. It uses the same window flag as
 * AnyChartJSImpl, so the alert appears at most once per page, whichever of the two functions is
 * called first.
 */
package com.wellerix.server.web.common.charts;

import com.wellerix.cmf.ProductState;
import com.wellerix.server.web.common.I18n;

public class AnyChartStockJSImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.common.charts.AnyChartStockJS.Intf
{
  /**
   * There are no optional arguments, so this returns its input unchanged.
   */
  protected static com.wellerix.server.web.common.charts.AnyChartStockJS.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.common.charts.AnyChartStockJS.ImplData p_implData)
  {
    return p_implData;
  }

  public AnyChartStockJSImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.common.charts.AnyChartStockJS.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }


  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
     // The feature is checked at every render, not once per process.
     if (ProductState.hasFeature(ProductState.Feature.CMON)) { 
    jamonWriter.write("\n" +
    "");
       // A single variable builds both paths, so the script and the swf always share one version
       // directory.
       String AnyChartStockVersion = "1.6.1";
    jamonWriter.write("<script type=\"text/javascript\" src=\"/static/ext/AnyStock/");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( AnyChartStockVersion ), jamonWriter);
    jamonWriter.write("/js/AnyChartStock.js\"></script>\n" +
    "<script type=\"text/javascript\">\n" +
    "function createAnyChartStock() {\n" +
    "    return new AnyChartStock(\"/static/ext/AnyStock/");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( AnyChartStockVersion ), jamonWriter);
    jamonWriter.write("/swf/AnyChartStock.swf\");\n" +
    "}\n" +
    "</script>\n" +
    "");
     } else { 
    jamonWriter.write("\n" +
    "<script type=\"text/javascript\">\n" +
    "function createAnyChartStock() {\n" +
    "    if (!window.requiresClouderaLicenseShown) {\n" +
    "        alert(\"");
    // The message text is localized and HTML-escaped before it goes into the JavaScript alert
    // string.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.requiresClouderaLicense") ), jamonWriter);
    jamonWriter.write("\");\n" +
    "        window.requiresClouderaLicenseShown = true;\n" +
    "    }\n" +
    "}\n" +
    "</script>\n" +
    "");
     } 
    // Both branches end in these trailing newlines.
    jamonWriter.write("\n" +
    "\n" +
    "");
  }

}
