/*
 * Writes the add-to-view menu. It is a split button whose main part is bound to showNewView and
 * whose dropdown lists views. The markup of the select-view and new-view dialogs follows, then a
 * script that starts the client-side AddToViewMenu module with element selectors and the view
 * names. The same local id strings feed both the HTML ids and the script's selectors, which keeps
 * the two in step. The visibility and contents of the list are left to Knockout bindings evaluated
 * in the browser.
 */
package com.wellerix.server.web.cmf.view;

import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.common.I18n;

import java.util.List;
import java.util.Map;

public class AddToViewMenuImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.view.AddToViewMenu.Intf
{
  /**
   * This template has no optional arguments, so the data passes through unchanged.
   */
  protected static AddToViewMenu.ImplData __jamon_setOptionalArguments(AddToViewMenu.ImplData p_implData)
  {
    return p_implData;
  }
  
  public AddToViewMenuImpl(org.jamon.TemplateManager p_templateManager, AddToViewMenu.ImplData p_implData)
  {
    // Defaulting runs as the argument of the super call because Java requires super to come first.
    // The superclass and the field copies below therefore both see the completed data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    userCreatedViewNames = p_implData.getUserCreatedViewNames();
    systemViewNames = p_implData.getSystemViewNames();
  }
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // These strings serve as element ids in the markup and, prefixed with '#', as selectors in the
    // script, so changing one here changes both sides. For example, newViewDialog becomes the id
    // of the NewViewDialog div and "#newViewDialog" in the options object.
    String container = "addToViewMenu";
    String newViewDialog = "newViewDialog";
    String selectViewDialog = "selectViewDialog";
    jamonWriter.write("<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(container), jamonWriter);
    jamonWriter.write("\" class=\"inlineBlock\">\n    <div class=\"btn-group\">\n        <a class=\"btn btn-primary\" href=\"#\" data-bind=\"click: showNewView\"><i class=\"icon-white icon-plus\"></i> <span  class=\"showTooltip\" data-placement=\"bottom\" rel=\"tooltip\" title=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.saveAsView.tooltip")), jamonWriter);
    jamonWriter.write("\"><strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.saveAsView")), jamonWriter);
    // The dropdown toggle and its list sit inside a Knockout if-block. When list.allViews() is
    // empty, the browser drops them and only the main button remains.
    jamonWriter.write("...</strong></span></a>\n        <!-- ko if: list.allViews().length !== 0 -->\n        <a class=\"btn btn-primary dropdown-toggle\" data-toggle=\"dropdown\" href=\"#\">\n            <span class='caret'></span>\n        </a>\n        <ul class=\"dropdown-menu\">\n            <li class=\"nav-header\"><span><strong>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.addToView")), jamonWriter);
    jamonWriter.write("</strong></span></li>\n            <li class=\"divider\" data-bind=\"visible: list.allViews().length !== 0\"></li>\n            <!-- ko foreach: list.topNViews() -->\n            <li><a href=\"#\" data-bind=\"click: select, attr: { 'data-value': name }\"><i class=\"icon-picture\"></i> <span data-bind=\"text: label\"></span></a></li>\n            <!-- /ko -->\n            <li class=\"divider\" data-bind=\"visible: list.hasMore()\"></li>\n            <li><a href=\"#\" data-bind=\"visible: list.hasMore(), click: showMore\"><i class=\"icon-th-list\"></i> ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.more")), jamonWriter);
    jamonWriter.write("...</a></li>\n        </ul>\n        <!-- /ko -->\n    </div>\n</div>\n\n");
    {
      // Both dialogs are rendered by fresh proxies that share this template manager. They write
      // into the same writer without flushing.
      SelectViewDialog _jamon0Template = new SelectViewDialog(getTemplateManager());
      _jamon0Template.renderNoFlush(jamonWriter, selectViewDialog);
    }
    jamonWriter.write("\n");
    {
      NewViewDialog _jamon1Template = new NewViewDialog(getTemplateManager());
      _jamon1Template.renderNoFlush(jamonWriter, newViewDialog);
    }
    jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/view/AddToViewMenu\"\n], function(AddToViewMenu) {\n    jQuery(function($) {\n        var options = {\n            newViewDialog: \"#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(newViewDialog), jamonWriter);
    jamonWriter.write("\",\n            selectViewDialog: \"#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(selectViewDialog), jamonWriter);
    jamonWriter.write("\",\n            userCreatedViewNames: ");
    // The JSON text is written unescaped so it lands in the options object as a JavaScript array
    // literal, and the map below lands as an object literal. The quoted selector strings around
    // them use JavaScript escaping instead.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(JsonUtil.safeStringFromList(userCreatedViewNames)), jamonWriter);
    jamonWriter.write(",\n            systemViewNames: ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(JsonUtil.safeStringFromMap(systemViewNames)), jamonWriter);
    jamonWriter.write(",\n            container: \"#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(container), jamonWriter);
    jamonWriter.write("\"\n        };\n        var module = new AddToViewMenu(options);\n        module.applyBindings();\n    });\n});\n</script>\n");
  }
  private final List<String> userCreatedViewNames;
  private final Map<String,String> systemViewNames;
}
