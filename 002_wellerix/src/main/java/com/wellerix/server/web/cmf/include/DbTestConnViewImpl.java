/*
 * Writes the database-setup wizard page as HTML to a writer: a stylesheet include, a heading,
 * intro text, one block of connection fields per config locator, a show-password checkbox, a notes
 * list, and a script that starts the client-side page object. renderNoFlush drives the whole page
 * and calls the inner render methods, which all read the three fields copied from ImplData in the
 * constructor. When useEmbeddedDb is true it also writes an embedded/custom radio choice and two
 * copies of the per-locator blocks, one read-only and one editable. Each copy is wrapped in a div
 * whose data-bind visibility expression lets the browser show one copy at a time. Otherwise only
 * the editable copy is written.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.web.cmf.DbTestConnInfo;
import com.wellerix.server.web.cmf.DbTestConnUtil;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.Css;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.Map;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

/**
 * Template implementation that keeps the page arguments from ImplData and writes the whole page on
 * each renderNoFlush call; it holds no other state, so rendering twice writes the same markup
 * twice.
 */
public class DbTestConnViewImpl extends AbstractTemplateImpl implements DbTestConnView.Intf
{
  /**
   * Each entry becomes one block in every copy written; entrySet iteration order decides the order
   * of blocks on the page, and an empty map leaves only the empty wrapper divs.
   */
  private final Map<ConfigLocator, DbTestConnInfo> configLocator2DbTestConnInfo;
  /**
   * Picks the page layout and is also written into the script options, so the server-side branch
   * and the client-side starting state agree.
   */
  private final boolean useEmbeddedDb;
  /**
   * Supplies the choices for each locator's database-type select in the editable copy; a locator
   * with no entries gets a select with no options, because Guava's Multimap.get returns an empty
   * collection rather than null.
   */
  private final Multimap<ConfigLocator, DbType>configLocator2DbTypes;

  /**
   * Hook for filling optional arguments; this template has none, so it returns the data unchanged.
   */
  protected static DbTestConnView.ImplData __jamon_setOptionalArguments(DbTestConnView.ImplData p_implData)
  {
    return p_implData;
  }
  public DbTestConnViewImpl(TemplateManager p_templateManager, DbTestConnView.ImplData p_implData)
  {
    // The superclass gets the ImplData first; only then are the three arguments copied out, and
    // they are not read from ImplData again.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    configLocator2DbTestConnInfo = p_implData.getConfigLocator2DbTestConnInfo();
    useEmbeddedDb = p_implData.getUseEmbeddedDb();
    configLocator2DbTypes = p_implData.getConfigLocator2DbTypes();
  }

