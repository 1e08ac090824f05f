/*
 * Renders the body and title of a modal dialog for extra log search settings: a results-per-page
 * select and a search-timeout select followed by a seconds label. Before the base constructor
 * runs, the static defaulting step fills in each dialog argument the caller left at its default
 * and then chains to the base dialog's own defaulting. The constructor then copies the resolved
 * values into final fields. The two overrides supply the dialog content and its header text, and
 * both write translated labels through HTML escaping.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class LogSearchAdditionalSettingsImpl extends ModalDialogBaseImpl implements LogSearchAdditionalSettings.Intf
{
  /**
   * Runs inside the super(...) argument, so the defaults are in place before the base constructor
   * receives the data. Each setter fires only when the caller did not set that argument, because
   * getX__IsNotDefault() is false only then. For example, when no id is given the dialog gets
   * "logSearchAdditionalSettings".
   */
  protected static LogSearchAdditionalSettings.ImplData __jamon_setOptionalArguments(LogSearchAdditionalSettings.ImplData p_implData)
  {
    if (! p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    if (! p_implData.getId__IsNotDefault())
    {
      // This id is the one LogSearchControlImpl targets with
      // data-target="#logSearchAdditionalSettings". Changing it here breaks the link that opens
      // the dialog.
      p_implData.setId("logSearchAdditionalSettings");
    }
    if (! p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    // Chains to the base dialog's defaulting so that its remaining optional arguments are filled
    // in as well.
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public LogSearchAdditionalSettingsImpl(TemplateManager p_templateManager, LogSearchAdditionalSettings.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // These values are read after super(...) returns, so they are the defaulted values and not the
    // raw caller input.
    destroyOnClose = p_implData.getDestroyOnClose();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
  }

  private final boolean destroyOnClose;
  private final String id;
  private final boolean defaultVisible;

  @Override
  protected void child_render_1(final Writer jamonWriter)
    throws IOException
  {
    // The option values are fixed in the markup. Only the labels come from I18n, and they are
    // HTML-escaped.
    jamonWriter.write("<div class=\"form-horizontal\">\n    <div class=\"control-group\">\n        <label class=\"control-label\" for=\"num\">\n            ");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.resultsPerPage") ), jamonWriter);
    // In this select 100 results per page is preselected. In the next one the timeout named
    // "timeout" starts at 20, and its unit comes from the seconds label written after it.
    jamonWriter.write("\n        </label>\n        <div class=\"controls\">\n            <select class=\"input-mini\" name=\"num\" id=\"num\">\n                <option value=\"10\">10</option>\n                <option value=\"20\">20</option>\n                <option value=\"30\">30</option>\n                <option value=\"50\">50</option>\n                <option value=\"100\" selected=\"selected\">100</option>\n            </select>\n        </div>\n    </div><!-- control-group -->\n\n    <div class=\"control-group\">\n        <label class=\"control-label\" for=\"logSearchTimeout\">\n            ");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.searchTimeout") ), jamonWriter);
    jamonWriter.write("\n        </label>\n        <div class=\"controls\">\n            <select  class=\"input-mini\" id=\"logSearchTimeout\" name=\"timeout\">\n                <option value=\"10\">10</option>\n                <option value=\"20\" selected=\"selected\">20</option>\n                <option value=\"30\">30</option>\n                <option value=\"60\">60</option>\n                <option value=\"90\">90</option>\n            </select>\n            <span>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.seconds") ), jamonWriter);
    jamonWriter.write("</span>\n        </div>\n    </div><!-- control-group -->\n</div>\n");
    return;
  }

  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    // Header text of the dialog, escaped and followed by a newline.
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.additionalSettings") ), jamonWriter);
    jamonWriter.write("\n");
  }

}
