/*
 * Writes the filter dropdown for the HDFS report pages. It has a Filters button whose caption
 * shows the title of the active canned query, a menu with one link per linkable canned query spec,
 * and Customize and Clear links. The specs come from
 * ReportsController.getLinkableHdfsCannedQueryReportSpecs(), called once for the caption spans and
 * again for the menu items. The final URLs are built on the client by Knockout bindings from the
 * searchType() and path() observables.
 */
package com.wellerix.server.web.cmf.reports.diskUsage.include;

import com.wellerix.reports.HdfsCannedQueryReportSpec;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.headlamp.hdfs.FileSearchModel;
import com.wellerix.server.web.reports.ReportsController;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class HdfsReportLinksImpl
  extends org.jamon.AbstractTemplateImpl
  implements HdfsReportLinks.Intf
{
  public HdfsReportLinksImpl(org.jamon.TemplateManager p_manager, HdfsReportLinks.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
  }
  
  /**
   * There are no optional arguments, so the ImplData is returned unchanged.
   */
  protected static HdfsReportLinks.ImplData __jamon_setOptionalArguments(HdfsReportLinks.ImplData p_implData)
  {
    return p_implData;
  }
  
  
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write(
      "<div class=\"btn-group btn-lg\">\n  <a class=\"btn btn-link dropdown-toggle\" data-toggle=\"dropdown\" href=\"#\">\n    <span>"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.filters") ), jamonWriter);
    jamonWriter.write(
      "</span>\n    "
    );
    // Writes one span per spec that shows "(title)" only while searchType() equals that spec's
    // query name, so the button caption reflects whichever spec matches.
    for (HdfsCannedQueryReportSpec spec : ReportsController.getLinkableHdfsCannedQueryReportSpecs())
    {
      jamonWriter.write(
        "\n    <span data-bind=\"if: searchType() === '"
      );
// Query names land inside a single-quoted JavaScript string within an attribute, which is why
// STRICT_HTML escaping is used here and in the links below.
Escaping.STRICT_HTML.write(StandardEmitter.valueOf( spec.getCannedQueryName() ), jamonWriter);
      jamonWriter.write(
        "'\">("
      );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t(spec.getTitleResourceId()) ), jamonWriter);
      jamonWriter.write(
        ")</span>\n    "
      );
    }//end for
    jamonWriter.write(
      "\n    <span class=\"caret\"></span>\n  </a>\n  <ul class=\"dropdown-menu\">\n    "
    );
    for (HdfsCannedQueryReportSpec spec : ReportsController.getLinkableHdfsCannedQueryReportSpecs())
    {
      // Each link passes the query name as the searchType parameter and puts the URI-encoded
      // current path after #path=, so switching filters keeps the directory being viewed.
      jamonWriter.write(
        "\n    <li><a data-bind=\"href: '?searchType="
      );
Escaping.STRICT_HTML.write(StandardEmitter.valueOf( spec.getCannedQueryName() ), jamonWriter);
      jamonWriter.write(
        "#path=' + encodeURIComponent(path())\">"
      );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t(spec.getTitleResourceId()) ), jamonWriter);
      jamonWriter.write(
        "</a></li>\n    "
      );
    }//end for
    jamonWriter.write(
      "\n  </ul>\n  <a class=\"btn btn-link\" data-bind=\"click: customize, visible: canCustomize\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.customize") ), jamonWriter);
    // Clear is hidden while already on CURRENT_DIRS, and otherwise links to that query with the
    // same path.
    jamonWriter.write(
      "</a>\n  <a class=\"btn btn-link\" data-bind=\"visible: searchType() !== '"
    );
Escaping.STRICT_HTML.write(StandardEmitter.valueOf( FileSearchModel.QueryId.CURRENT_DIRS.name() ), jamonWriter);
    jamonWriter.write(
      "', href: '?searchType="
    );
Escaping.STRICT_HTML.write(StandardEmitter.valueOf( FileSearchModel.QueryId.CURRENT_DIRS.name() ), jamonWriter);
    jamonWriter.write(
      "#path=' + encodeURIComponent(path())\">"
    );
Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.clear") ), jamonWriter);
    jamonWriter.write(
      "</a>\n</div>\n"
    );
  }
  

}
