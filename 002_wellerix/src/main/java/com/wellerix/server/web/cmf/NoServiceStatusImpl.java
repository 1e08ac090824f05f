/*
 * Supplies this template's body: a script that sends the browser to the relative page "instances"
 * once the page is ready.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class NoServiceStatusImpl
  extends ClustersBaseImpl
  implements NoServiceStatus.Intf
{

  protected static NoServiceStatus.ImplData __jamon_setOptionalArguments(NoServiceStatus.ImplData p_implData)
  {
    // Returns the same object it receives, so it can set defaults inline in the super() call,
    // which must come first in the constructor.
    ClustersBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

    public NoServiceStatusImpl(TemplateManager p_manager, NoServiceStatus.ImplData p_implData)
    {
      super(p_manager, __jamon_setOptionalArguments(p_implData));
    }

  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // jQuery runs the function on DOM ready, which sets document.location.href and navigates away.
    jamonWriter.write("<script type=\"text/javascript\">\n    jQuery(function($){\n        document.location.href = \"instances\";\n    });\n</script>\n");
  }

}
