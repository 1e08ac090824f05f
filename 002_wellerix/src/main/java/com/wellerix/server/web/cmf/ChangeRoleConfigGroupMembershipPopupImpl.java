/*
 * Writes the move-role-config-group dialog. The body lists the roles being moved and offers a
 * select of target groups, the title and footer fill the base dialog's slots, and end adds a
 * script that starts the client-side view model. The constructor first applies the dialog id
 * default, then copies id and the six arguments into final fields that the render methods read.
 * ChangeRoleConfigGroupPopupViewModel handles the select's value binding and the footer button's
 * click binding, and receives the move URL, dialog id, role type, role ids and old group name from
 * end.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.List;

import org.jamon.emit.StandardEmitter;

public class ChangeRoleConfigGroupMembershipPopupImpl
  extends ModalDialogBaseImpl
  implements ChangeRoleConfigGroupMembershipPopup.Intf
{
  
  /**
   * When the caller has not set id, it becomes changeRoleConfigGroupMembershipPopup, and the base
   * defaults are applied afterwards. This runs inside the super call, before this constructor
   * reads id.
   */
  protected static ChangeRoleConfigGroupMembershipPopup.ImplData __jamon_setOptionalArguments(ChangeRoleConfigGroupMembershipPopup.ImplData p_implData)
  {
    if (!p_implData.getId__IsNotDefault())
      p_implData.setId("changeRoleConfigGroupMembershipPopup");
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  private final String id;
  private final DbService service;
  private final DbRoleConfigGroup oldGroup;
  private final String roleType;
  private final List<DbRole> roles;
  private final String roleIdsJson;
  private final List<DbRoleConfigGroup> newGroups;
  
  public ChangeRoleConfigGroupMembershipPopupImpl(org.jamon.TemplateManager p_templateManager, ChangeRoleConfigGroupMembershipPopup.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    this.id = p_implData.getId();
    this.service = p_implData.getService();
    this.oldGroup = p_implData.getOldGroup();
    this.roleType = p_implData.getRoleType();
    this.roles = p_implData.getRoles();
    this.roleIdsJson = p_implData.getRoleIdsJson();
    this.newGroups = p_implData.getNewGroups();
  }
  
  @Override
  protected void child_render_1(Writer jamonWriter)
  throws IOException
  {
    jamonWriter.write("<p>");
    // htmlEscape escapes the group name before it goes into the translated message. The finished
    // message is then written without further escaping, so the name still shows as text.
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.roleConfigGroups.moving", htmlEscape(Humanize.humanizeRoleConfigGroup(oldGroup)))), jamonWriter);
    jamonWriter.write("</p>\n<hr />\n<ul>\n    ");
    for (DbRole role : roles) {
      jamonWriter.write("\n        <li>\n            ");
      // Each role must have a host, because the host name is part of the humanized label.
      org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(Humanize.humanizeRoleName(role.getRoleType(), role.getHost().getName())), jamonWriter);
      jamonWriter.write("\n        </li>\n    ");
    }
    jamonWriter.write("\n</ul>\n<hr />\n");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.roleConfigGroups.selectGroup")), jamonWriter);
    jamonWriter.write("\n<select name=\"newGroupName\" data-bind=\"value: newGroupName\">\n    ");
    for (DbRoleConfigGroup g : newGroups) {
      jamonWriter.write("\n        ");
      // The current group is skipped so it cannot be picked as the target. The option value is the
      // raw group name, and the visible text is its humanized form.
      if (!oldGroup.equals(g)) {
        jamonWriter.write("\n            <option value=\"");
        // STRICT_HTML is used because the name sits inside a quoted attribute value.
        org.jamon.escaping.Escaping.STRICT_HTML.write(StandardEmitter.valueOf(g.getName()), jamonWriter);
        jamonWriter.write("\">");
        org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeRoleConfigGroup(g)), jamonWriter);
        jamonWriter.write("</option>\n        ");
      }
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n</select>\n<div class=\"message\"></div>\n\n");
  }
  
  /**
   * Runs a value through Jamon's HTML escaping into a string, so escaped text can be embedded in
   * another string before it is written.
   */
  private static String htmlEscape(Object value)
  throws IOException
  {
    StringWriter out = new StringWriter();
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(value), out);
    return out.toString();
  }
  
  @Override
  protected void __jamon_innerUnit__title(Writer jamonWriter)
  throws IOException
  {
    jamonWriter.write("<h3>");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.changeRoleGroupMembership")), jamonWriter);
    jamonWriter.write("</h3>\n");
  }
  
  @Override
  protected void __jamon_innerUnit__footer(Writer jamonWriter)
  throws IOException
  {
    jamonWriter.write("<button class=\"btn btn-primary changeMembershipButton\" data-bind=\"click: changeMembershipButtonClick, disable: isSubmitted\">");
    org.jamon.escaping.Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.move")), jamonWriter);
    jamonWriter.write("</button>\n    ");
    // The cancel button is supplied by the base dialog.
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n");
  }
  
  @Override
  protected void __jamon_innerUnit__end(Writer jamonWriter)
  throws IOException
  {
    // Values placed inside quoted JavaScript strings are JavaScript-escaped. roleIdsJson is
    // written as it is, which is why it must be a JSON literal.
    jamonWriter.write("<script type=\"text/javascript\">\n        require([\n            \"cloudera/cmf/page/ChangeRoleConfigGroupPopupViewModel\"\n        ], function(ChangeRoleConfigGroupPopupViewModel) {\n            jQuery(function($){\n                var options = {\n                    changeUrl : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(CmfPath.Service.buildGetUrl(service, "config/groups/move", null)), jamonWriter);
    jamonWriter.write("\",\n                    modalId : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\",\n                    okMessage : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf("OK"), jamonWriter);
    jamonWriter.write("\",\n                    roleType : \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(roleType), jamonWriter);
    jamonWriter.write("\",\n                    roleIdsJson : ");
    org.jamon.escaping.Escaping.NONE.write(StandardEmitter.valueOf(roleIdsJson), jamonWriter);
    jamonWriter.write(",\n                    oldGroupName: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(StandardEmitter.valueOf(oldGroup.getName()), jamonWriter);
    jamonWriter.write("\"\n                };\n\n                var viewModel = new ChangeRoleConfigGroupPopupViewModel(options);\n                viewModel.applyBindings();\n           });\n        });\n    </script>\n");
  }
  
}
