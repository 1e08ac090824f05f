/*
 * Writes the inspector results page body as a container div that delegates all of its content to
 * InspectorOutput with the stored merge. The title bar shows the translated inspector results
 * label.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.inspector.InspectorMerge;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.SimpleBaseImpl;
import com.wellerix.server.web.common.include.TitleBar;

import java.io.Writer;

public class InspectorResultPageImpl
  extends SimpleBaseImpl
  implements InspectorResultPage.Intf
{
  /**
   * No optional arguments are added here, so only SimpleBaseImpl's defaults are applied; the same
   * object is returned for use in super(...).
   */
  protected static InspectorResultPage.ImplData __jamon_setOptionalArguments(InspectorResultPage.ImplData p_implData)
  {
    SimpleBaseImpl.__jamon_setOptionalArguments(p_implData);

    return p_implData;
  }

  public InspectorResultPageImpl(org.jamon.TemplateManager p_manager, InspectorResultPage.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    merge = p_implData.getMerge();
  }

  private final InspectorMerge merge;

  /**
   * Called by the SimpleBase layout to write the page body.
   */
  @Override
  protected void child_render_2(final Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"container\">\n");
    {
      // A fresh InspectorOutput proxy per render, sharing this page's TemplateManager. The merge
      // is passed even when it is null.
      InspectorOutput c_inspectorOutput = new InspectorOutput(getTemplateManager());
      c_inspectorOutput.renderNoFlush(jamonWriter,  merge );
    }
    jamonWriter.write("\n</div>\n");
  }

  @Override
  protected void __jamon_innerUnit__renderTitleBar(final Writer jamonWriter)
    throws java.io.IOException
  {
    {
      TitleBar c_titleBar = new TitleBar(getTemplateManager());
      c_titleBar.renderNoFlush(jamonWriter,  I18n.t("label.inspectorResults") );
      jamonWriter.write("\n");
    }
  }

}
