/*
 * Writes the menu entries for chart views: a search link, a divider, a link to the all-views page,
 * and a Knockout loop over topNViews for links to single views. A script then creates the client
 * menu module with a container selector, the view page URL and the view names as JSON.
 */
package com.wellerix.server.web.cmf.view;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ViewMenuImpl
  extends AbstractTemplateImpl
  implements ViewMenu.Intf
{

  /**
   * This template has no optional arguments, so the ImplData is returned unchanged.
   */
  protected static ViewMenu.ImplData __jamon_setOptionalArguments(ViewMenu.ImplData p_implData)
  {
    return p_implData;
  }

  
  public ViewMenuImpl(TemplateManager p_templateManager, ViewMenu.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Keeps the list reference held by the ImplData when this instance was built.
    viewNames = p_implData.getViewNames();
  }

  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // Used only as the "#chartsLinks" selector in the script; no element with this id is written
    // here, so the selector matches only if the surrounding page provides it.
    String container = "chartsLinks";
    
    jamonWriter.write("<li><a href=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.View.buildGetUrl("search")), jamonWriter);
    jamonWriter.write("\"><i class=\"icon-search\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.search")), jamonWriter);
    jamonWriter.write("</a></li>\n<li class=\"divider\"></li>\n<li><a href=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.View.buildGetUrl("manage")), jamonWriter);
    jamonWriter.write("\"><i class=\"icon-th-list\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.allChartViews")), jamonWriter);
    // The second divider shows only when allViews is non-empty, and the links after it come from
    // topNViews in the browser.
    jamonWriter.write("</a></li>\n<li class=\"divider\" data-bind=\"visible: allViews().length !== 0\"></li>\n<!-- ko foreach: topNViews -->\n<li><a data-bind=\"attr: {href: href}\"><i class=\"icon-picture\"></i> <span data-bind=\"text: name\"></span></a></li>\n<!-- /ko -->\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/view/ViewMenu\"\n], function(ViewMenu) {\n    jQuery(function($) {\n        var options = {\n            container: \"#");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(container), jamonWriter);
    jamonWriter.write("\",\n            viewPageUri: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.View.buildGetUrl("view")), jamonWriter);
    jamonWriter.write("\",\n            viewNames: ");
    // Written with no escaping, so the result of safeStringFromList goes into the options object
    // as a value, not inside quotes.
    Escaping.NONE.write(StandardEmitter.valueOf(JsonUtil.safeStringFromList(viewNames)), jamonWriter);
    jamonWriter.write("\n        };\n        return new ViewMenu(options);\n    });\n});\n</script>\n");
  }

  /**
   * Set once in the constructor and read only during rendering.
   */
  private final List<String> viewNames;
}
