/*
 * Renders the content of a host's configuration revisions page by passing the time control model's
 * time range and the current revision to the ConfigRevisions include. selectedHostTab defaults to
 * "configuration" before HostBaseImpl applies its own defaults.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.include.ConfigRevisions;
import com.wellerix.server.web.common.TimeControlModel;

public class HostConfigRevisionsImpl extends HostBaseImpl implements HostConfigRevisions.Intf
{
  protected static HostConfigRevisions.ImplData __jamon_setOptionalArguments(HostConfigRevisions.ImplData p_implData)
  {
    if(! p_implData.getSelectedHostTab__IsNotDefault()) {
      p_implData.setSelectedHostTab("configuration");
    }
    HostBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public HostConfigRevisionsImpl(org.jamon.TemplateManager p_manager, HostConfigRevisions.ImplData p_implData)
  {
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    timeControlModel = p_implData.getTimeControlModel();
    selectedHostTab = p_implData.getSelectedHostTab();
    currentConfigRevision = p_implData.getCurrentConfigRevision();
  }
  
  private final TimeControlModel timeControlModel;
  private final String selectedHostTab;
  private final ConfigRevisionInfo currentConfigRevision;
  
  protected void child_render_4(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
     ConfigRevisions configRevisions = new ConfigRevisions(getTemplateManager());
        // getTimeRange is called directly, so a null timeControlModel fails here with a
        // NullPointerException.
        configRevisions.renderNoFlush(jamonWriter , timeControlModel.getTimeRange(), currentConfigRevision); 
    jamonWriter.write("\n");
  }
  
}
