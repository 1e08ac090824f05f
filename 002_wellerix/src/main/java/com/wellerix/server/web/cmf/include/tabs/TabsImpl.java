/*
 * Writes a tab strip. It publishes the path mapped to DEFAULT as the resource path, then a
 * ContentTabSet block with the escaped title and one link for each non-DEFAULT tabsMap entry. Each
 * link takes its text from tabsMap and its href from mapToPaths under the same path type. The link
 * whose type equals selectedPathType is marked selected.
 */
package com.wellerix.server.web.cmf.include.tabs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class TabsImpl
  extends org.jamon.AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.tabs.Tabs.Intf
{
  
  
  /**
   * Defaults for unset arguments are a map sending DEFAULT to "/", DEFAULT as the selected type,
   * and no service; with the default selected type no tab is ever marked, because DEFAULT entries
   * produce no tab.
   */
  protected static com.wellerix.server.web.cmf.include.tabs.Tabs.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.tabs.Tabs.ImplData p_implData)
  {
    if(!p_implData.getMapToPaths__IsNotDefault())
    {
      p_implData.setMapToPaths(ImmutableMap.of(CmfPath.Type.DEFAULT, "/"));
    }
    if(!p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.DEFAULT);
    }
    if(!p_implData.getService__IsNotDefault())
    {
      p_implData.setService(null);
    }
    return p_implData;
  }
  
  
  public TabsImpl(org.jamon.TemplateManager p_manager, com.wellerix.server.web.cmf.include.tabs.Tabs.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    title = p_implData.getTitle();
    tabsMap = p_implData.getTabsMap();
    mapToPaths = p_implData.getMapToPaths();
    selectedPathType = p_implData.getSelectedPathType();
    service = p_implData.getService();
  }
  
  
  private final String title;
  
  private final ImmutableMap<CmfPath.Type,String> tabsMap;
  
  private final ImmutableMap<CmfPath.Type,String> mapToPaths;
  
  private final CmfPath.Type selectedPathType;
  
  private final DbService service;
  
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      com.wellerix.server.web.cmf.include.PublishResourcePath __jamon_publishresourcepath0 = new com.wellerix.server.web.cmf.include.PublishResourcePath(getTemplateManager());
      {
        // Looks up DEFAULT; with the default map the published path is "/", and a map that lacks
        // DEFAULT yields null from ImmutableMap.get.
        __jamon_publishresourcepath0.setPath(mapToPaths.get(CmfPath.Type.DEFAULT));
      }
      __jamon_publishresourcepath0.renderNoFlush(jamonWriter);
      jamonWriter.write("\n\n<div class=\"ContentTabSet\">\n        <div class=\"resourceName\">\n            ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(title), jamonWriter);
      jamonWriter.write("\n        </div>\n        ");
      // ImmutableMap iterates in insertion order, so tabs appear in the order the map was built.
      for (Map.Entry<CmfPath.Type,String> tabEntry : tabsMap.entrySet())
      {
        jamonWriter.write("\n        ");
        // The DEFAULT path is published as the resource path above and gets no tab
        if (tabEntry.getKey() != CmfPath.Type.DEFAULT)
        {
          jamonWriter.write("\n            ");
          // The href is looked up under the same key, so a type present in tabsMap but missing
          // from mapToPaths is passed a null href.
          __jamon_innerUnit__tab(jamonWriter, tabEntry.getKey(), mapToPaths.get(tabEntry.getKey()), tabEntry.getValue());
          jamonWriter.write("\n        ");
        }
        jamonWriter.write("\n        ");
      }
      jamonWriter.write("\n    </div>\n");
    }
  }
  
  
  
  private void __jamon_innerUnit__tab(final java.io.Writer jamonWriter, final CmfPath.Type pathType, final java.lang.String href, final java.lang.String displayText)
    throws java.io.IOException
  {
    jamonWriter.write("<a class=\"tab ");
    // Enum identity comparison. A match writes class "tab selected", otherwise "tab " with a
    // trailing space; for example, with ADD selected, ADD mapped to "add" and labelled Add, the
    // output is <a class="tab selected" href="add">Add</a>.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf((pathType == selectedPathType) ? "selected" : ""), jamonWriter);
    jamonWriter.write("\" href=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(href), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(displayText), jamonWriter);
    jamonWriter.write("</a>\n");
  }

}
