/*
 * Writes the body of the Impala queries page. It links the query browser stylesheet, puts a time
 * range selector next to the heading from label.queries, and hands the service to the
 * ImpalaQueriesList include for the content region.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.server.web.cmf.include.ImpalaQueriesList;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.Css;
import com.wellerix.server.web.common.include.TimeRangeSelection;

public class ImpalaQueriesListPageImpl extends com.wellerix.server.web.cmf.impala.ImpalaBaseImpl implements ImpalaQueriesListPage.Intf
{
  protected static ImpalaQueriesListPage.ImplData __jamon_setOptionalArguments(ImpalaQueriesListPage.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.impala.ImpalaBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ImpalaQueriesListPageImpl(org.jamon.TemplateManager p_templateManager, ImpalaQueriesListPage.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Copied into a final field at construction, so later changes to the proxy's ImplData do not
    // reach this impl.
    service = p_implData.getService();
  }
  
  private final com.wellerix.cmf.model.DbService service;

  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Each include gets its own proxy on the same TemplateManager and writes into the shared
    // writer without flushing.
    Css css = new Css(getTemplateManager());
    css.renderNoFlush(jamonWriter, "/static/cms/css/ImpalaQueryBrowser.css");
    // The pull-right block comes before the heading, so as a float it sits on the heading's line
    // at the right edge.
    jamonWriter.write("\n\n<div class=\"Region\">\n  <div class=\"RegionTitle\">\n      <div class=\"pull-right\">\n          ");
    TimeRangeSelection timeRangeSelection = new TimeRangeSelection(getTemplateManager());
    timeRangeSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n      </div>\n      <h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.queries") ), jamonWriter);
    jamonWriter.write("</h1>\n  </div>\n\n  <div class=\"RegionContent\">\n      ");
    ImpalaQueriesList impalaQueriesList = new ImpalaQueriesList(getTemplateManager());
    impalaQueriesList.renderNoFlush(jamonWriter, service);
    jamonWriter.write("\n  </div>\n</div>\n");
  }


}
