/*
 * Renders the top navigation bar as an HTML list. Each tab from CmfPath.getAppTabs becomes either
 * a dropdown toggle or a plain link, the tab whose key equals selectedTab is marked selected, and
 * in dev mode a Debug link is added at the end. A closing script creates a GlobalDropdownMenus
 * object once the page is ready. Every tab's label comes from I18n.t with "label." put before its
 * key.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.cmf.Environment;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableSet;

import java.util.Map;

public class AppTabSetImpl
  extends org.jamon.AbstractTemplateImpl
implements AppTabSet.Intf
{
  
  protected static AppTabSet.ImplData __jamon_setOptionalArguments(AppTabSet.ImplData p_implData)
  {
    return p_implData;
  }
  
  public AppTabSetImpl(org.jamon.TemplateManager p_templateManager, AppTabSet.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // selectedTab may be null. Because the comparisons use key.equals(selectedTab), a null value
    // simply leaves every tab unselected.
    selectedTab = p_implData.getSelectedTab();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Tabs rendered as dropdown menus instead of plain links
    ImmutableSet<String> menus = ImmutableSet.of(
      "activities",
      "services");
    jamonWriter.write("<ul class=\"AppTabSet nav\">\n    ");
    {
      // Tabs appear in the iteration order of the map returned by CmfPath.getAppTabs. The map
      // value is the link target, which dropdown tabs do not use.
      for (Map.Entry<String, String> tabEntry : CmfPath.getAppTabs().entrySet()) {
        jamonWriter.write("\n    ");
        String key = tabEntry.getKey();
        String url = tabEntry.getValue();
        
        if (menus.contains(key)) {
          jamonWriter.write("\n    <li class=\"dropdown ");
          // When the key "services" equals selectedTab, the item's class becomes "dropdown
          // selected" and its id "servicesLinks". Its inner dropdown list is written empty.
          if (key.equals(selectedTab)) {
            jamonWriter.write("selected");
          }
          jamonWriter.write("\" id=\"");
          org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(key), jamonWriter);
          jamonWriter.write("Links\">\n        <a href=\"#\" class=\"dropdown-toggle\" data-toggle=\"dropdown\">\n            ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label." + key)), jamonWriter);
          jamonWriter.write("\n            <b class=\"caret\"></b>\n        </a>\n        <ul class=\"dropdown-menu\"></ul>\n    </li>\n    ");
          
        } else {
          jamonWriter.write("\n    <li ");
          if (key.equals(selectedTab)) {
            jamonWriter.write("class=\"selected\"");
          }
          jamonWriter.write(">\n        <a href=\"");
          org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(url), jamonWriter);
          jamonWriter.write("\" >");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label." + key)), jamonWriter);
          jamonWriter.write("</a>\n    </li>\n    ");
        }
        
        jamonWriter.write("\n    ");
      }
    }
    jamonWriter.write("\n    ");
    
    if (Environment.getDevMode()){
    
    jamonWriter.write("\n    <li><a href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.getDebugLink()), jamonWriter);
    jamonWriter.write("\" ");
    // The debug entry is matched against the fixed string "debug", so it is highlighted only when
    // selectedTab is exactly that value.
    if ("debug".equals(selectedTab)) {
    jamonWriter.write("class=\"selected\"");
    }
    jamonWriter.write(">Debug</a></li>\n    ");
    }
    
    jamonWriter.write("\n</ul>\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/GlobalDropdownMenus\"\n], function(GlobalDropdownMenus) {\n    jQuery(function($){\n        var menu = new GlobalDropdownMenus();\n    });\n});\n</script>\n\n");
  }
  
  private final String selectedTab;
}
