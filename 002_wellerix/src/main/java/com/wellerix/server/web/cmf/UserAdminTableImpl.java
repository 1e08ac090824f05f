/*
 * Writes the user administration body: a heading, a POST form with bulk action buttons and an
 * add-user link, an optional warning block, and a table with one row per username. The constructor
 * first fills defaults for unset arguments and then copies them into final fields, which
 * child_render_3 alone reads. The usernames list must be set, and each username must be a key in
 * both flag maps. The default for each of these is null, and the rendering code dereferences them
 * without checks.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.I18n;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class UserAdminTableImpl
  extends SettingsBaseImpl
  implements UserAdminTable.Intf
{


  private final String error;
  private final Map<String,Boolean> usernameToExternal;
  private final Map<String,Boolean> usernameToIsadmin;
  private final ArrayList<String> usernames;
  /**
   * Sets null on each argument whose flag shows it was never set, then passes the same ImplData to
   * SettingsBaseImpl for the inherited arguments. It returns the ImplData so the constructor can
   * call this inline in its super call.
   */
  protected static UserAdminTable.ImplData __jamon_setOptionalArguments(UserAdminTable.ImplData p_implData)
  {
    if(!p_implData.getError__IsNotDefault())
    {
      p_implData.setError(null);
    }
    if(!p_implData.getUsernameToExternal__IsNotDefault())
    {
      p_implData.setUsernameToExternal(null);
    }
    if(!p_implData.getUsernameToIsadmin__IsNotDefault())
    {
      p_implData.setUsernameToIsadmin(null);
    }
    if(!p_implData.getUsernames__IsNotDefault())
    {
      p_implData.setUsernames(null);
    }
    SettingsBaseImpl.__jamon_setOptionalArguments(p_implData);

    return p_implData;
  }

  public UserAdminTableImpl(org.jamon.TemplateManager p_templateManager, UserAdminTable.ImplData p_implData)
  {
    // Defaults are applied inside the super argument, so they are in place before the parent
    // constructor reads the ImplData and before the fields below are copied.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));

    error = p_implData.getError();
    usernameToExternal = p_implData.getUsernameToExternal();
    usernameToIsadmin = p_implData.getUsernameToIsadmin();
    usernames = p_implData.getUsernames();

  }

  /**
   * Overrides child_render_3 to supply this page's content. Labels come from I18n keys, and every
   * dynamic value passes through an escaping writer.
   */
  @Override
  protected void child_render_3(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h1>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.users")), jamonWriter);
    jamonWriter.write("</h1>\n    <form class=\"form-inline\" action=\"");
    // The form posts to the users path, and the checkboxes, bulk action buttons and
    // change-password buttons below all submit through this one form.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.MultiUser.absolute("users")), jamonWriter);
    jamonWriter.write("\" id=\"usersForm\" method=\"POST\">\n        <div class=\"toolbar\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.checkedUsers")), jamonWriter);
    jamonWriter.write("\n            <button class=\"btn\" type=\"submit\" name=\"action\" value=\"makeadmin\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.makeAdmin")), jamonWriter);
    jamonWriter.write("</button>\n            <button class=\"btn\" type=\"submit\" name=\"action\" value=\"revokeadmin\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.removeAdmin")), jamonWriter);
    jamonWriter.write("</button>\n            <button class=\"btn\" type=\"submit\" name=\"action\" value=\"delete\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.delete")), jamonWriter);
    jamonWriter.write("</button>\n            |\n            <a class=\"btn btn-primary\" href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.MultiUser.absolute("users/add")), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.addUser")), jamonWriter);
    jamonWriter.write("</a>\n        </div>\n        ");
    // The warning block appears only for a non-null error; an empty string still produces an empty
    // block.
    if(error != null)
    {
      jamonWriter.write("\n        <div class=\"ValidationBlock alert alert-block warning\">\n            <span class=\"heading\">\n                <span class=\"icon\"></span>\n                ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(error), jamonWriter);
      jamonWriter.write("\n            </span>\n        </div>\n        ");
    }
    jamonWriter.write("\n        <table class=\"DataTable\">\n            <thead>\n                <th class=\"widthMin\"></th>\n                <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.username")), jamonWriter);
    jamonWriter.write("</th>\n                <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.admin")), jamonWriter);
    jamonWriter.write("</th>\n                <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.userType")), jamonWriter);
    jamonWriter.write("</th>\n                <th></th>\n            </thead>\n            <tbody>\n            ");

      // Sorts in place, so the list the caller passed in is reordered too: [carol, alice] becomes
      // [alice, carol]. A null list throws NullPointerException here.
      Collections.sort(usernames);
      for (String user : usernames) {

      // Checked boxes submit their usernames as repeated actionTargets values, together with the
      // value of the pressed action button.
      jamonWriter.write("\n            <tr>\n                <td>\n                    <label class=\"checkbox\">\n                        <input type=\"checkbox\" name=\"actionTargets\" value=\"");
      // Inside the quoted attribute value the name uses STRICT_HTML escaping, while the cell text
      // below uses HTML escaping.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(user), jamonWriter);
      jamonWriter.write("\" />\n                    </label>\n                </td>\n                <td>\n                    ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(user), jamonWriter);
      jamonWriter.write("\n                </td>\n                <td>\n                    ");
      // get returns a Boolean that is unboxed here, so a username missing from the map throws
      // NullPointerException instead of showing the "no" label.
      if (usernameToIsadmin.get(user)) {

      jamonWriter.write("\n                    ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.yes")), jamonWriter);
      jamonWriter.write("\n                    ");
      } else {

      jamonWriter.write("\n                    ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.no")), jamonWriter);
      jamonWriter.write("\n                    ");
      }

      jamonWriter.write("\n                </td>\n                <td>\n                    ");
      // True marks an external user; false shows the label.cm label.
      if (usernameToExternal.get(user)) {

      jamonWriter.write("\n                    ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.external")), jamonWriter);
      jamonWriter.write("\n                    ");
      } else {

      jamonWriter.write("\n                    ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.cm")), jamonWriter);
      jamonWriter.write("\n                    ");
      }

      jamonWriter.write("\n                </td>\n                <td>\n                    ");
      // Only non-external users get a change-password button, which submits their name as the user
      // parameter.
      if (!usernameToExternal.get(user)) {

      jamonWriter.write("\n                    <button class=\"btn\" name=\"user\" value=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(user), jamonWriter);
      jamonWriter.write("\" type=\"submit\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.changePassword")), jamonWriter);
      jamonWriter.write("</button>\n                    ");
      }

      jamonWriter.write("\n                </td>\n            </tr>\n            ");
      }
      jamonWriter.write("\n            </tbody>\n        </table>\n    </form>\n");
  }
}
