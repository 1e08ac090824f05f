/*
 * Renders install progress as an HTML table with one row per ProgressSummary, in list order. The
 * children of the given command are indexed by id first, so each summary can look up its own
 * command. Each row carries the step state as a CSS class and shows the description. A step with
 * no outcome yet shows its command's result message. A step with an outcome shows a details link
 * when its command is found, then the outcome text in an alert block.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class InstallProgressImpl extends
    AbstractTemplateImpl
  implements InstallProgress.Intf
{


  /**
   * The template declares no optional arguments, so the data is returned as it came in; the
   * constructor still routes through here before reading fields.
   */
  protected static InstallProgress.ImplData __jamon_setOptionalArguments(InstallProgress.ImplData p_implData)
  {
    return p_implData;
  }
  public InstallProgressImpl(TemplateManager p_templateManager, InstallProgress.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Both values are read once at construction, and renderNoFlush works only from these fields.
    command = p_implData.getCommand();
    progressSummaryList = p_implData.getProgressSummaryList();
  }
  private final DbCommand command;
  private final List<ProgressSummary> progressSummaryList;
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // Lookup from child id to child command; if two children share an id, the later one overwrites
    // the earlier. Summaries whose id has no child get neither a message nor a details link.
    Map<Long, DbCommand> idsToCommands = Maps.newHashMap();
    for (DbCommand child : command.getChildren()) {
      idsToCommands.put(child.getId(), child);
    }
    
    jamonWriter.write("<table class=\"InstallProgress DataTable\">\n        <tbody>\n            ");
    
        for (ProgressSummary progressSummary : progressSummaryList) {
      
    jamonWriter.write("\n                <tr class=\"FirstRunProgressRow ");
    // The state enum's string form becomes a second CSS class on the row, which lets styling
    // differ per state.
    Escaping.HTML.write(StandardEmitter.valueOf(progressSummary.getState()), jamonWriter);
    jamonWriter.write("\">\n                    <td class=\"progressCell\"><span class=\"Icon24x24\"></span></td>\n                    <td class=\"wrap\" style=\"width: 100%\">\n                        <div class=\"stepLabel\">");
    Escaping.HTML.write(StandardEmitter.valueOf(progressSummary.getDescription()), jamonWriter);
    jamonWriter.write("</div>\n                        ");
    
                            // A matching command with no outcome yet counts as still in progress,
                            // so its current result message is shown in place of a link.
                            if (idsToCommands.get(progressSummary.getId()) != null &&
                              progressSummary.getOutcome() == null) {
                          
    jamonWriter.write("\n                            <pre class=\"message\">");
    Escaping.HTML.write(StandardEmitter.valueOf(idsToCommands.get(progressSummary.getId()).getResultMessage()), jamonWriter);
    jamonWriter.write("</pre>\n                        ");
    
                            } else if (progressSummary.getOutcome() != null) {
    jamonWriter.write("\n                            ");
                              // Once an outcome exists (even an empty string) the details link is
                              // offered, but only when the summary's id matched a child command;
                              // it opens in a new window.
                              DbCommand cmd = idsToCommands.get(progressSummary.getId());
                              if (cmd != null) {
                          
    jamonWriter.write("\n                                <div class=\"detailsLink\">\n                                    <a\n                                        href=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.DETAILS, cmd)), jamonWriter);
    jamonWriter.write("\"\n                                        target=\"_blank\"\n                                    >");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.details")), jamonWriter);
    jamonWriter.write("<i class=\"externalLink\"></i></a>\n                                </div>\n                            ");
    
                              }
                              jamonWriter.write("\n                        ");
                            }
                          
    jamonWriter.write("\n                        ");
    
                            // StringUtils.length gives 0 for null, so a null or empty outcome
                            // writes no alert block. For example, outcome "" with a matching
                            // command shows the details link from above but no block here.
                            if (StringUtils.length(progressSummary.getOutcome()) > 0) {
                              jamonWriter.write("\n                            ");
                              String alertClazz = "alert-info";
                              // Only the FAILED state gets the error style; every other state,
                              // success included, keeps the info style.
                              if (progressSummary.getState() == ProgressSummary.State.FAILED) {
                                alertClazz = "alert-error";
                              }
                          
    jamonWriter.write("<pre class=\"");
    // The class name goes inside an attribute, so the stricter escaping is used here.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(alertClazz), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(progressSummary.getOutcome()), jamonWriter);
    jamonWriter.write("</pre>\n                        ");
    
                            }
                          
    jamonWriter.write("\n                    </td>\n                </tr>\n            ");
    
                            }
                          
    jamonWriter.write("\n        </tbody>\n    </table>\n");
  }

}
