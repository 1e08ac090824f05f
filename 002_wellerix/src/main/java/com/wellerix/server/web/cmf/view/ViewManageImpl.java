/*
 * Renders the page that lists every chart view. The constructor copies the views map and an
 * optional message out of the ImplData, and child_render_3 writes the page body from them: a
 * heading, an error alert, an admin-only import button, and a table whose rows Knockout builds in
 * the browser. It then renders the import dialog template into the same writer. Last comes a
 * script that builds the client module, passing it the container selector, the view, rename and
 * remove URLs, and the whole views map as JSON.
 */
package com.wellerix.server.web.cmf.view;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.charts.ChartsBaseImpl;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ViewManageImpl
  extends ChartsBaseImpl
  implements ViewManage.Intf
{

  /**
   * Lets the base class fill its optional arguments, then returns the same ImplData object so that
   * it can be used inline as an argument of the super call.
   */
  protected static ViewManage.ImplData __jamon_setOptionalArguments(ViewManage.ImplData p_implData)
  {
    ChartsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  
  public ViewManageImpl(TemplateManager p_templateManager, ViewManage.ImplData p_implData)
  {
    // Defaults are applied inside the super call because Java allows no statement before super;
    // the fields below are read afterwards from the same ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    viewsByName = p_implData.getViewsByName();
    message = p_implData.getMessage();
  }

  
  protected void child_render_3(Writer jamonWriter)
    throws IOException
  {
    // The one id is written in three places (the wrapping div, its closing comment and the
    // script's "#allViews" selector), so they always match.
    String container = "allViews";
    CurrentUser.getUsername();
    // Controls both the import toolbar here and the remove buttons inside each row further down.
    boolean isAdmin = CurrentUser.isAdmin();
    jamonWriter.write("<h1>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.allChartViews")), jamonWriter);
    jamonWriter.write("</h1>\n\n");
    // With a null message no alert element is written.
    if (message != null) {
      jamonWriter.write("\n    <div class=\"alert alert-error\">");
      Escaping.HTML.write(StandardEmitter.valueOf(message), jamonWriter);
      jamonWriter.write("</div>\n");
    }
    jamonWriter.write("\n<div id=\"");
    // STRICT_HTML is used where the value lands inside a quoted attribute.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(container), jamonWriter);
    jamonWriter.write("\">\n    ");
    if (isAdmin) {
      jamonWriter.write("\n    <div class=\"toolbar\">\n        <button data-bind=\"click: showImportDialog\" class=\"btn\"><i class=\"icon-plus\"></i> ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.import")), jamonWriter);
      jamonWriter.write("</button>\n    </div>\n    ");
    }
    jamonWriter.write("\n    <table class=\"DataTable\">\n        <thead>\n            <tr>\n                <th>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.name")), jamonWriter);
    jamonWriter.write("</th>\n                <th>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.owner")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"widthMin\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.actions")), jamonWriter);
    // No rows are built on the server: the Knockout foreach over list.allViews() makes them in the
    // browser from the viewsByName data passed to the script.
    jamonWriter.write("</th>\n            </tr>\n        </thead>\n        <tbody>\n        <!-- ko foreach: list.allViews() -->\n        <tr>\n            <td><a data-bind=\"attr: {href: href}\"><i class=\"icon-picture\"></i> <span data-bind=\"text: name\"></span></a></td>\n            <td><span data-bind=\"text: owner\"></span></td>\n            <td class=\"widthMin\">\n                <a class=\"btn\" data-bind=\"attr: {href: '");
    // Only the base export URL comes from the server; each row's binding adds "?viewName=" and the
    // URL-encoded name, so a view named "cpu load" links to the export URL with
    // "?viewName=cpu%20load".
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(CmfPath.View.buildGetUrl("export")), jamonWriter);
    jamonWriter.write("' + '?viewName=' + encodeURIComponent($data.name) }\"><i class=\"icon-download\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.export")), jamonWriter);
    jamonWriter.write("</a>\n                <!-- ko if: ");
    // The boolean is written as the text "true" or "false" into the Knockout if comment, so for a
    // non-admin the remove controls are left out of the DOM.
    Escaping.HTML.write(StandardEmitter.valueOf(isAdmin), jamonWriter);
    // The three buttons switch on confirmMode: Remove shows Confirm and Cancel, and Cancel hides
    // them again. Each starts hidden until its visible binding is applied.
    jamonWriter.write(" -->\n                <button class=\"btn btn-inverse\" data-bind=\"click: remove,      visible: confirmMode\"    style=\"display:none\"><i class=\"icon-white icon-ok\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.confirm")), jamonWriter);
    jamonWriter.write("</button>\n                <button class=\"btn\"            data-bind=\"click: hideConfirm, visible: confirmMode\"    style=\"display:none\"><i class=\"icon-remove\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.cancel")), jamonWriter);
    jamonWriter.write("</button>\n                <button class=\"btn btn-danger\" data-bind=\"click: showConfirm, visible: !confirmMode()\" style=\"display:none\"><i class=\"icon-white icon-trash\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.remove")), jamonWriter);
    jamonWriter.write("</button>\n                <!-- /ko -->\n            </td>\n        </tr>\n        <!-- /ko -->\n        </tbody>\n    </table>\n\n    ");
    // The dialog is written inside the container for every user, with no flush. Its id must match
    // the "#importViewDialog" selector given to the script below.
    ImportViewDialog importViewDialog = new ImportViewDialog(getTemplateManager());
    importViewDialog.setId("importViewDialog");
    importViewDialog.renderNoFlush(jamonWriter);
    jamonWriter.write("\n</div><!-- #");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(container), jamonWriter);
    jamonWriter.write(" -->\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/view/ViewManage\"\n], function(ViewManage) {\n    jQuery(function($) {\n        var options = {\n            container: \"#");
    // JAVASCRIPT escaping is used because these values sit inside quoted JavaScript string
    // literals.
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(container), jamonWriter);
    jamonWriter.write("\",\n            viewPageUri: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.View.buildGetUrl("view")), jamonWriter);
    jamonWriter.write("\",\n            renameUri: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.View.buildGetUrl("rename")), jamonWriter);
    jamonWriter.write("\",\n            removeUri: \"");
    Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.View.buildGetUrl("remove")), jamonWriter);
    jamonWriter.write("\",\n            importDialog: \"#importViewDialog\",\n            viewsByName: ");
    // This is written without JavaScript string escaping because it is a JSON literal placed directly
    // into the script as an object, not inside a string. Each "<" is written as \u003c so no tag can
    // close the script block.
    Escaping.NONE.write(StandardEmitter.valueOf(JsonUtil.valueAsString(viewsByName).replace("<", "\\u003c")), jamonWriter);
    // The client module is built only after the DOM is ready, so the container and the dialog
    // written above already exist.
    jamonWriter.write("\n        };\n        var module = new ViewManage(options);\n    });\n});\n</script>\n");
  }

  /**
   * Keyed by view name and sent to the browser whole as the script's viewsByName option.
   */
  private final Map<String, View> viewsByName;
  /**
   * When null, the alert block is skipped.
   */
  private final String message;
}