  @Override public void renderNoFlush(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    {
      // The stylesheet include is rendered before any page markup, so its output comes first.
      Css css = new Css(getTemplateManager());
      css.renderNoFlush(jamonWriter, "/static/cms/css/DbTestConnView.css");
    }

    jamonWriter.write("\n\n<div id=\"Main\" class=\"db-test-connection-view\">\n    <div class=\"Wizard container\">\n        <h1>");
    // Plain labels are HTML-escaped, while the translated messages below are written with
    // Escaping.NONE, so any markup inside a message's text reaches the page as HTML.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.dbSetup")), jamonWriter);
    jamonWriter.write("</h1>\n        <div class=\"well\">\n            ");
    // Only the intro sentence differs by mode; the embedded text is written when the embedded
    // database is offered.
    if(useEmbeddedDb)
    {
      jamonWriter.write("\n            <p>");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.dbConectionSetupDescEmbedded")), jamonWriter);
      jamonWriter.write("</p>\n            ");
    } // end if
    else
    {
      jamonWriter.write("\n            <p>");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.dbConectionSetupDesc")), jamonWriter);
      jamonWriter.write("</p>\n            ");
    } // end if

    jamonWriter.write("\n\n\n            ");
    // Embedded mode writes the password tip, the radio choice and both copies, read-only first;
    // the browser's bindings then show only one copy.
    if(useEmbeddedDb)
    {
      jamonWriter.write("\n            <p>");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.dbConectionSetupEmbeddedPasswordTip")), jamonWriter);
      jamonWriter.write("</p>\n            ");
      // The radios bind to dbSelection, which the client-side page object is expected to provide,
      // since applyBindings runs against it.
      __jamon_innerUnit__renderDbSelections(jamonWriter);
      jamonWriter.write("\n            ");
      // true makes the copy show values as read-only spans with hidden inputs and wraps it in the
      // "useEmbeddedDb" visibility binding.
      __jamon_innerUnit__renderDbTestConnInfos(jamonWriter, true);
      jamonWriter.write("\n            ");
      // false makes the editable copy, wrapped in "!useEmbeddedDb()" so it shows when the custom
      // choice is active.
      __jamon_innerUnit__renderDbTestConnInfos(jamonWriter, false);
      jamonWriter.write("\n            ");
    } // end if
    else
    {
      jamonWriter.write("\n            ");
      // Without the embedded option there is no radio choice and only the editable copy is
      // written.
      __jamon_innerUnit__renderDbTestConnInfos(jamonWriter, false);
      jamonWriter.write("\n            ");
    } // end if

    // The show-password row and the notes panel start hidden through inline style and are shown by
    // the binding only when useEmbeddedDb() is false on the client.
    jamonWriter.write("\n\n            <div data-bind=\"visible: !useEmbeddedDb()\" style=\"display: none\">\n                <table class=\"width1of1\">\n                    <tr>\n                        <td class=\"width1of1\"></td>\n                        <td class=\"nowrap alignRight\">\n                            <label class=\"checkbox\"><input type=\"checkbox\" class=\"showPassword\" />");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.showPassword")), jamonWriter);
    jamonWriter.write("</label>\n                        </td>\n                    </tr>\n                </table>\n            </div>\n        </div>\n        <div class=\"well\" data-bind=\"visible: !useEmbeddedDb()\" style=\"display: none\">\n        <p><strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.notes")), jamonWriter);
    jamonWriter.write(":</strong></p>\n            <ul>\n                <li>");
    // The host-name label text is translated first and passed as the message's argument, so the
    // note names the same field label the form shows.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.dbConectionSetupDesc1", I18n.t("label.dbHostName"))), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.dbConectionSetupDesc2", I18n.t("label.dbHostName"))), jamonWriter);
    jamonWriter.write("</li>\n                <li>");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.dbConectionSetupDesc3")), jamonWriter);
    // The script loads the page module through require and waits for document ready before
    // building it, so the bindings are applied after the markup above exists.
    jamonWriter.write("</li>\n            </ul>\n        </div>\n    </div>\n</div>\n\n<script type=\"text/javascript\">\nrequire([\n    'cloudera/cmf/page/DbTestConnView'\n], function(DbTestConnView) {\n    jQuery(function($){\n        var options = {\n            testConnectionUrl: \"");
    // The endpoint paths are escaped for a JavaScript string context because they sit inside
    // double quotes in the script.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/dbTestConn/testConnection"), jamonWriter);
    jamonWriter.write("\",\n            checkConnectionResultUrl: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf("/cmf/dbTestConn/checkConnectionResult"), jamonWriter);
    jamonWriter.write("\",\n            useEmbeddedDb: ");
    // The boolean is written without quotes, giving a bare JavaScript literal true or false; HTML
    // escaping leaves those words unchanged.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(useEmbeddedDb), jamonWriter);
    jamonWriter.write(",\n            container: \".db-test-connection-view\"\n        };\n        var page = new DbTestConnView(options);\n        page.applyBindings();\n    });\n});\n</script>\n\n");
  }

  /**
   * Returns the value escaped for an HTML context.
   */
  private static String escapeHtml(final String value) throws java.io.IOException
  {
    // Escapes into a StringWriter so the escaped text can be passed as an argument to another
    // string, as the role-host message does, instead of going straight to the page writer.
    final java.io.StringWriter writer = new java.io.StringWriter();
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(value), writer);
    return writer.toString();
  }

  /**
   * Reads the field, not a per-copy flag, so in embedded mode neither copy shows the asterisk, and
   * without the embedded option every required label gets one.
   */
  private void __jamon_innerUnit__renderReq(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    if(!useEmbeddedDb)
    {
      jamonWriter.write("\n<span class=\"req\">*</span>\n");
    } // end if

    jamonWriter.write("\n");
  }

  /**
   * Both radios share one name, so the browser allows only one to be checked; their values
   * "embedded" and "custom" are what the checked binding puts into dbSelection.
   */
  private void __jamon_innerUnit__renderDbSelections(final java.io.Writer jamonWriter) throws java.io.IOException
  {
    jamonWriter.write("<div class=\"control-group\">\n    <div class=\"controls\">\n        <label class=\"radio\"><input type=\"radio\" name=\"useEmbeddedDb\" value=\"embedded\" data-bind=\"checked: dbSelection\" />");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.useEmbeddedDb")), jamonWriter);
    jamonWriter.write("</label>\n        <label class=\"radio\"><input type=\"radio\" name=\"useEmbeddedDb\" value=\"custom\" data-bind=\"checked: dbSelection\" />");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.useCustomDbs")), jamonWriter);
    jamonWriter.write("</label>\n    </div>\n</div>\n");
  }

  /**
   * The parameter shadows the field, so everything below refers to which copy is being written,
   * not to the page mode. For true the binding text is "useEmbeddedDb", a property reference; for
   * false it is "!useEmbeddedDb()", which calls the observable to negate its value.
   */
  private void __jamon_innerUnit__renderDbTestConnInfos(final java.io.Writer jamonWriter, final boolean useEmbeddedDb) throws java.io.IOException
  {
    final String useEmbeddedDbStr = useEmbeddedDb ? "useEmbeddedDb" : "!useEmbeddedDb()";
    jamonWriter.write("<div class=\"width1of1\" data-bind=\"visible: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(useEmbeddedDbStr), jamonWriter);
    jamonWriter.write("\" style=\"display: none\">\n    ");
    // Every locator is written with the same copy flag, so one call yields either all read-only or
    // all editable blocks.
    for (Map.Entry<ConfigLocator, DbTestConnInfo> entry : configLocator2DbTestConnInfo.entrySet())
    {
      jamonWriter.write("\n    ");
      __jamon_innerUnit__renderDbTestConnInfo(jamonWriter, entry.getKey(), entry.getValue(), useEmbeddedDb);
      jamonWriter.write("\n");
    } // end for

    jamonWriter.write("\n</div>\n");
  }

  private void __jamon_innerUnit__renderDbTestConnInfo(final java.io.Writer jamonWriter, final ConfigLocator configLocator, final DbTestConnInfo dbTestConnInfo, final boolean useEmbeddedDb) throws java.io.IOException
  {
    // Values for one locator's block: heading text, the qualified type used for the hidden input
    // and result tag, and the binding text rebuilt from the copy flag.
    final String qualifiedType = configLocator.getQualifiedType();
    final String humanizedRoleType = configLocator.getHumanizedTypeName();
    final String useEmbeddedDbStr = useEmbeddedDb ? "useEmbeddedDb" : "!useEmbeddedDb()";
    // Only the editable branch reads these types; the read-only branch shows the one type already
    // in dbTestConnInfo.
    final Collection<DbType> dbTypes = configLocator2DbTypes.get(configLocator);
    // Role-level locators get an extra row naming the role's host; service-level ones skip it.
    final boolean isServiceConfig = configLocator.isServiceLevelConfig();
    jamonWriter.write("<table class=\"width1of1\" style=\"border-top: 1px #ccc solid\">\n    <tr>\n        <td class=\"nowrap widthMin\">\n            <h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(humanizedRoleType), jamonWriter);
    // The results div starts hidden and carries the qualified type, so each block's outcome area
    // can be matched to its locator.
    jamonWriter.write("</h2>\n        </td>\n        <td class=\"valignMiddle alignRight\">\n            <div class=\"hidden results\" data-qualified-type=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(qualifiedType), jamonWriter);
    // These hidden inputs sit outside the toggled table, so in embedded mode each locator's
    // qualifiedType and roleHostName appear once in each copy.
    jamonWriter.write("\">\n                <span class=\"icon\"></span>\n                <strong><span class=\"message\"></span></strong>\n            </div>\n        </td>\n    </tr>\n</table>\n\n<input type=\"hidden\" name=\"qualifiedType\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(qualifiedType), jamonWriter);
    jamonWriter.write("\"/>\n<input type=\"hidden\" name=\"roleHostName\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbTestConnInfo.getRoleHostName()), jamonWriter);
    // Only the field table is toggled per copy, while the heading and results div above it stay in
    // place.
    jamonWriter.write("\"/>\n\n<table class=\"width1of1\" data-bind=\"visible: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(useEmbeddedDbStr), jamonWriter);
    jamonWriter.write("\" style=\"display: none\">\n    ");
    if(!isServiceConfig)
    {
      jamonWriter.write("\n    <tr>\n        <td colspan=\"5\">\n            ");
      // The host name is HTML-escaped before it is passed into a message written with
      // Escaping.NONE.
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.roleAndRoleHost", escapeHtml(dbTestConnInfo.getRoleHostName()))), jamonWriter);
      jamonWriter.write("\n        </td>\n    </tr>\n    ");
    } // end if

    // The header row has five columns, matching the colspan of the role-host row above.
    jamonWriter.write("\n    <tr>\n        <td>\n            <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.dbHostName")), jamonWriter);
    jamonWriter.write(": ");
    __jamon_innerUnit__renderReq(jamonWriter);
    jamonWriter.write("</label>\n        </td>\n\n        <td>\n            <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.dbType")), jamonWriter);
    jamonWriter.write(":</label>\n        </td>\n\n        <td>\n            <label>\n                <span class=\"dbName\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.dbName")), jamonWriter);
    // The SID label is written next to the database-name label but starts hidden, so only the name
    // label shows at first.
    jamonWriter.write("</span>\n                <span class=\"dbSID\" style=\"display: none\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.dbSID")), jamonWriter);
    jamonWriter.write("</span>: ");
    __jamon_innerUnit__renderReq(jamonWriter);
    jamonWriter.write("\n            </label>\n        </td>\n\n        <td>\n            <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.username")), jamonWriter);
    jamonWriter.write(": ");
    __jamon_innerUnit__renderReq(jamonWriter);
    jamonWriter.write("</label>\n        </td>\n\n        <td>\n            <label>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.password")), jamonWriter);
    jamonWriter.write(":</label>\n        </td>\n    </tr>\n    <tr>\n        <td>\n            ");
    // Each of the four value cells follows one pattern: read-only mode shows the value in an
    // uneditable span and submits it through a hidden input, while editable mode writes a text
    // input. Both use the same name from DbTestConnUtil.getInputName for the locator and
    // parameter.
    if(useEmbeddedDb)
    {
      jamonWriter.write("\n            <span class=\"uneditable-input input-xlarge nowrap\">");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbTestConnInfo.getDbHostName()), jamonWriter);
      // The enable binding disables the inputs of the copy that is not active; disabled controls
      // are left out of form submission under HTML rules, so the two copies' same-named inputs do
      // not both reach a submitted form.
      jamonWriter.write("</span>\n            <input data-bind=\"enable: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(useEmbeddedDbStr), jamonWriter);
      jamonWriter.write("\" type=\"hidden\"\n            name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(DbTestConnUtil.getInputName(configLocator, DbTestConnUtil.DbParamNames.HOST)), jamonWriter);
      jamonWriter.write("\"\n            value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbTestConnInfo.getDbHostName()), jamonWriter);
      jamonWriter.write("\"/>\n            ");
    } // end if
    else
    {
      jamonWriter.write("\n            <input data-bind=\"enable: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(useEmbeddedDbStr), jamonWriter);
      // The "required" and "host" classes mark the field for client-side handling; username and
      // database name get "required" too, but the password input below does not.
      jamonWriter.write("\" class=\"required host input-xlarge\" type=\"text\"\n            name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(DbTestConnUtil.getInputName(configLocator, DbTestConnUtil.DbParamNames.HOST)), jamonWriter);
      jamonWriter.write("\"\n            value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbTestConnInfo.getDbHostName()), jamonWriter);
      jamonWriter.write("\"/>\n            ");
    } // end if
    jamonWriter.write("\n        </td>\n\n        <td>\n            ");
    if(useEmbeddedDb)
    {
      jamonWriter.write("\n            <span class=\"uneditable-input input-small\">");
      // The span shows the type's display name, while the hidden input submits its string form,
      // the same form used as each option value in the editable select.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbTestConnInfo.getDbType().getDisplayName()), jamonWriter);
      jamonWriter.write("</span>\n            <input data-bind=\"enable: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(useEmbeddedDbStr), jamonWriter);
      jamonWriter.write("\" type=\"hidden\"\n            name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(DbTestConnUtil.getInputName(configLocator, DbTestConnUtil.DbParamNames.TYPE)), jamonWriter);
      jamonWriter.write("\"\n            value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbTestConnInfo.getDbType()), jamonWriter);
      jamonWriter.write("\" />\n            ");
    } // end if
    else
    {
      // No option is marked selected, so under HTML rules the browser starts on the first type in
      // the multimap's order.
      jamonWriter.write("\n            <select class=\"input-medium dbType\" data-bind=\"enable: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(useEmbeddedDbStr), jamonWriter);
      jamonWriter.write("\"\n                name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(DbTestConnUtil.getInputName(configLocator, DbTestConnUtil.DbParamNames.TYPE)), jamonWriter);
      jamonWriter.write("\">\n                ");
      for (DbType dbType : dbTypes)
      {
        jamonWriter.write("\n                <option value=\"");
        // The option value is the DbType's string form and the visible text its display name,
        // matching what the read-only copy submits.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbType), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbType.getDisplayName()), jamonWriter);
        jamonWriter.write("</option>\n                ");
      } // end for

      jamonWriter.write("\n            </select>\n            ");
    } // end if
    jamonWriter.write("\n        </td>\n\n        <td>\n            ");
    if(useEmbeddedDb)
    {
      jamonWriter.write("\n            <span class=\"uneditable-input input-small\">");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbTestConnInfo.getDbName()), jamonWriter);
      jamonWriter.write("</span>\n            <input data-bind=\"enable: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(useEmbeddedDbStr), jamonWriter);
      jamonWriter.write("\" type=\"hidden\"\n            name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(DbTestConnUtil.getInputName(configLocator, DbTestConnUtil.DbParamNames.NAME)), jamonWriter);
      jamonWriter.write("\"\n            value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbTestConnInfo.getDbName()), jamonWriter);
      jamonWriter.write("\"/>\n            ");
    } // end if
    else
    {
      jamonWriter.write("\n            <input data-bind=\"enable: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(useEmbeddedDbStr), jamonWriter);
      jamonWriter.write("\" class=\"required name input-small\" type=\"text\"\n            name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(DbTestConnUtil.getInputName(configLocator, DbTestConnUtil.DbParamNames.NAME)), jamonWriter);
      jamonWriter.write("\"\n            value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbTestConnInfo.getDbName()), jamonWriter);
      jamonWriter.write("\"/>\n            ");
    } // end if
    jamonWriter.write("\n        </td>\n\n        <td>\n            ");
    // The username cell repeats the host-cell pattern, with the USER parameter name and the stored
    // username as value.
    if(useEmbeddedDb)
    {
      jamonWriter.write("\n            <span class=\"uneditable-input input-small\">");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbTestConnInfo.getDbUsername()), jamonWriter);
      jamonWriter.write("</span>\n            <input data-bind=\"enable: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(useEmbeddedDbStr), jamonWriter);
      jamonWriter.write("\" type=\"hidden\"\n            name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(DbTestConnUtil.getInputName(configLocator, DbTestConnUtil.DbParamNames.USER)), jamonWriter);
      jamonWriter.write("\"\n            value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbTestConnInfo.getDbUsername()), jamonWriter);
      jamonWriter.write("\"/>\n            ");
    } // end if
    else
    {
      jamonWriter.write("\n            <input data-bind=\"enable: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(useEmbeddedDbStr), jamonWriter);
      jamonWriter.write("\" class=\"required username input-small\" type=\"text\"\n            name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(DbTestConnUtil.getInputName(configLocator, DbTestConnUtil.DbParamNames.USER)), jamonWriter);
      jamonWriter.write("\"\n            value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbTestConnInfo.getDbUsername()), jamonWriter);
      jamonWriter.write("\"/>\n            ");
    } // end if
    jamonWriter.write("\n        </td>\n\n        <td>\n            ");
    // The read-only copy writes the stored password as span text and as a hidden value, while the
    // editable copy uses a password-type input prefilled with the same value.
    if(useEmbeddedDb)
    {
      jamonWriter.write("\n            <span class=\"uneditable-input input-small\">");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbTestConnInfo.getDbPassword()), jamonWriter);
      jamonWriter.write("</span>\n            <input data-bind=\"enable: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(useEmbeddedDbStr), jamonWriter);
      jamonWriter.write("\" type=\"hidden\"\n            name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(DbTestConnUtil.getInputName(configLocator, DbTestConnUtil.DbParamNames.PASSWORD)), jamonWriter);
      jamonWriter.write("\"\n            value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbTestConnInfo.getDbPassword()), jamonWriter);
      jamonWriter.write("\"/>\n            ");
    } // end if
    else
    {
      // Only this editable input lacks the "required" class, so the client can treat an empty
      // password as allowed.
      jamonWriter.write("\n            <input data-bind=\"enable: ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(useEmbeddedDbStr), jamonWriter);
      jamonWriter.write("\" class=\"password input-small\" type=\"password\"\n            name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(DbTestConnUtil.getInputName(configLocator, DbTestConnUtil.DbParamNames.PASSWORD)), jamonWriter);
      jamonWriter.write("\"\n            value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(dbTestConnInfo.getDbPassword()), jamonWriter);
      jamonWriter.write("\"/>\n            ");
    } // end if
    // Closes the field table; the next locator's block, if any, starts with its own bordered
    // heading table.
    jamonWriter.write("\n        </td>\n    </tr>\n</table>\n");
  }

}
