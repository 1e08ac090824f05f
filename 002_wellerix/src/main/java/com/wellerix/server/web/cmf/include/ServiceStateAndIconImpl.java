/*
 * Writes a span whose CSS class reflects the service state, or a fixed outdated class when the
 * service runs with stale configuration. Inside it, the span can hold an icon carrying a tooltip,
 * the localized state name, or both. Both parts are on by default, and the defaults are applied
 * before the constructor copies the arguments into final fields.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.ServiceState;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;

public class ServiceStateAndIconImpl
  extends AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.ServiceStateAndIcon.Intf
{
  /**
   * An optional flag not set by the caller becomes true, so callers must set it to false
   * explicitly to hide a part.
   */
  protected static ServiceStateAndIcon.ImplData __jamon_setOptionalArguments(ServiceStateAndIcon.ImplData p_implData)
  {
    if(! p_implData.getShowIcon__IsNotDefault())
    {
      p_implData.setShowIcon(true);
    }
    if(! p_implData.getShowText__IsNotDefault())
    {
      p_implData.setShowText(true);
    }
    return p_implData;
  }
  
  public ServiceStateAndIconImpl(org.jamon.TemplateManager p_templateManager, ServiceStateAndIcon.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    state = p_implData.getState();
    configStale = p_implData.getConfigStale();
    showIcon = p_implData.getShowIcon();
    showText = p_implData.getShowText();
  }
  
  @Override public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    
    // s is the localized state name used as visible text. Only the tooltip title switches to the
    // outdated label, so the text keeps showing the state even when the configuration is stale.
    String s = I18n.t(this.state.resourceId);
    String title = s;
    boolean isRunningWithStaleConfig = this.state.isRunningWithStaleConfig(configStale);
    if (isRunningWithStaleConfig)
      title = I18n.t("label.outdatedConfig");
    if (isRunningWithStaleConfig) {
      jamonWriter.write("<span class=\"OUTDATEDState\">");
    } else {
      jamonWriter.write("<span class=\"");
      // The class is the state's string form followed by "State".
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.state), jamonWriter);
      jamonWriter.write("State\">");
    }
    
    // With both flags false, only an empty outer span is written.
    if (showIcon) {
      jamonWriter.write("<span title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(title), jamonWriter);
      jamonWriter.write("\" class=\"showTooltip icon\"></span>");
    }
    
    if (showText) {
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(s), jamonWriter);
    }
    jamonWriter.write("</span>\n");
  }
  

  private final ServiceState state;
  
  private final boolean configStale;
  
  private final boolean showIcon;
  
  private final boolean showText;
}
