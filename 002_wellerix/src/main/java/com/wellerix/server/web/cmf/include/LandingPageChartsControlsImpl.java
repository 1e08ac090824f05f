/*
 * Writes the controls shown above the landing-page charts: the shared time-range selector, a
 * dropdown that switches between the default and a custom chart view, and a script that hands a
 * reset URL to a ChartControls module. The constructor copies view, defaultView and context out of
 * the ImplData once, and renderNoFlush reads only those fields. Which menu entries appear depends
 * on defaultView and, in the custom case, on CurrentUser.isAdmin().
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.LinkRenderer;
import com.wellerix.server.web.common.include.TimeRangeSelection;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class LandingPageChartsControlsImpl
  extends org.jamon.AbstractTemplateImpl
  implements LandingPageChartsControls.Intf
{
  private final View view;
  private final boolean defaultView;
  private final Map<String, String> context;
  
  /**
   * The template has no optional arguments, so the ImplData is returned unchanged.
   */
  protected static LandingPageChartsControls.ImplData __jamon_setOptionalArguments(LandingPageChartsControls.ImplData p_implData)
  {
    return p_implData;
  }
  
  public LandingPageChartsControlsImpl(org.jamon.TemplateManager p_templateManager, LandingPageChartsControls.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    view = p_implData.getView();
    defaultView = p_implData.getDefaultView();
    context = p_implData.getContext();
  }
  
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    TimeRangeSelection timeRangeSelection = new TimeRangeSelection(getTemplateManager());
    timeRangeSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n    <div class=\"btn-group inlineBlock\">\n        <button class=\"btn btn-mini dropdown-toggle\" data-toggle=\"dropdown\">\n            <i class=\"icon-edit\"></i> <span class=\"caret\"></span>\n        </button>\n        <ul class=\"dropdown-menu\">\n            ");
    // Example: with defaultView true, Default is the checked header and the only link reloads with
    // ?defaultView=false. With false, Default becomes a link to ?defaultView=true and Custom is
    // the checked header.
    if (defaultView)
    {
      jamonWriter.write("\n                <li class=\"nav-header\"><span>");
      // Labels come from I18n and are HTML-escaped because they sit inside element text.
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.default")), jamonWriter);
      jamonWriter.write("</span> <i class=\"icon-ok\"></i></li>\n                <li><a href=\"?defaultView=false\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.custom")), jamonWriter);
      jamonWriter.write("</a></li>\n            ");
    }
    else
    {
      jamonWriter.write("\n                <li><a href=\"?defaultView=true\">");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.default")), jamonWriter);
      jamonWriter.write("</a></li>\n                <li class=\"nav-header\"><span>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.custom")), jamonWriter);
      jamonWriter.write(" <i class=\"icon-ok\"></i></span></li>\n");
      // Only admins viewing the custom layout get the reset entry and the EntityLinkHelper link.
      // The reset entry's class matches resetButtonSelector in the script below.
      if (CurrentUser.isAdmin())
      {
        jamonWriter.write("\n                <li><a href=\"#\" class=\"reset-status-view\">");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.reset")), jamonWriter);
        jamonWriter.write("</a></li>\n                <li>\n                    ");
        LinkRenderer linkRenderer = new LinkRenderer(getTemplateManager());
        // The link is built from the view name, the landing page's home URL and the context map,
        // which is forwarded as received.
        linkRenderer.renderNoFlush(jamonWriter, EntityLinkHelper.getAddFromChartsSearchLink(view.getName(), CmfPath.LandingPage.buildGetUrl("home"), context));
        jamonWriter.write("\n                </li>\n");
      }
      jamonWriter.write("\n            ");
    }
    jamonWriter.write("\n        </ul>\n    </div>\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/include/ChartControls\"\n], function(ChartControls) {\n    jQuery(function($) {\n        var options = {\n            resetButtonSelector: \".reset-status-view\",\n            resetUrl: \"");
    // view.getName() runs on every render, including when the default view is shown, so view must
    // be non-null. The URL is built from the View remove path plus a viewName parameter. It is
    // JavaScript-escaped because it lands inside a quoted script string.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.buildGetUrl(CmfPath.View.buildGetUrl("remove"), ImmutableMap.of("viewName", view.getName()))), jamonWriter);
    jamonWriter.write("\"\n        };\n        var module = new ChartControls(options);\n    });\n});\n</script>\n");
  }
  
}
