/*
 * Writes the settings page: a title bar naming user or global settings, an optional Clear Settings
 * button, a key/value table, and a script that wires up the button. isUser and the settings map
 * are copied from ImplData once, at construction.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.server.web.common.include.TitleBar;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

public class UserSettingsDebugImpl
    extends DebugBaseImpl
  implements UserSettingsDebug.Intf
{

  protected static UserSettingsDebug.ImplData __jamon_setOptionalArguments(UserSettingsDebug.ImplData id)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(id);
    return id;
  }

  public UserSettingsDebugImpl(org.jamon.TemplateManager p_templateManager, UserSettingsDebug.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    isUser = p_implData.getIsUser();
    userSettings = p_implData.getUserSettings();
  }
  private final boolean isUser;
  private final Map<String,String> userSettings;
  protected void child_render_3(final Writer jamonWriter)
    throws IOException
  {
    
    // The button markup is written before the table so that it sits above it.
    __jamon_innerUnit__renderClearButton(jamonWriter);
    
    jamonWriter.write("\n\n<table class=\"table table-striped\">\n    <thead>\n        <tr><th>Key</th><th>Value</th> </tr>\n    </thead>\n    <tbody>\n    ");
    
    // An empty map gives a single None row rather than an empty table body; a null map would throw
    // here.
    if (userSettings.isEmpty()) {
    
    jamonWriter.write("\n    <tr>\n        <td>None</td><td></td>\n    </tr>\n    ");
    
    } else {
    
    jamonWriter.write("\n    ");
    
    for (Map.Entry<String,String> entry : userSettings.entrySet()) {
    
    jamonWriter.write("\n    <tr><td>");
    
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( entry.getKey() ), jamonWriter);
    jamonWriter.write("</td><td>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( entry.getValue() ), jamonWriter);
    jamonWriter.write("</td></tr>\n    ");
    
    }
    
    jamonWriter.write("\n    ");
    
    }
    
    // The click handler calls clear on the UserSettings module with reload as its callback; when
    // no button was written, the selector matches nothing and no handler is bound.
    jamonWriter.write("\n    </tbody>\n</table>\n\n<script type=\"text/javascript\">\nrequire([ \"cloudera/common/UserSettings\" ], function(UserSettings) {\n    jQuery(function($) {\n        var reload = function() {\n            window.location.reload();\n        };\n        $(\".clearSettingsBtn\").click(function(e) {\n            UserSettings.clear(reload);\n        });\n    });\n});\n</script>\n");
  }

  private void __jamon_innerUnit__renderClearButton(final Writer jamonWriter)
    throws IOException
  {
    
    // The button appears only for a non-empty map of a user's settings, so global settings and
    // empty maps never get one.
    if (!userSettings.isEmpty() && isUser) {
    
    jamonWriter.write("\n<div class=\"table-controls text-right\">\n    <button class=\"btn btn-primary clearSettingsBtn\">Clear Settings</button>\n</div>\n");
    
    }
    
    jamonWriter.write("\n");
  }

  protected void __jamon_innerUnit__renderTitleBar(final Writer jamonWriter)
    throws IOException
  {
    TitleBar titleBar = new TitleBar(getTemplateManager());
    // isUser true gives the title User Settings; false gives Global Settings.
    titleBar.renderNoFlush(jamonWriter, isUser ? "User Settings" : "Global Settings");
    jamonWriter.write("\n");
  }

}
