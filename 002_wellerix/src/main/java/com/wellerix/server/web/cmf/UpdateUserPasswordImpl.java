/*
 * Renders the body of the change-password page: a heading naming the user, a POST form whose
 * action ends in the username, an optional validation block, two password inputs, a hidden
 * username field and a submit button. The constructor first fills unset optional arguments with
 * null, then copies username, state and validations into final fields. The validation block
 * appears only when state is non-null; with a non-empty validations map it shows the message count
 * and the per-field messages, otherwise a password-changed message. Three static tables describe
 * the input rows and drive both the error lists and the inputs, in the same order.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.include.ValidationCountAndState;
import com.wellerix.server.web.common.I18n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UpdateUserPasswordImpl
  extends com.wellerix.server.web.cmf.SettingsBaseImpl
  implements com.wellerix.server.web.cmf.UpdateUserPassword.Intf
{

    /**
     * Each of the three fields is copied from ImplData once in the constructor and read only while
     * rendering.
     */
    private final String username;

    private final com.wellerix.cmf.service.Validation.ValidationState state;

    private final java.util.Map<String,String> validations;

    /**
     * Static tables shared by every render; rows sets the order of inputs and error lists, and
     * each row name must be a key in both maps below.
     */
    private static ArrayList<String> rows = new ArrayList<String>();
    private static Map<String, String> row2Types = new HashMap<String, String>();
    private static Map<String, String> row2Labels = new HashMap<String, String>();


    static {
        rows.add("password");
        rows.add("passwordAgain");

        row2Types.put("password", "password");
        row2Types.put("passwordAgain", "password");

        // The labels are translated once, when the class is initialized, not on each render.
        row2Labels.put("password", I18n.t("New password"));
        row2Labels.put("passwordAgain", I18n.t("Repeat new password"));
    }


    /**
     * Each optional argument whose setter never ran is set to null, which also sets its flag; then
     * SettingsBase's own defaults are applied to the same data.
     */
    protected static UpdateUserPassword.ImplData __jamon_setOptionalArguments(UpdateUserPassword.ImplData p_implData)
    {
        if(!p_implData.getState__IsNotDefault())
        {
            p_implData.setState(null);
        }
        if(!p_implData.getValidations__IsNotDefault())
        {
            p_implData.setValidations(null);
        }
        com.wellerix.server.web.cmf.SettingsBaseImpl.__jamon_setOptionalArguments(p_implData);
        return p_implData;
    }

    public UpdateUserPasswordImpl(org.jamon.TemplateManager p_templateManager, UpdateUserPassword.ImplData p_implData)
    {
        // The parent constructor receives the ImplData after the defaults above are applied to it.
        super(p_templateManager, __jamon_setOptionalArguments(p_implData));
        username = p_implData.getUsername();
        state = p_implData.getState();
        validations = p_implData.getValidations();
    }

    @Override
    protected void child_render_3(java.io.Writer jamonWriter)
        throws java.io.IOException
    {
        jamonWriter.write("<h1>");
        // The username is passed to the translated heading as an argument and is HTML-escaped with
        // the whole message.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.changePasswordForUser", username)), jamonWriter);
        jamonWriter.write("</h1>\n\n    <form class=\"form-horizontal\" action=\"");
        // The action is the users/updatePassword/ path with the escaped username appended, so user
        // "alice" posts to a path ending in users/updatePassword/alice.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.MultiUser.absolute("users/updatePassword/")), jamonWriter);
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( username), jamonWriter);
        jamonWriter.write("\" method=\"POST\">\n        ");
        if( state != null)
        {
            jamonWriter.write("\n        <div class=\"ValidationBlock alert alert-block ");
            // The state's string form, lowercased, becomes a CSS class on the block; a state
            // printing as ERROR gives the class "error".
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( state.toString().toLowerCase()), jamonWriter);
            jamonWriter.write("\">\n            <a href=\"#\" class=\"heading\">\n                <span class=\"icon\"></span>\n                ");
            // With state set but no validation messages, the heading shows the password-changed
            // message instead of a count.
            if( validations != null && validations.size() > 0)
            {
                jamonWriter.write("\n                ");
                ValidationCountAndState __jamon__var_303 = new ValidationCountAndState(getTemplateManager());
                __jamon__var_303.renderNoFlush(jamonWriter, validations.size(), state);
                jamonWriter.write("\n                ");
            }
            else
            {
                jamonWriter.write("\n                ");
                org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.passwordHasBeenChanged")), jamonWriter);
                jamonWriter.write("\n                ");
            }
            jamonWriter.write("\n            </a>\n            ");
            if( validations != null && validations.size() > 0)
            {
                jamonWriter.write("\n            ");
                // One list is written for every row, empty when that row has no message; keys in
                // validations that are not row names are never shown.
                for(String row : rows) {
                    jamonWriter.write("\n            <ul>\n                ");
                    if ( validations.containsKey(row )) {
                        jamonWriter.write("\n                <li>");
                        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( validations.get(row )), jamonWriter);
                        jamonWriter.write("</li>\n                ");
                    }
                    jamonWriter.write("\n            </ul>\n            ");
                }
                jamonWriter.write("\n            ");
            }
            jamonWriter.write("\n        </div>\n        ");
        }
        jamonWriter.write("\n\n        ");
        // Both inputs are written with an empty value, so a form shown again after a failed submit
        // does not contain the typed passwords.
        for(String row : rows) {
        jamonWriter.write("\n        <div class=\"control-group\">\n            <label class=\"control-label\" for=\"");
            // Attribute values use STRICT_HTML escaping, while text between tags uses HTML
            // escaping.
            org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( row), jamonWriter);
            jamonWriter.write("\">");
            org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( row2Labels.get(row)), jamonWriter);
            jamonWriter.write("</label>\n            <div class=\"controls\">\n                <input type=\"");
            org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( row2Types.get(row)), jamonWriter);
            jamonWriter.write("\" autocomplete=\"off\" id=\"");
            org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( row), jamonWriter);
            jamonWriter.write("\" name=\"");
            org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( row), jamonWriter);
            jamonWriter.write("\" value=\"\"/>\n            </div>\n        </div>\n        ");
        }

        jamonWriter.write("\n\n        <input class=\"hidden\" type=\"hidden\" name=\"username\" value=\"");
        // The username also travels in the posted form as a hidden field, besides being part of
        // the action path.
        org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( username), jamonWriter);
        jamonWriter.write("\" />\n\n        <div class=\"control-group\">\n            <div class=\"controls\">\n                <button class=\"btn btn-primary\" type=\"submit\" name=\"update\">");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.update")), jamonWriter);
        jamonWriter.write("</button>\n            </div>\n        </div>\n    </form>\n");
    }

}
