/*
 * Writes the body of the Impala query details page. The constructor first fills optional-argument
 * defaults, setting the selected path type to QUERIES unless the caller set one, and then copies
 * each argument from ImplData into a final field. child_render_4 emits a stylesheet include and a
 * button group for downloading the profile as pretty-printed text or as Thrift-encoded binary. It
 * then emits an export link to this query's API resource and a heading. Finally it hands the
 * query, profile tree, host cache, metadata and humanizer to the ImpalaQueryDetails include, which
 * renders the main content.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.firehose.ImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.ipe.model.impala.ImpalaHumanizer;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.server.web.cmf.ApiPath;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ServiceBaseImpl;
import com.wellerix.server.web.cmf.include.ImpalaQueryDetails;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.Css;

import java.util.Map;

public class ImpalaQueryDetailsPageImpl
  extends ServiceBaseImpl
  implements ImpalaQueryDetailsPage.Intf
{
  
  
  /**
   * Sets selectedPathType to QUERIES only when the caller left it at its default, then lets
   * ServiceBaseImpl apply its own defaults. It returns the same object so it can be called inline
   * inside the super call.
   */
  protected static ImpalaQueryDetailsPage.ImplData __jamon_setOptionalArguments(ImpalaQueryDetailsPage.ImplData implData)
  {
    if (!implData.getSelectedPathType__IsNotDefault())
    {
      implData.setSelectedPathType(CmfPath.Type.QUERIES);
    }
    ServiceBaseImpl.__jamon_setOptionalArguments(implData);
    return implData;
  }
  
  public ImpalaQueryDetailsPageImpl(org.jamon.TemplateManager p_templateManager, ImpalaQueryDetailsPage.ImplData p_implData)
  {
    // Defaults are applied inside the super argument because the parent constructor must run first
    // and already reads them.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
    query = p_implData.getQuery();
    profileTree = p_implData.getProfileTree();
    hostCache = p_implData.getHostCache();
    attributeMetadata = p_implData.getAttributeMetadata();
    humanizer = p_implData.getHumanizer();
  }
  
  private final DbService service;
  private final CmfPath.Type selectedPathType;
  private final ImpalaQuery query;
  private final ImpalaRuntimeProfileTree profileTree;
  private final ImpalaHostCache hostCache;
  private final Map<String,AvroFilterMetadata> attributeMetadata;
  private final ImpalaHumanizer humanizer;
  
  @Override
  protected void child_render_4( java.io.Writer jamonWriter)
    throws java.io.IOException
  {
 
    // Appends the query id after a slash to the service's impalaQueries API resource URL, so the
    // link addresses this single query. The query must be non-null here, or getQueryId fails
    // before any output is written.
    final String exportUrl = ApiPath.forV7().forService(service).withResource("impalaQueries").toUrl() + "/" + query.getQueryId();

    
    Css __jamon_include1= new Css(getTemplateManager());
    __jamon_include1.renderNoFlush(jamonWriter, "/static/cms/css/ImpalaQueryDetails.css");
    jamonWriter.write("\n\n\n <div class=\"pull-right\">\n  <div class=\"btn-group\">\n    <a href=\"");
    // Values inside the quoted href use STRICT_HTML escaping, while visible label text uses HTML
    // escaping.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.Impala.getDownloadProfileUrl(query.getQueryId(), ProfileFormat.PRETTY_PRINT)), jamonWriter);
    jamonWriter.write("\" class=\"btn btn-primary\">\n      ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.impala.downloadProfile") ), jamonWriter);
    jamonWriter.write("\n    </a>\n    <button class=\"btn btn-primary dropdown-toggle\" data-toggle=\"dropdown\">\n      <span class=\"caret\"></span>\n    </button>\n    <ul class=\"dropdown-menu\">\n      <li>\n        <a href=\"");
    // The first dropdown entry repeats the main button's PRETTY_PRINT link. The second entry
    // offers the THRIFT_ENCODED form.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.Impala.getDownloadProfileUrl(query.getQueryId(), ProfileFormat.PRETTY_PRINT)), jamonWriter);
    jamonWriter.write("\">\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.impala.downloadProfile.text") ), jamonWriter);
    jamonWriter.write("\n        </a>\n      </li>\n      <li>\n        <a href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.Impala.getDownloadProfileUrl(query.getQueryId(), ProfileFormat.THRIFT_ENCODED)), jamonWriter);
    jamonWriter.write("\">\n          ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.impala.downloadProfile.encoded") ), jamonWriter);
    jamonWriter.write("\n        </a>\n      </li>\n    </ul>\n  </div>\n  <a href=\"");
    // The export link opens in a new browser tab, so the details page stays open.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( exportUrl ), jamonWriter);
    jamonWriter.write("\" target=\"_blank\" class=\"btn btn-default\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.export") ), jamonWriter);
    jamonWriter.write("</a>\n</div>\n\n<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.queryDetails") ), jamonWriter);
    jamonWriter.write("</h2>\n\n");
    // The main query details content is delegated to a separate include that receives all five
    // query-specific arguments.
    ImpalaQueryDetails __jamon_include22= new ImpalaQueryDetails(getTemplateManager());
    __jamon_include22.renderNoFlush(jamonWriter, query, profileTree, hostCache, attributeMetadata, humanizer);
    jamonWriter.write("\n");
  }
}
