/*
 * Writes the commands page fragment by passing its three arguments to a SimpleKOComponent. The
 * constructor fills in the showContext default and copies every argument into a final field.
 * renderNoFlush then hands them on as a name-to-value map, together with a script path and the
 * name "commandsPage".
 */
package com.wellerix.server.web.cmf.commands;

import com.wellerix.server.web.cmf.SimpleKOComponent;
import com.google.common.collect.ImmutableMap;

public class CommandsPageFragmentImpl
  extends org.jamon.AbstractTemplateImpl
  implements CommandsPageFragment.Intf
{
  protected static CommandsPageFragment.ImplData __jamon_setOptionalArguments(CommandsPageFragment.ImplData p_implData)
  {
    // Sets showContext to false only when the proxy's setter was never called, so a caller's
    // explicit false is kept as given.
    if (! p_implData.getShowContext__IsNotDefault())
    {
      p_implData.setShowContext(false);
    }
    return p_implData;
  }
  
  public CommandsPageFragmentImpl(org.jamon.TemplateManager p_templateManager, CommandsPageFragment.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    activeDataUrl = p_implData.getActiveDataUrl();
    recentDataUrl = p_implData.getRecentDataUrl();
    showContext = p_implData.getShowContext();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    SimpleKOComponent simpleKOComponent = new SimpleKOComponent(getTemplateManager());
    
    // ImmutableMap.of rejects null values, so a null URL throws NullPointerException here before
    // anything is written. showContext is boxed to Boolean.
    simpleKOComponent.setParameters(ImmutableMap.<String, Object>of(
      "showContext", showContext,
      "activeDataUrl", activeDataUrl,
      "recentDataUrl", recentDataUrl
    ));
    
    simpleKOComponent.setJsPath("cloudera/cmf/commands/CommandActiveAndRecentPage");
    simpleKOComponent.renderNoFlush(jamonWriter, "commandsPage");
    
    jamonWriter.write("\n");
  }
  private final String activeDataUrl;
  private final String recentDataUrl;
  private final boolean showContext;
}
