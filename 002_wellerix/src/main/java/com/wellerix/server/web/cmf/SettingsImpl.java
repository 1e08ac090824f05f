/*
 * Renders the master settings page: a settings tab strip, an optional validation summary, and a
 * POST form with one table row for each setting constant. Values come from the DbMasterSettings
 * argument through getByEnum, keyed by each constant's name, and per-field error messages come
 * from the validations map under the same key. The setting's type picks the input widget for its
 * row, and some types produce no row at all. The optional state, message and validations arguments
 * default to null, and a null value hides the part of the page that uses it.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbMasterSettings;
import com.wellerix.cmf.service.Validation;
import com.wellerix.server.web.cmf.include.tabs.SettingsTabs;
import com.wellerix.server.web.common.ContentBaseImpl;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.util.Map;

public class SettingsImpl
  extends com.wellerix.server.web.common.ContentBaseImpl
  implements Settings.Intf
{

  /**
   * Runs inside the super(...) call, so every unset optional argument is null before any field is
   * copied. Because it goes through the setters, each __IsNotDefault flag reads true afterwards.
   */
  protected static Settings.ImplData __jamon_setOptionalArguments(Settings.ImplData p_implData)
  {
    if (!p_implData.getState__IsNotDefault())
    {
      p_implData.setState(null);
    }
    if (!p_implData.getMessage__IsNotDefault())
    {
      p_implData.setMessage(null);
    }
    if (!p_implData.getValidations__IsNotDefault())
    {
      p_implData.setValidations(null);
    }
    ContentBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public SettingsImpl(org.jamon.TemplateManager p_templateManager, Settings.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Copies the arguments into final fields once; rendering reads only these fields.
    settings = p_implData.getSettings();
    state = p_implData.getState();
    message = p_implData.getMessage();
    validations = p_implData.getValidations();
  }

  @Override
  protected void child_render_2(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
      
SettingsTabs settingsTabs = new SettingsTabs(getTemplateManager());

      // Marks the properties tab as selected in the settings tab strip.
      settingsTabs.setSelectedTab("properties");
      settingsTabs.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n");
    // The summary block appears only when a state is given, and its CSS class is the lowercased
    // state name.
    if (state != null) {
    jamonWriter.write("\n    <div class=\"ValidationBlock ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(state.toString().toLowerCase()), jamonWriter);
    jamonWriter.write("\">\n        <a href=\"#\" class=\"heading\">\n            <span class=\"icon\"></span>\n\t\t\t");
    // A non-empty validations map takes precedence over message. The heading is then the map size
    // formatted with "validation " plus the lowercased state; for example, size 2 and a state
    // whose string is "ERROR" give formatQuantity(2, "validation error"). When neither is present,
    // the heading holds only the icon.
    if (validations != null && validations.size() > 0) {
    jamonWriter.write("\n\t\t\t\t");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.formatQuantity(validations.size(), "validation " + state.toString().toLowerCase())), jamonWriter);
    jamonWriter.write("\n\t\t    ");
} else if (message != null) {
    jamonWriter.write("\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(message), jamonWriter);
    jamonWriter.write("\n\t\t\t");
}
    jamonWriter.write("\n        </a>\n    </div>\n");
}
    jamonWriter.write("\n\n<form action=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(CmfPath.Type.SETTINGS, CmfPath.Resource.MASTER)), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n    <div class=\"FormToolbarTop\">\n        ");
    // The same Update toolbar is written both above and below the table.
    __jamon_innerUnit__renderFormToolbar(jamonWriter);
    jamonWriter.write("\n    </div>\n\n    <table class=\"cmfTable\">\n        <col class=\"name\">\n        <col class=\"value\">\n        <col class=\"description\">\n        <col class=\"requiresSestart\">\n\n        <thead>\n            <tr>\n                <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.property")), jamonWriter);
    jamonWriter.write("</th>\n                <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.value")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"wrap\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.description")), jamonWriter);
    jamonWriter.write("</th>\n                <th class=\"wrap alignCenter\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.requiresServerRestart")), jamonWriter);
    jamonWriter.write("</th>\n            </tr>\n        </thead>\n        <tbody>\n            ");
    // Rows follow the declaration order of DbMasterSettings.Settings. Constants whose type skips
    // rendering leave no gap in the table.
    for (DbMasterSettings.Settings s : DbMasterSettings.Settings.values()) {
    jamonWriter.write("\n                ");
    __jamon_innerUnit___make_row(jamonWriter, s);
    jamonWriter.write("\n            ");
}
    jamonWriter.write("\n        </tbody>\n    </table>\n\n    <p>");
    // Written with no escaping, so any markup in the localized tip reaches the page as is. The
    // restart column's label is passed in as the tip's argument.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.settingsRestartServerTip", new Object[] { I18n.t("label.requiresServerRestart") })), jamonWriter);
    jamonWriter.write("</p>\n\n    <div class=\"FormToolbarBottom\">\n        ");
    __jamon_innerUnit__renderFormToolbar(jamonWriter);
    jamonWriter.write("\n    </div>\n</form>\n\n");

  }

  /**
   * Writes one table row for setting s. HIDDEN and PASSWORD_HASH types return before any output,
   * so they produce no row.
   */
  private void __jamon_innerUnit___make_row(java.io.Writer jamonWriter, DbMasterSettings.Settings s)
    throws java.io.IOException
  {
    
            DbMasterSettings.SettingType type = s.getType();
            // The constant's name is the lookup key here, and it also serves as the input's id and
            // name and as the key into validations.
            String value = settings.getByEnum(s.name());

            String inputType;
            String inputValue;
            String inputChecked = "";
            String inputWidth = "";
            String inputClass = "";
            String inputUnit = s.getUnit().toString();
            String inputOptions = "";
            // Each case sets the input type and any extra attribute text; the unit text always
            // comes from the setting itself.
            switch (type) {
                case HIDDEN:
                    return;
                case BOOLEAN:
                    inputType = "checkbox";
                    inputValue = "true";
                    // Only the exact string "true" checks the box. The box always submits "true",
                    // so an unchecked box sends nothing for this name.
                    if ("true".equals(value)) {
                        inputChecked = "checked";
                    }
                    break;
                case PASSWORD:
                    inputType = "password";
                    // The stored password is never written to the page. A non-empty value shows
                    // MASKED_PASSWORD, and a null or empty one shows an empty field.
                    if (value!=null && value.length()>0) {
                        inputValue = MASKED_PASSWORD;
                    } else {
                        inputValue = "";
                    }
                    inputWidth = "size=\"12\"";
                    inputOptions = "autocomplete=\"off\"";
                    break;
                case PASSWORD_HASH:
                    return;
                case STRING:
                    inputType = "text";
                    inputValue = value;
                    inputWidth = "size=\"32\"";
                    break;
                // Any type not handled above becomes a narrow, right-aligned text field of size 6.
                default:
                    inputType = "text";
                    inputValue = value;
                    inputWidth = "size=\"6\"";
                    inputClass = "class=\"alignRight\"";
                    break;
            }
          
    jamonWriter.write("<tr>\n        <td class=\"wrap\"><label class=\"cmfParamName\" for=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(s.name()), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t(s.getLabelResourceId())), jamonWriter);
    jamonWriter.write("</label></td>\n\n        <td>\n            <input ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(inputClass), jamonWriter);
    jamonWriter.write(" ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(inputWidth), jamonWriter);
    jamonWriter.write(" type=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(inputType), jamonWriter);
    jamonWriter.write("\" id=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(s.name()), jamonWriter);
    jamonWriter.write("\" name=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(s.name()), jamonWriter);
    jamonWriter.write("\"\n            value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(inputValue), jamonWriter);
    jamonWriter.write("\" ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(inputChecked), jamonWriter);
    jamonWriter.write(" ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(inputOptions), jamonWriter);
    jamonWriter.write("\n            />\n            <span>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(inputUnit), jamonWriter);
    jamonWriter.write("</span>\n\n            ");
    // When the validations map has this setting's name as a key, its message is shown under the
    // input.
    if (validations != null && validations.containsKey(s.name())) {
    jamonWriter.write("\n               <p class=\"cmfParamState cmfInvalid\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(validations.get(s.name())), jamonWriter);
    jamonWriter.write("</p> \n            ");
}
    jamonWriter.write("\n        </td>\n        <td class=\"wrap\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t(s.getDescriptionResourceId())), jamonWriter);
    jamonWriter.write("</td>\n        <td class=\"alignCenter\">");
    // A setting whose change needs a server restart shows "Yes" in the last column; for the
    // others, that cell stays empty.
    if (s.changeRequiresRestart()) {
    jamonWriter.write("<span title=\"Change will take effect after the Service Configuration Manager server has restarted\">Yes</span>");
}
    jamonWriter.write("</td>\n    </tr>\n");

  }

  /**
   * Writes a single Update submit button, which posts the surrounding form to the master settings
   * path.
   */
  protected void __jamon_innerUnit__renderFormToolbar(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<input type=\"submit\" name=\"update\" value=\"Update\"></input>\n");

  }

  private final DbMasterSettings settings;
  /**
   * Null means no validation summary block is rendered.
   */
  private final Validation.ValidationState state;
  private final String message;
  private final Map<String,String> validations;
  /**
   * Placeholder shown in place of any stored non-empty password.
   */
  static String MASKED_PASSWORD = "******";
}
