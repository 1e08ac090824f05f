package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.RoleState;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;

public class RoleStateAndIconImpl
  extends AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.RoleStateAndIcon.Intf
{
  protected static RoleStateAndIcon.ImplData __jamon_setOptionalArguments(RoleStateAndIcon.ImplData p_implData)
  {
    // Unset flags default to true, so by default both the icon and the text are shown; no count
    // is shown unless one is given.
    if(! p_implData.getShowText__IsNotDefault())
    {
      p_implData.setShowText(true);
    }
    if(! p_implData.getRoleCount__IsNotDefault())
    {
      p_implData.setRoleCount(null);
    }
    if(! p_implData.getShowIcon__IsNotDefault())
    {
      p_implData.setShowIcon(true);
    }
    return p_implData;
  }

  public RoleStateAndIconImpl(org.jamon.TemplateManager p_templateManager, RoleStateAndIcon.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    state = p_implData.getState();
    configStale = p_implData.getConfigStale();
    showText = p_implData.getShowText();
    roleCount = p_implData.getRoleCount();
    showIcon = p_implData.getShowIcon();
  }

  @Override public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    String label = I18n.t(this.state.resourceId);
    String title = label;
    // A role running with stale configuration shows the outdated tooltip and CSS class, while the
    // text still names the plain state.
    boolean isRunningWithStaleConfig = this.state.isRunningWithStaleConfig(configStale);
    if (isRunningWithStaleConfig)
      title = I18n.t("label.outdatedConfig");
    if (isRunningWithStaleConfig) {
      jamonWriter.write("<span class=\"OUTDATEDState\">");
    } else {
      jamonWriter.write("<span class=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.state), jamonWriter);
      jamonWriter.write("State\">");
    }

    if (showIcon) {
      jamonWriter.write("<span title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(title), jamonWriter);
      jamonWriter.write("\" class=\"showTooltip icon\"></span>");
    }

    // With a count, the text reads "3 Started": the number of roles in this state.
    if (roleCount != null) {
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(roleCount), jamonWriter);
      jamonWriter.write(" ");
    }
    if (showText) {
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(label), jamonWriter);
    }
    jamonWriter.write("</span>\n");
  }

  private final RoleState state;

  private final boolean configStale;

  private final boolean showText;

  private final Integer roleCount;

  private final boolean showIcon;
}
