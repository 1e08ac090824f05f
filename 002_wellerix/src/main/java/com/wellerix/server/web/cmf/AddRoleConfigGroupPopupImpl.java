/*
 * Writes the HTML of a popup for creating a role configuration group by filling the units that
 * ModalDialogBaseImpl lays out. child_render_1 supplies the form body, and the title, footer and
 * end units supply the heading, the buttons and a script. The constructor first applies defaults
 * for focusFooterButton and id, then copies every argument from the proxy's ImplData into final
 * fields that the render methods read. The form fields carry data-bind attributes (groupName,
 * roleType, cloneGroupName, createButtonClick). These bind to the view model that the end unit's
 * script creates for the element whose id matches.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.util.List;

public class AddRoleConfigGroupPopupImpl
   extends com.wellerix.server.web.common.ModalDialogBaseImpl
  implements AddRoleConfigGroupPopup.Intf
{

  /**
   * Fills only the optional arguments the caller left unset: focusFooterButton becomes false and
   * id becomes createRoleConfigGroupPopup. The test is on the IsNotDefault flag rather than the
   * value, so an explicit false or id from the caller is kept.
   */
  protected static AddRoleConfigGroupPopup.ImplData __jamon_setOptionalArguments(AddRoleConfigGroupPopup.ImplData p_implData)
  {
    if (!p_implData.getFocusFooterButton__IsNotDefault())
    {
      p_implData.setFocusFooterButton(false);
    }
    if (!p_implData.getId__IsNotDefault())
    {
      // The script uses this id both as modalId and, prefixed with #, as its container selector,
      // so the two name the same element.
      p_implData.setId("createRoleConfigGroupPopup");
    }
    // The remaining dialog options get their defaults from the parent, on the same ImplData.
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public AddRoleConfigGroupPopupImpl(org.jamon.TemplateManager p_templateManager, AddRoleConfigGroupPopup.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so ModalDialogBaseImpl already sees the final
    // optional values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Each argument is read once here and stays fixed for the life of this instance.
    focusFooterButton = p_implData.getFocusFooterButton();
    id = p_implData.getId();
    service = p_implData.getService();
    roleTypes = p_implData.getRoleTypes();
    baseGroupNamesMapJson = p_implData.getBaseGroupNamesMapJson();
    otherGroupNamesMapJson = p_implData.getOtherGroupNamesMapJson();
    nameToDisplayNameMapJson = p_implData.getNameToDisplayNameMapJson();
  }
  private final boolean focusFooterButton;
  private final String id;
  private final DbService service;
  private final List<String> roleTypes;
  private final String baseGroupNamesMapJson;
  private final String otherGroupNamesMapJson;
  private final String nameToDisplayNameMapJson;

  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The group name input has no server-side value; it is filled and tracked through the
    // groupName binding on every keystroke.
    jamonWriter.write("<form class=\"form-horizontal\">\n    <fieldset>\n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.groupName")), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <input name=\"newGroupName\"\n                    data-bind=\"value: groupName, valueUpdate: 'afterkeydown'\" type=\"text\" />\n                <p class=\"help-block\"></p>\n            </div>\n        </div>\n        \n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.roleType")), jamonWriter);
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <select name=\"newRoleType\" data-bind=\"value: roleType\">\n                    ");
    // One option per entry, in list order. An empty list yields an empty select; a null list
    // throws NullPointerException here.
    for (String roleType : roleTypes) {
      jamonWriter.write("\n                        <option value=\"");
      // The raw role type sits inside a quoted value attribute, so it gets the stricter HTML
      // escaping; the visible text is the humanized label.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( roleType), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeRoleType(roleType)), jamonWriter);
      jamonWriter.write("</option>\n                    ");
    }
    jamonWriter.write("\n                </select>\n                <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.roleConfigGroups.roleTypeHelp")), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n        \n        <div class=\"control-group\">\n            <label class=\"control-label\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.copyFrom")), jamonWriter);
    // Copy-from options come from the view model's relevantGroups(), not from server data. The
    // caption is escaped for JavaScript because it lands inside a single-quoted string in the
    // binding expression, followed by the literal dots.
    jamonWriter.write("\n            </label>\n            <div class=\"controls\">\n                <select data-bind=\"options: relevantGroups(),\n                                   optionsText: getDisplayName,\n                                   optionsCaption: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.none")), jamonWriter);
    jamonWriter.write("...',\n                                   value: cloneGroupName\"></select>\n                <p class=\"help-block\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.roleConfigGroups.copyHelp")), jamonWriter);
    jamonWriter.write("</p>\n            </div>\n        </div>\n    </fieldset>\n</form>\n\n");
  }



  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The heading text comes from the label.createNewRoleGroup message key.
    jamonWriter.write("<h3>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.createNewRoleGroup")), jamonWriter);
    jamonWriter.write("</h3>\n");
  }



  @Override
  protected void __jamon_innerUnit__footer(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The create button calls createButtonClick and is disabled while isSubmitted is true, which
    // blocks repeat clicks during a submit. The cancel button comes from the inherited
    // cancelButton unit.
    jamonWriter.write("<button class=\"btn btn-primary createGroupButton\" data-bind=\"click: createButtonClick, disable: isSubmitted\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.create")), jamonWriter);
    jamonWriter.write("</button>\n    ");
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n");
  }



  @Override
  protected void __jamon_innerUnit__end(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The script loads the view model module with require, builds it once the DOM is ready with
    // the options below, and then applies its bindings.
    jamonWriter.write("<script type=\"text/javascript\">\n        require([\n            \"cloudera/cmf/page/AddRoleConfigGroupPopupViewModel\"\n        ], function(AddRoleConfigGroupPopupViewModel) {\n            jQuery(function($){\n                var options = {\n                    addUrl : \"");
    // The URL is built from the service and the relative path config/groups/create with null extra
    // parameters, then escaped for a double-quoted JavaScript string.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Service.buildGetUrl(service, "config/groups/create", null)), jamonWriter);
    jamonWriter.write("\",\n                    modalId : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id), jamonWriter);
    jamonWriter.write("\",\n                    okMessage : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( "OK"), jamonWriter);
    jamonWriter.write("\",\n                    baseGroupNamesMap : ");
    // These three maps are emitted with no escaping, so the JSON text becomes object literals
    // inside the options object.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( baseGroupNamesMapJson), jamonWriter);
    jamonWriter.write(",\n                    otherGroupNamesMap : ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( otherGroupNamesMapJson), jamonWriter);
    jamonWriter.write(",\n                    nameToDisplayNameMap : ");
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( nameToDisplayNameMapJson), jamonWriter);
    // The container selector is formed by prefixing the dialog id with #.
    jamonWriter.write(",\n                    container: \"#");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id), jamonWriter);
    jamonWriter.write("\"\n                };\n\n                var viewModel = new AddRoleConfigGroupPopupViewModel(options);\n                viewModel.applyBindings();\n            });\n        });\n</script>\n");
  }





}
