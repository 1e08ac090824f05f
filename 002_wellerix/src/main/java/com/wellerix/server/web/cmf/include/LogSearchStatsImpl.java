/*
 * Renders the body and title of a modal dialog that shows log search statistics, on top of
 * ModalDialogBaseImpl. The constructor first fills in default dialog arguments and then hands the
 * ImplData to the base class. The base class drives rendering and calls child_render_1 for the
 * body and __jamon_innerUnit__title for the heading. The body is a two-column table that pairs
 * each localized label with an empty value cell, and each value cell carries only a class name.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

public class LogSearchStatsImpl
  extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements LogSearchStats.Intf
{

  /**
   * Copies of the dialog arguments, read from the ImplData only after the defaults below have been
   * applied to it.
   */
  private final boolean destroyOnClose;
  private final String id;
  private final boolean defaultVisible;

  /**
   * Static because it must run inside the super(...) call, before the instance exists. Fills each
   * dialog argument the caller left unset (destroyOnClose false, id "logSearchStatsDialog",
   * defaultVisible false). It then lets ModalDialogBaseImpl apply its own defaults to the same
   * ImplData and returns it so the call can be nested.
   */
  protected static LogSearchStats.ImplData __jamon_setOptionalArguments(LogSearchStats.ImplData p_implData)
  {
    if(!p_implData.getDestroyOnClose__IsNotDefault()) { p_implData.setDestroyOnClose(false); }
    if(!p_implData.getId__IsNotDefault()) { p_implData.setId("logSearchStatsDialog"); }
    if(!p_implData.getDefaultVisible__IsNotDefault()) { p_implData.setDefaultVisible(false); }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public LogSearchStatsImpl(org.jamon.TemplateManager p_templateManager, LogSearchStats.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    destroyOnClose = p_implData.getDestroyOnClose();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
  }

  /**
   * Writes the dialog body, with each label passed through I18n.t and HTML escaping. The value
   * cells stay empty, so the class names numResults, rtt, searched, notSearched, searchTime,
   * cpuUser, cpuSystem and io are the only handle on them for anything that fills them later.
   */
  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table class=\"DataTable\">\n    <tbody>\n        <tr>\n            <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.numResults") ), jamonWriter);
    jamonWriter.write("</td>\n            <td class=\"numResults\"></td>\n        </tr>\n        <tr>\n            <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.totalTime") ), jamonWriter);
    jamonWriter.write("</td>\n            <td class=\"rtt\"></td>\n        </tr>\n        <tr>\n            <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logSearch.machinesSearched") ), jamonWriter);
    jamonWriter.write("</td>\n            <td class=\"searched\"></td>\n        </tr>\n        <tr>\n            <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logSearch.errors") ), jamonWriter);
    jamonWriter.write("</td>\n            <td class=\"notSearched\"></td>\n        </tr>\n        <tr>\n            <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logSearch.searchTime") ), jamonWriter);
    jamonWriter.write("</td>\n            <td class=\"searchTime\"></td>\n        </tr>\n        <tr>\n            <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logSearch.userCpuTime") ), jamonWriter);
    jamonWriter.write("</td>\n            <td class=\"cpuUser\"></td>\n        </tr>\n        <tr>\n            <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logSearch.systemCpuTime") ), jamonWriter);
    jamonWriter.write("</td>\n            <td class=\"cpuSystem\"></td>\n        </tr>\n        <tr>\n            <td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logSearch.ioCount") ), jamonWriter);
    jamonWriter.write("</td>\n            <td class=\"io\"></td>\n        </tr>\n    </tbody>\n</table>\n");
  }

  /**
   * Writes the localized, HTML-escaped dialog title followed by a newline.
   */
  @Override
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.logSearch.searchStatistics") ), jamonWriter);
    jamonWriter.write("\n");
  }

}
