/*
 * Writes the body of the YARN applications search page by emitting a stylesheet include and then
 * the YarnApplicationsSearch include, which receives service and both attribute lists. The
 * constructor fills optional defaults, hands the ImplData to ServiceBaseImpl, then copies service,
 * selectedPathType and the two lists into final fields used during writing.
 */
package com.wellerix.server.web.cmf.yarn;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.server.web.cmf.CmfPath;

import java.util.List;

public class YarnApplicationsSearchPageImpl
  extends com.wellerix.server.web.cmf.ServiceBaseImpl
  implements YarnApplicationsSearchPage.Intf
{

  private final DbService service;
  private final CmfPath.Type selectedPathType;
  private final List<AvroFilterMetadata> availableAttributes;
  private final List<String> userSelectedAttributes;
  /**
   * Picks APPLICATIONS for selectedPathType only when the caller did not set one, then applies
   * ServiceBaseImpl's defaults to the same object and returns it for the super call.
   */
  protected static YarnApplicationsSearchPage.ImplData __jamon_setOptionalArguments(YarnApplicationsSearchPage.ImplData p_implData)
  {
    if (! p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(com.wellerix.server.web.cmf.CmfPath.Type.APPLICATIONS);
    }
    com.wellerix.server.web.cmf.ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public YarnApplicationsSearchPageImpl(org.jamon.TemplateManager p_templateManager, YarnApplicationsSearchPage.ImplData p_implData)
  {
    // Defaults are filled inside the super argument because the super call must come first and the
    // base needs the finished data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
    availableAttributes = p_implData.getAvailableAttributes();
    userSelectedAttributes = p_implData.getUserSelectedAttributes();
  }
  
  /**
   * Order matters for the output: the stylesheet reference is written before the search markup,
   * separated by blank lines.
   */
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    com.wellerix.server.web.common.include.Css CssRenderer = new com.wellerix.server.web.common.include.Css(getTemplateManager());
    CssRenderer.renderNoFlush(jamonWriter, "/static/cms/css/WorkSearch.css");
    jamonWriter.write("\n\n");
    com.wellerix.server.web.cmf.include.YarnApplicationsSearch YarnApplicationsSearchRenderer = new com.wellerix.server.web.cmf.include.YarnApplicationsSearch(getTemplateManager());
    YarnApplicationsSearchRenderer.renderNoFlush(jamonWriter, service, availableAttributes, userSelectedAttributes);
    jamonWriter.write("\n");
  }


}
