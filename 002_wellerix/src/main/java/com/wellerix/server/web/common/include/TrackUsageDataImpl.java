/*
 * Writes an include for a static analytics script only when the stored usage-data setting allows
 * it and the server is not in dev mode; otherwise it writes only a newline.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.web.cmf.AppContext;

public class TrackUsageDataImpl extends org.jamon.AbstractTemplateImpl
  implements TrackUsageData.Intf
{


  protected static TrackUsageData.ImplData __jamon_setOptionalArguments(TrackUsageData.ImplData options)
  {
    return options;
  }

  public TrackUsageDataImpl(org.jamon.TemplateManager p_templateManager, TrackUsageData.ImplData options)
  {
    super(p_templateManager, __jamon_setOptionalArguments(options));
  }

  @Override
  @SuppressWarnings({ "rawtypes", "unchecked", "unused" })
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The store bean is looked up on every render. Dev mode suppresses the script even when the
    // setting allows usage data.
    if (AppContext.getBeanByClass(ScmParamTrackerStore.class).get(ScmParams.ALLOW_USAGE_DATA) && !Environment.getDevMode())
    {
      jamonWriter.write("\n  ");
      {
        com.wellerix.server.web.common.include.Script script = new com.wellerix.server.web.common.include.Script(getTemplateManager());
          script.renderNoFlush(jamonWriter, "/static/ext/google-analytics/scmx.js");
      }
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }

}
