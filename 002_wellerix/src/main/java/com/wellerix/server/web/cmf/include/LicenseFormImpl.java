/*
 * Writes the license upload form, which posts to the license "install" URL with the "select
 * license file" label. After it comes a script that creates the client-side UploadForm once the
 * page has loaded.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.UploadForm;

public class LicenseFormImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.LicenseForm.Intf
{

protected static LicenseForm.ImplData __jamon_setOptionalArguments(LicenseForm.ImplData p_implData)
{
  return p_implData;
  }

  public LicenseFormImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.LicenseForm.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
                                        UploadForm __jamon__var_120 = new UploadForm(getTemplateManager());
  // Passing null as the parameter map builds the install URL with no query values.
  __jamon__var_120.renderNoFlush(jamonWriter, 
                CmfPath.License.buildGetUrl("install", null), I18n.t("label.selectLicenseFile"));
  jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/common/include/UploadForm\"\n], function(UploadForm) {\n    jQuery(function($) {\n        var page = new UploadForm({});\n    });\n});\n</script>\n");
  }

}
