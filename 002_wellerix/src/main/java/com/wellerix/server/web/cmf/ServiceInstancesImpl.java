/*
 * Renders the instances page body from the values copied out of ImplData in the constructor. The
 * static defaults step runs first, inside the super call, filling the path type and nameservices
 * when the caller left them unset, then handing over to ServiceBaseImpl's defaults. child_render_4
 * writes the health and validation section, a toolbar with the actions menu and one button per
 * table link, and an empty instancesTable container. Last comes a script include that receives the
 * service id, the JSON URL, the settings and the nameservice names.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.server.web.cmf.config.ValidationMessage;
import com.wellerix.server.web.cmf.include.InstancesHealthInfo;
import com.wellerix.server.web.cmf.include.SimpleScript;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.MenuItem;
import com.wellerix.server.web.common.menu.MenuList;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

/**
 * Body of the instances page: the service's validation messages, then a toolbar with the table
 * links and the actions for the selected roles, then the roles table that the page script fills
 * from instancesJsonUrl, filtered by the user's saved settings.
 */
public class ServiceInstancesImpl
  extends ServiceBaseImpl
  implements ServiceInstances.Intf
{
  private final DbService service;
  private final Collection<ValidationMessage> validationErrors;
  private final Collection<ValidationMessage> validationWarnings;
  private final String settingsKey;
  private final String settingsJSON;
  private final String instancesJsonUrl;
  private final List<MenuItem> actions;
  private final List<Link> tableLinks;
  private final List<NameserviceInfo> nameservices;

  protected static ServiceInstances.ImplData __jamon_setOptionalArguments(ServiceInstances.ImplData p_implData)
  {
    // This page selects the DETAILS path type unless the caller chose one; the subclass default is
    // set before the base class defaults are applied.
    if (!p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.DETAILS);
    }
    if (!p_implData.getNameservices__IsNotDefault())
    {
      // The default is null, which child_render_4 treats like an empty list.
      p_implData.setNameservices(null);
    }
    ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ServiceInstancesImpl(org.jamon.TemplateManager p_templateManager, ServiceInstances.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    validationErrors = p_implData.getValidationErrors();
    validationWarnings = p_implData.getValidationWarnings();
    settingsKey = p_implData.getSettingsKey();
    settingsJSON = p_implData.getSettingsJSON();
    instancesJsonUrl = p_implData.getInstancesJsonUrl();
    actions = p_implData.getActions();
    tableLinks = p_implData.getTableLinks();
    nameservices = p_implData.getNameservices();
  }

  @Override
  protected void child_render_4(final Writer jamonWriter)
    throws IOException
  {
    new InstancesHealthInfo(getTemplateManager()).renderNoFlush(jamonWriter, service,
        validationErrors, validationWarnings);
    jamonWriter.write("\n<div class=\"cui-paper\">\n  <div class=\"toolbar\">\n    <div class=\"btn-group actionsMenu\">\n      ");
    new MenuList(getTemplateManager()).renderNoFlush(jamonWriter, actions);
    jamonWriter.write("\n    </div>\n    <div class=\"pull-right\">\n");
    // A null list throws NullPointerException here; an empty one leaves the right-hand group
    // empty.
    for (Link link : tableLinks)
    {
      jamonWriter.write("      <a class=\"btn btn-default\" href=\"");
      // The URL goes into an attribute, hence strict escaping; the link text is escaped as plain
      // HTML.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(link.getUrl()), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(link.getText()), jamonWriter);
      jamonWriter.write("</a>\n");
    }
    jamonWriter.write("    </div>\n  </div>\n  <div id=\"instancesTable\"></div>\n</div><!-- .cui-paper -->\n");
    // Only the names reach the script; for example, two nameservices give a list of their two
    // names in the same order, and none gives an empty list.
    ImmutableList.Builder<String> nameserviceNames = ImmutableList.builder();
    if (nameservices != null)
    {
      for (NameserviceInfo ns : nameservices)
      {
        nameserviceNames.add(ns.getName());
      }
    }
    SimpleScript simpleScript = new SimpleScript(getTemplateManager());
    simpleScript.setJsPath("wellerix/cmf/page/ServiceInstances");
    // ImmutableMap.of rejects null keys and values, so a null service id, URL, settings key or
    // settings JSON makes this throw NullPointerException.
    simpleScript.setParameters(ImmutableMap.<String, Object>of(
        "serviceId", service.getId(),
        "instancesJsonUrl", instancesJsonUrl,
        "settingsKey", settingsKey,
        "settingsJSON", settingsJSON,
        "nameservices", nameserviceNames.build()));
    // The element id must match the instancesTable div written above.
    simpleScript.renderNoFlush(jamonWriter, "instancesTable");
    jamonWriter.write("\n");
  }
}
