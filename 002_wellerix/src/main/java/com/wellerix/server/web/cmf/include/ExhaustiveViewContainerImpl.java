/*
 * Writes the charts page body: first the shared error and warning panel, then one collapsible
 * section per view. Each section holds a ViewContainer that renders that view for the time range
 * taken from the time-control model.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewContainer;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.TimeControlModel;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ExhaustiveViewContainerImpl
  extends AbstractTemplateImpl
  implements ExhaustiveViewContainer.Intf
{
  protected static ExhaustiveViewContainer.ImplData __jamon_setOptionalArguments(ExhaustiveViewContainer.ImplData p_implData)
  {
    return p_implData;
  }

  public ExhaustiveViewContainerImpl(TemplateManager p_templateManager, ExhaustiveViewContainer.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));

    // Copies the arguments out of ImplData once, so the proxy must have set them before this impl
    // was constructed.
    views = p_implData.getViews();
    context = p_implData.getContext();
    timeControlModel = p_implData.getTimeControlModel();
  }

  @Override
  public void renderNoFlush(final Writer jamonWriter) throws IOException
  {
    ChartsErrorsAndWarnings chartsErrorsAndWarnings = new ChartsErrorsAndWarnings(getTemplateManager());
    chartsErrorsAndWarnings.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");

    // Render view sections, using a Toggler to handle collapsing.
    for (int i = 0; i < views.size(); i++) {
      jamonWriter.write("\n");

      View view = views.get(i);
      // Ids come from the list index, so the third view (i = 2) gets "charts-2". The heading's
      // Toggler uses the selector "#charts-2", and the same id is passed to that section's
      // ViewContainer.
      String viewId = "charts-" + i;

      jamonWriter.write("<section class=\"chart-section\">\n\t    <h2 class=\"chart-section-heading\">\n\t       <a href=\"#\" class=\"Toggler\" data-element-selector=\"#");
      Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(viewId), jamonWriter);
      jamonWriter.write("\" data-arrow-position=\"left\">\n    \t       <i class=\"arrow Icon arrowDown\"></i> ");
      Escaping.HTML.write(StandardEmitter.valueOf(view.getName()), jamonWriter);
      jamonWriter.write("\n\t       </a>\n\t    </h2>\n\t    ");

      ViewContainer viewContainer = new ViewContainer(getTemplateManager());
      viewContainer.setContext(context);
      // Cloning is enabled only when the current user is an admin. A new ViewContainer is made for
      // every view, so these settings apply per section.
      viewContainer.setEnableCloning(CurrentUser.isAdmin());
      viewContainer.renderNoFlush(jamonWriter, viewId, view, timeControlModel.getTimeRange());
      jamonWriter.write("\n    </section>\n");
    }
    // With an empty view list, only the error and warning panel and the surrounding newlines are
    // written.
    jamonWriter.write("\n");
  }

  private final ImmutableList<View> views;
  private final Map<String,String> context;
  private final TimeControlModel timeControlModel;
}
