/*
 * Renders the body of the Impala query search page. It first includes a stylesheet, then the
 * shared ImpalaQueriesSearch include, which receives the service and both attribute lists. The
 * constructor applies the QUERIES path-type default before the parent constructor reads ImplData,
 * and then copies the arguments into final fields used by the body.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ServiceBaseImpl;
import com.wellerix.server.web.cmf.include.ImpalaQueriesSearch;
import com.wellerix.server.web.common.include.Css;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;

public class ImpalaQueriesSearchPageImpl 
  extends ServiceBaseImpl
  implements ImpalaQueriesSearchPage.Intf
{

  /**
   * Overrides the body hook that the ServiceBaseImpl layout calls. The stylesheet include is
   * written before the search include.
   */
  @Override
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    {
      Css __jamon_innerUnit__css = new Css(getTemplateManager());
      __jamon_innerUnit__css.renderNoFlush(jamonWriter, "/static/cms/css/WorkSearch.css");
    }
    jamonWriter
      .write("\n\n");
    // ImpalaQueriesSearch
    {
      ImpalaQueriesSearch __jamon_innerUnit__impalaQueriesSearch = new ImpalaQueriesSearch(getTemplateManager());
      // Only the service and the two lists are passed on; the service handler is not used in this
      // body.
      __jamon_innerUnit__impalaQueriesSearch.renderNoFlush(jamonWriter, service, availableAttributes, userSelectedAttributes);
    }
    jamonWriter
      .write("\n");
  }

  private final DbService service;
  private final CmfPath.Type selectedPathType;
  private final List<AvroFilterMetadata> availableAttributes;
  private final List<String> userSelectedAttributes;
  /**
   * The defaults are applied inside the super call's argument because super must come first and
   * the parent constructor already reads ImplData.
   */
  public ImpalaQueriesSearchPageImpl(TemplateManager p_templateManager, ImpalaQueriesSearchPage.ImplData p_implData)
  {
    super(p_templateManager, ImpalaQueriesSearchPageImpl.__jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
    availableAttributes = p_implData.getAvailableAttributes();
    userSelectedAttributes = p_implData.getUserSelectedAttributes();
  }

  protected static ImpalaQueriesSearchPage.ImplData __jamon_setOptionalArguments(ImpalaQueriesSearchPage.ImplData p_implData)
  {
    // QUERIES is set only when the caller did not choose a path type, so an explicit value is
    // kept. ServiceBaseImpl then fills its own defaults.
    if(! p_implData.getSelectedPathType__IsNotDefault())
    { p_implData.setSelectedPathType(CmfPath.Type.QUERIES); }
    ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

}
