/*
 * Renders the body of the role instance history page. If the caller did not set a selected path
 * type, it defaults to HISTORY before the base defaults run. The content is a history search
 * component inside a "role-history" div, scoped to entity type "ROLE" and to the role's service
 * type, and given the caller's static filters.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.filter.Filter;
import com.wellerix.server.web.cmf.include.HistorySearch;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;

public class RoleInstanceHistoryImpl extends RoleInstanceBaseImpl implements RoleInstanceHistory.Intf
{

  protected static RoleInstanceHistory.ImplData __jamon_setOptionalArguments(RoleInstanceHistory.ImplData p_implData)
  {
    if (!p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.HISTORY);
    }
    RoleInstanceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  private final DbRole role;
  private final CmfPath.Type selectedPathType;
  private final List<Filter> staticFilters;
  public RoleInstanceHistoryImpl(TemplateManager p_templateManager, RoleInstanceHistory.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    role = p_implData.getRole();
    selectedPathType = p_implData.getSelectedPathType();
    staticFilters = p_implData.getStaticFilters();
  }

  @Override
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"role-history\">\n");
    HistorySearch historySearch = new HistorySearch(getTemplateManager());
    // The role and its service are dereferenced directly here, so a null role or a role without a
    // service throws NullPointerException during rendering.
    historySearch.setServiceType(role.getService().getServiceType());
    historySearch.setEntityType("ROLE");
    historySearch.renderNoFlush(jamonWriter, staticFilters);
    jamonWriter.write("\n</div>\n");
  }

}
