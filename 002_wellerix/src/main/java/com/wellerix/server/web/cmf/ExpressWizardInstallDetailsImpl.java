/*
 * Renders the install details dialog: a heading built from the progress states, then the log
 * lines. Each line becomes either escaped text followed by <br/>, or an h3 section heading when
 * progress.formatMarkedLine returns an array whose first element is not null. An empty log list
 * leaves the log container empty.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.cmf.node.NodeConfiguratorProgress;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ExpressWizardInstallDetailsImpl
  extends AbstractTemplateImpl
  implements ExpressWizardInstallDetails.Intf
{
  private final NodeConfiguratorProgress progress;
  private final List<String> logLines;
  
  protected static ExpressWizardInstallDetails.ImplData __jamon_setOptionalArguments(ExpressWizardInstallDetails.ImplData p_implData)
  {
    return p_implData;
  }
  public ExpressWizardInstallDetailsImpl(TemplateManager p_templateManager, ExpressWizardInstallDetails.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    progress = p_implData.getProgress();
    logLines = p_implData.getLogLines();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"InstallDetailsDialogContent\">\n    ");
    
    // The failed state is blanked when it equals the display state, so the heading does not repeat
    // it. For example, "A" and "B" give "A B", while "B" and "B" give " B".
    String failedState = progress.getDisplayFailedState();
    if (progress.getDisplayState().equals(failedState)) {
      failedState = "";
    }
    
    jamonWriter.write("<h2 class=\"InstallDetailsState\">");
    Escaping.HTML.write(StandardEmitter.valueOf(failedState), jamonWriter);
    jamonWriter.write(" ");
    Escaping.HTML.write(StandardEmitter.valueOf(progress.getDisplayState()), jamonWriter);
    jamonWriter.write("</h2>\n    <div class=\"InstallDetailsLog\">\n        ");
    // A null list throws NullPointerException here.
    for (String line : logLines)
    {
      jamonWriter.write("\n            ");
      // Only element 0 of the returned array is used. A null array and a null first element both
      // fall through to the plain text branch.
      String[] markedLine = progress.formatMarkedLine(line);
      String headingLine = markedLine == null ? null : markedLine[0];
      if (null == headingLine)
      {
        jamonWriter.write("\n                ");
        Escaping.HTML.write(StandardEmitter.valueOf(line), jamonWriter);
        jamonWriter.write("<br/>\n            ");
      } else {
        jamonWriter.write("\n                <h3 class=\"InstallDetailsLogSectionHead\">");
        Escaping.HTML.write(StandardEmitter.valueOf(headingLine), jamonWriter);
        jamonWriter.write("</h3>\n            ");
      }
      jamonWriter.write("\n        ");
    }
    jamonWriter.write("\n    </div>\n</div>");
  }
}
