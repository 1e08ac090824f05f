/*
 * Fills in this page's body. The constructor first applies defaults for missing optional arguments
 * and then copies the service, summary model, URL map and selected tab into final fields.
 * child_render_4 then writes the shared job summary include with those values and ends with a
 * newline.
 */
package com.wellerix.server.web.cmon;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;

public class JobSummaryImpl
  extends  ActivityBaseImpl
  implements JobSummary.Intf
{
  
  private final CmfPath.Type selectedTab;
  private final DbService service;
  private final JobSummaryModel jobSummary;
  private final java.util.Map<String,String> jobUrls;
  /**
   * Sets the selected tab to DETAILS when the caller gave none, then applies ActivityBase's
   * defaults. It runs inside the super(...) call, so the defaults are in place before any
   * constructor reads them.
   */
  protected static JobSummary.ImplData __jamon_setOptionalArguments(JobSummary.ImplData p_implData)
  {
    if (!p_implData.getSelectedTab__IsNotDefault())
    {
      p_implData.setSelectedTab(CmfPath.Type.DETAILS);
    }
    ActivityBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public JobSummaryImpl(org.jamon.TemplateManager p_templateManager, JobSummary.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    selectedTab = p_implData.getSelectedTab();
    service = p_implData.getService();
    jobSummary = p_implData.getJobSummary();
    jobUrls = p_implData.getJobUrls();
  }
  
  
  
  /**
   * Fills this page's body slot in ActivityBase by delegating to the include template with the
   * same three required arguments.
   */
  @Override protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      com.wellerix.server.web.cmon.include.JobSummary __jamon__include6 = new com.wellerix.server.web.cmon.include.JobSummary(getTemplateManager());
      __jamon__include6.renderNoFlush(jamonWriter, service, jobSummary, jobUrls);
    }
    jamonWriter.write("\n");
  }
  
}
