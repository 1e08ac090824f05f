/*
 * Writes the chart builder page's wrapper div. Its data-* attributes carry the view, subject,
 * metric, return URL, context and plot, and the search form is nested inside it. The constructor
 * copies every argument from ImplData into final fields after defaults are applied. The ChartsBase
 * layout then calls child_render_3.
 */
package com.wellerix.server.web.cmf.charts;

import java.util.Map;
import com.wellerix.enterprise.JsonUtil;

public class ChartsSearchPageImpl
  extends com.wellerix.server.web.cmf.charts.ChartsBaseImpl
  implements ChartsSearchPage.Intf
{
  /**
   * Only the base layout's defaults apply here. The optional values of this page have none and
   * stay null when unset.
   */
  protected static ChartsSearchPage.ImplData __jamon_setOptionalArguments(ChartsSearchPage.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.charts.ChartsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  /**
   * The arguments are copied once, at construction, so the render works from these fields and not
   * from the proxy's data.
   */
  public ChartsSearchPageImpl(org.jamon.TemplateManager p_templateManager, ChartsSearchPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    plot = p_implData.getPlot();
    viewDisplayName = p_implData.getViewDisplayName();
    viewName = p_implData.getViewName();
    mode = p_implData.getMode();
    context = p_implData.getContext();
    subject = p_implData.getSubject();
    metric = p_implData.getMetric();
    returnUrl = p_implData.getReturnUrl();
  }

  private final Plot plot;
  private final String viewDisplayName;
  private final String viewName;
  private final String mode;
  private final Map<String,String> context;
  private final String subject;
  private final String metric;
  private final String returnUrl;

  /**
   * Every attribute value goes through STRICT_HTML escaping, which also escapes quotes. The JSON
   * in data-context and data-plot thus stays inside its double-quoted attribute.
   */
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"ChartsSearchPage\"");
    jamonWriter.write(" data-view-name=\"");
    // A null becomes an empty attribute value so the attribute is always present.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(viewName == null ? "" : viewName), jamonWriter);
    jamonWriter.write("\"");
    jamonWriter.write(" data-view-display-name=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(viewDisplayName == null ? "" : viewDisplayName), jamonWriter);
    jamonWriter.write("\"");
    jamonWriter.write(" data-subject=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(subject == null ? "" : subject), jamonWriter);
    jamonWriter.write("\"");
    jamonWriter.write(" data-metric=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(metric == null ? "" : metric), jamonWriter);
    jamonWriter.write("\"");
    jamonWriter.write(" data-return-url=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(returnUrl == null ? "" : returnUrl), jamonWriter);
    jamonWriter.write("\"");
    jamonWriter.write(" data-context=\"");
    // A missing context is written as "{}", so the attribute always holds a JSON object.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(context == null ? "{}" : JsonUtil.valueAsString(context)), jamonWriter);
    jamonWriter.write("\"");
    jamonWriter.write(" data-plot=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(JsonUtil.valueAsString(plot)), jamonWriter);
    jamonWriter.write("\"");
    jamonWriter.write(">\n");
    // The nested form gets the mode as it is, even when it is null, and renders inside the open
    // div.
    ChartsSearch chartsSearch = new ChartsSearch(getTemplateManager());
    chartsSearch.renderNoFlush(jamonWriter, mode);
    jamonWriter.write("\n</div>\n");
  }
}
