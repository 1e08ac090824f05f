/*
 * Renders the override table for one parameter across role instances, with one row per entry of
 * validationsByRole. It fills the page frame's child_render_1 with the table and reuses the base
 * class's header, checkbox and value-cell helpers, with the role column shown. The three filter
 * strings only prefill the header's filter controls.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.Validation;

import java.util.Map;

public class ConfigOverrideImpl
  extends ConfigOverrideBaseImpl
implements ConfigOverride.Intf
{
  
  /**
   * Defaults the three filter arguments to null when unset, then applies the base defaults to the
   * same object, which the base method accepts as its own ImplData type.
   */
  protected static ConfigOverride.ImplData __jamon_setOptionalArguments(ConfigOverride.ImplData p_implData)
  {
    if(! p_implData.getFilterValue__IsNotDefault())
    {
      p_implData.setFilterValue(null);
    }
    if(! p_implData.getFilterHost__IsNotDefault())
    {
      p_implData.setFilterHost(null);
    }
    if(! p_implData.getFilterRack__IsNotDefault())
    {
      p_implData.setFilterRack(null);
    }
    ConfigOverrideBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ConfigOverrideImpl(org.jamon.TemplateManager p_templateManager, ConfigOverride.ImplData p_implData)
  {
    super(p_templateManager,__jamon_setOptionalArguments(p_implData));
    validationsByRole = p_implData.getValidationsByRole();
    filterValue = p_implData.getFilterValue();
    filterHost = p_implData.getFilterHost();
    filterRack = p_implData.getFilterRack();
  }
  
  
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<table id=\"configOverrideTable\" class=\"DataTable\">\n    ");
    
// showRole is true because every row below writes a role cell, so the header's second column must
// be visible.
__jamon_innerUnit__renderTableHead(jamonWriter, true, filterValue, filterHost, filterRack);
    jamonWriter.write("\n    <tbody>\n        ");
    
// Rows follow the map's iteration order. An empty map yields the header with an empty tbody.
for (Map.Entry<DbRole, Validation> validationByRole : validationsByRole.entrySet()) {
      jamonWriter.write("\n            ");
    
DbRole role = validationByRole.getKey();
Validation validation = validationByRole.getValue();

      jamonWriter.write("<tr>\n                ");
      
__jamon_innerUnit__renderCheckboxCell(jamonWriter, role.getId());
      jamonWriter.write("\n                <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( role.getDisplayName() ), jamonWriter);
      jamonWriter.write("<span class=\"hidden filterRoleType\">");
      // The role type goes into a hidden span beside the display name, so it sits in the row's
      // text without being shown.
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( role.getRoleType() ), jamonWriter);
      jamonWriter.write("</span></td>\n                ");
      
__jamon_innerUnit__renderValueCell(jamonWriter, validation);
      jamonWriter.write("\n                <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( role.getHost().getName() ), jamonWriter);
      jamonWriter.write("</td>\n                <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( role.getHost().getRackId() ), jamonWriter);
      jamonWriter.write("</td>\n            </tr>\n        ");
      
} // end for
    jamonWriter.write("\n    </tbody>\n  </table>\n");
  }
  
  
  private final Map<DbRole, Validation> validationsByRole;
  private final String filterValue;
  private final String filterHost;
  private final String filterRack;
  
  
}
