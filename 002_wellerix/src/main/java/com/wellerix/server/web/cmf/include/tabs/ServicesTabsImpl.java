/*
 * Writes the services page header. It publishes the services resource path, in add mode when the
 * selected tab is "Add" and in default mode otherwise. It then emits a ContentTabSet block with
 * the localized services label and a single Status tab, which is marked selected when it matches
 * the selected tab.
 */
package com.wellerix.server.web.cmf.include.tabs;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.I18n;

public class ServicesTabsImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.tabs.ServicesTabs.Intf
{
  
  
  /**
   * An unset selectedTab becomes "Status"; a value set explicitly, even null, is kept as is.
   */
  protected static com.wellerix.server.web.cmf.include.tabs.ServicesTabs.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.tabs.ServicesTabs.ImplData p_implData)
  {
    if(!p_implData.getSelectedTab__IsNotDefault())
    {
      p_implData.setSelectedTab("Status");
    }
    return p_implData;
  }
  
  
  public ServicesTabsImpl(org.jamon.TemplateManager p_manager, com.wellerix.server.web.cmf.include.tabs.ServicesTabs.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    selectedTab = p_implData.getSelectedTab();
  }
  
  
  private final String selectedTab;
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      com.wellerix.server.web.cmf.include.PublishResourcePath __jamon_publishresourcepath0 = new com.wellerix.server.web.cmf.include.PublishResourcePath(getTemplateManager());
      {
        // Only the exact string "Add" picks ADD; "Status", "add" and null all pick DEFAULT, and
        // putting the literal first keeps a null from throwing.
        __jamon_publishresourcepath0.setPath(CmfPath.to("Add".equals(selectedTab) ? CmfPath.Type.ADD : CmfPath.Type.DEFAULT, CmfPath.Resource.SERVICES));
      }
      __jamon_publishresourcepath0.renderNoFlush(jamonWriter);
      jamonWriter.write("\n\n<div class=\"ContentTabSet\">\n        <div class=\"resourceName\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.services")), jamonWriter);
      jamonWriter.write("</div>\n        ");
      __jamon_innerUnit__tab(jamonWriter, "Status", "status");
      jamonWriter.write("\n        </div>\n");
    }
  }
  
  
  
  private void __jamon_innerUnit__tab(final java.io.Writer jamonWriter, final java.lang.String displayText, final java.lang.String href)
    throws java.io.IOException
  {
    jamonWriter.write("<a class=\"tab");
    // Case-sensitive comparison, and selectedTab must be non-null here; with the default "Status"
    // this writes <a class="tab selected" href="status">Status</a>.
    if(selectedTab.equals(displayText))
    {
      jamonWriter.write(" selected");
    }
    jamonWriter.write("\" href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(href), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(displayText), jamonWriter);
    jamonWriter.write("</a>\n");
  }

}
