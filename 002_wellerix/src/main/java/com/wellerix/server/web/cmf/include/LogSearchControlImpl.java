/*
 * Writes the log search form: hidden start, end and offset fields, the query box and search
 * button, the additional-settings link and dialog, a toggle for sources, the host box, a
 * minimum-level select and a hidden sources panel. A trailing script follows the form. Nested
 * templates write inline into the same writer in call order, so moving a call moves its markup.
 * The constructor copies the prefilled values once. Blank checks on them decide which level is
 * preselected, whether the query and host boxes get a value, and whether the sources panel starts
 * open.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.LogController;
import com.wellerix.server.web.cmf.logs.LogLevel;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.JQueryTreeTableJS;
import com.google.common.collect.Multimap;

import java.io.IOException;
import java.io.Writer;

import org.apache.commons.lang.StringUtils;
import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class LogSearchControlImpl extends AbstractTemplateImpl implements LogSearchControl.Intf
{
  /**
   * This template has no optional arguments, so the holder passes through unchanged.
   */
  protected static LogSearchControl.ImplData __jamon_setOptionalArguments(LogSearchControl.ImplData p_implData)
  {
    return p_implData;
  }

  public LogSearchControlImpl(TemplateManager p_templateManager, LogSearchControl.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    servicesByGroup = p_implData.getServicesByGroup();
    prefilledQuery = p_implData.getPrefilledQuery();
    prefilledHost = p_implData.getPrefilledHost();
    prefilledLogLevel = p_implData.getPrefilledLogLevel();
    prefilledRoleType = p_implData.getPrefilledRoleType();
    prefilledService = p_implData.getPrefilledService();
  }

  private final Multimap<String,LogController.LogSearchDisplayService> servicesByGroup;
  private final String prefilledQuery;
  private final String prefilledHost;
  private final String prefilledLogLevel;
  private final String prefilledRoleType;
  private final String prefilledService;
  /**
   * Fallback level, marked selected only when prefilledLogLevel is blank.
   */
  private LogLevel selectedLevel = LogLevel.INFO;

  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    // The offset starts at 0, while start and end are left empty in the markup.
    jamonWriter.write("<form class=\"form-inline\" id=\"logSearchForm\">\n    <input type=\"hidden\" id=\"logSearchStartTime\" name=\"start\"/>\n    <input type=\"hidden\" id=\"logSearchEndTime\" name=\"end\"/>\n    <input type=\"hidden\" id=\"logSearchOffset\" name=\"offset\" value=\"0\"/>\n    <input class=\"hidden\" type=\"checkbox\" name=\"sourceIsChart\"/>\n\n    <div class=\"keywordsAndSearch control-group\">\n        ");
    __jamon_innerUnit__renderSearchInputAndButton(jamonWriter);
    jamonWriter.write("\n        ");
    __jamon_innerUnit__renderAdditionalSettings(jamonWriter);
    jamonWriter.write("\n        <span class=\"IconSpinner24x24 hidden\"></span>\n    </div>\n\n    <div class=\"control-group\">\n        ");
    __jamon_innerUnit__renderSourcesSelector(jamonWriter);
    jamonWriter.write("\n\n        <div id=\"logSearchHosts\">\n            ");
    LogSearchHosts comp_LogSearchHosts = new LogSearchHosts(getTemplateManager());
    // The host text box comes from LogSearchHosts, which receives only the prefilled host.
    comp_LogSearchHosts.renderNoFlush(jamonWriter, prefilledHost);
    jamonWriter.write("\n        </div>\n\n        <div id=\"logSearchLevel\">\n            ");
    __jamon_innerUnit__renderLogLevel(jamonWriter);
    // The panel starts hidden through an inline style. The script below shows it when a service or
    // role type was prefilled.
    jamonWriter.write("\n        </div>\n\n        <div id=\"logSearchSources\" style=\"display: none\">\n            ");
    LogSearchSources comp_LogSearchSources = new LogSearchSources(getTemplateManager());
    comp_LogSearchSources.renderNoFlush(jamonWriter, servicesByGroup, prefilledService, prefilledRoleType);
    jamonWriter.write("\n        </div>\n    </div>\n</form>\n\n");
    // The tree-table script is emitted before the inline script that calls treeTable() on
    // #servicesAndRoles.
    JQueryTreeTableJS comp_JQueryTreeTableJS = new JQueryTreeTableJS(getTemplateManager());
    comp_JQueryTreeTableJS.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([], function() {\n    jQuery(function($){\n        var $treeTable = $(\"#servicesAndRoles table\").treeTable();\n\n        ");
    // For example, a blank service with role type "X" passes this test and the next one, so the
    // panel is shown and the .prechecked rows are revealed.
    if (!(StringUtils.isBlank(prefilledService)) || !(StringUtils.isBlank(prefilledRoleType))) 
    {
      jamonWriter.write("\n        $('#logSearchSources').show();\n        ");
    }

    jamonWriter.write("\n\n        ");
    if (!(StringUtils.isBlank(prefilledRoleType))) 
    {
      jamonWriter.write("\n        $('.prechecked').reveal();\n        ");
    }

    // Unhides the tree rows, then focuses #query, the input written by renderSearchInputAndButton.
    jamonWriter.write("\n\n        $(\"#servicesAndRoles\").find(\"tr.hidden\").removeClass(\"hidden\");\n\n        // Auto focus on the search input box.\n        $(\"#query\").focus();\n    });\n});\n</script>\n\n");
    return;
  }

  private void __jamon_innerUnit__renderLogLevel(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<label for=\"level\">\n    ");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.minimumLogLevel") ), jamonWriter);
    jamonWriter.write("\n</label>\n<select name=\"level\" id=\"level\" class=\"input-medium\">\n");
    // One option is written per LogLevel constant, in declaration order.
    for(LogLevel level : LogLevel.values()) 
    {
      jamonWriter.write("\n    <option value=\"");
      Escaping.HTML.write(StandardEmitter.valueOf( level ), jamonWriter);
      jamonWriter.write("\" ");
      // && binds tighter than ||, so an option is selected when the prefill is blank and the level
      // is INFO, or when the level's name() equals the prefill. A blank prefill therefore selects
      // INFO. A prefill that matches no name exactly (equals is case-sensitive) marks no option.
      // The value attribute uses the level's string form, while the match uses name().
      if (StringUtils.isBlank(prefilledLogLevel) && selectedLevel == level || level.name().equals(prefilledLogLevel)) 
      {
        jamonWriter.write("selected=\"selected\"");
      }

      jamonWriter.write(">");
      Escaping.HTML.write(StandardEmitter.valueOf( level ), jamonWriter);
      jamonWriter.write("</option>\n");
    }

    jamonWriter.write("\n</select>\n");
    return;
  }

  private void __jamon_innerUnit__renderSearchInputAndButton(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<input type=\"text\" placeholder=\"");
    // STRICT_HTML is used because the text lands inside a quoted attribute.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf( I18n.t("label.enterLogQuery") ), jamonWriter);
    jamonWriter.write("\" class=\"input-xxlarge\" id=\"query\" ");
    // When the query is null, empty or whitespace, no value attribute is written and only the
    // placeholder shows.
    if (StringUtils.isNotBlank(prefilledQuery)) 
    {
      jamonWriter.write("value=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf( prefilledQuery ), jamonWriter);
      jamonWriter.write("\" ");
    }

    jamonWriter.write("name=\"query\"/>\n<button id=\"logSearchButton\" type=\"submit\" class=\"btn btn-primary\" value=\"search\"><i class=\"icon-search icon-white\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.search") ), jamonWriter);
    jamonWriter.write("</button>\n");
    return;
  }

  private void __jamon_innerUnit__renderAdditionalSettings(Writer jamonWriter)
    throws IOException
  {
    // data-target must equal the dialog's id, which defaults to "logSearchAdditionalSettings".
    jamonWriter.write("<a href=\"#\" id=\"additionalSettingsPopupSelector\" data-toggle=\"modal\" data-target=\"#logSearchAdditionalSettings\"><strong>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.additionalSettings") ), jamonWriter);
    jamonWriter.write("</strong></a>\n");
    // The dialog is rendered with no arguments, so all of its defaults apply.
    LogSearchAdditionalSettings comp_LogSearchAdditionalSettings = new LogSearchAdditionalSettings(getTemplateManager());
    comp_LogSearchAdditionalSettings.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");
    return;
  }

  private void __jamon_innerUnit__renderSourcesSelector(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<a href=\"#\" id=\"sourcesSelector\" data-element-selector=\"#logSearchSources\" class=\"Toggler\">\n    ");
    // Only prefilledService is checked here. The script, in contrast, opens the panel for a
    // service or a role type.
    if (StringUtils.isBlank(prefilledService)) 
    {
      jamonWriter.write("\n    <i class=\"icon-chevron-right\"></i>\n    ");
    }
    else
    {
      jamonWriter.write("\n    <i class=\"icon-chevron-down\"></i>\n    ");
    }

    jamonWriter.write("\n    ");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.selectSources") ), jamonWriter);
    jamonWriter.write("\n</a>\n");
    return;
  }

}
