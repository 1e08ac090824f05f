/*
 * Renders the log search source picker: an all-sources checkbox, then, for each group, its
 * services split into tables of four. Each service becomes a checkbox row followed by hidden
 * role-type rows whose checkboxes carry role ids under the name roleids. The constructor copies
 * the three arguments into final fields, and the inner row method reads them to decide which boxes
 * start checked. A prefilled service that is null, empty or whitespace, as StringUtils.isBlank
 * sees it, checks everything; otherwise only the matching service and role types are preselected.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.LogController.LogSearchDisplayService;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class LogSearchSourcesImpl
  extends org.jamon.AbstractTemplateImpl
 implements LogSearchSources.Intf
{
  protected static LogSearchSources.ImplData __jamon_setOptionalArguments(LogSearchSources.ImplData p_implData)
  {
    return p_implData;
  }
  public LogSearchSourcesImpl(org.jamon.TemplateManager p_templateManager, LogSearchSources.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    servicesByGroup = p_implData.getServicesByGroup();
    prefilledService = p_implData.getPrefilledService();
    prefilledRoleType = p_implData.getPrefilledRoleType();
  }
  private final Multimap<String,LogSearchDisplayService> servicesByGroup;
  private final String prefilledService;
  private final String prefilledRoleType;
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"log-search-sources\">\n    <div id=\"logSearchTreeTableContainer\">\n        <label class=\"checkbox selectAllOrNone\">\n            <input type=\"checkbox\" ");
    if (StringUtils.isBlank( prefilledService) ) {
      jamonWriter.write("checked='checked' ");
    }
    jamonWriter.write("id=\"logSearchSelectAll\"/>\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.allSources") ), jamonWriter);
    jamonWriter.write("\n        </label>\n    </div>\n    <div id=\"servicesAndRoles\">\n        ");
    for (String group : servicesByGroup.keySet() ) {
    jamonWriter.write("\n        ");
      int SERVICE_PER_TABLE = 4;
      // The group's services are copied into a list so they can be addressed by position across
      // several tables.
      List<LogSearchDisplayService> services = Lists.newLinkedList( servicesByGroup.get(group) );
      // The table count is the ceiling of the service count over four. For example, 9 services
      // give ceil(9/4) = 3 tables holding 4, 4 and 1 rows, and 0 services give no table.
      int numOfTables = (int) Math.ceil( (double) services.size() / SERVICE_PER_TABLE );
      for (int i=0; i<numOfTables; i++) {
    jamonWriter.write("\n            <div class=\"services-group\">\n                <strong ");
          // The group name is written in every table but hidden by visibility on all except the
          // first, so later tables keep the same heading space while the name shows once.
          if (i != 0) {
    jamonWriter.write("style=\"visibility:hidden\"");
          }
    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( group ), jamonWriter);
    jamonWriter.write("</strong>\n                <table>\n                    <tbody>\n                    ");
          for (int j=0; j<SERVICE_PER_TABLE; j++) {
    jamonWriter.write("\n                    ");
            // index walks the list in order, and slots past its end are skipped, so a short last
            // table simply has fewer rows.
            int index = (i*SERVICE_PER_TABLE) + j;
            if (index < services.size()) {
    jamonWriter.write("\n                        ");
    __jamon_innerUnit__generateServiceRows(jamonWriter, services.get(index));
    jamonWriter.write("\n                    ");
            }
    jamonWriter.write("\n                    ");
          }
    jamonWriter.write("\n                    </tbody>\n                </table>\n            </div>\n            ");
      }
    jamonWriter.write("\n        ");
    }
    jamonWriter.write("\n    </div>\n</div>\n\n");
    return;
  }
  private void __jamon_innerUnit__generateServiceRows(final java.io.Writer jamonWriter, final LogSearchDisplayService service)
    throws java.io.IOException
  {
    boolean checkedByDefault = StringUtils.isBlank(prefilledService);
    String serviceName = service.getServiceName();
    boolean serviceSpecified = serviceName.equals(prefilledService);
    Map<String,String> rolesSupportingLogSearch = service.getRolesSupportingLogSearch();
    Set<String> roleTypes = rolesSupportingLogSearch.keySet();
    // The service box is checked when this is the prefilled service and either no role type is
    // given or the prefilled role type is its only role type. With roles A and B and role type A
    // prefilled, the service box stays unchecked and only A is checked.
    boolean checkedByAllRoleTypesBeingSpecified = false;
    if (serviceSpecified && StringUtils.isBlank(prefilledRoleType)) {
        checkedByAllRoleTypesBeingSpecified = true;
    }
    else if (serviceSpecified && roleTypes.size() == 1 && roleTypes.contains(prefilledRoleType)) {
        checkedByAllRoleTypesBeingSpecified = true;
    }
    // The row id logSearchService plus the name pairs with the child-of-logSearchService class on
    // the role rows below.
    jamonWriter.write("<tr id=\"logSearchService");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( serviceName ), jamonWriter);
    jamonWriter.write("\">\n        <td>\n            <label class=\"checkbox\">\n                <input type=\"checkbox\" ");
    if ( checkedByDefault || checkedByAllRoleTypesBeingSpecified ) {
    jamonWriter.write("checked=\"checked\"");
    }
    jamonWriter.write("/>\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getDisplayName() ), jamonWriter);
    jamonWriter.write("\n            </label>\n        </td>\n    </tr>\n    ");
    for ( String roleType : roleTypes) {
    jamonWriter.write("\n        ");
      boolean roleTypeChecked = false;
      // A role box is checked in the default case, or under the prefilled service when the whole
      // service is checked or the role type matches.
      if (checkedByDefault
          || (serviceSpecified
                && (    checkedByAllRoleTypesBeingSpecified
                     ||      roleType.equals(prefilledRoleType) ) ) ) {
        roleTypeChecked = true;
      }
    jamonWriter.write("<tr class=\"child-of-logSearchService");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( serviceName ), jamonWriter);
    jamonWriter.write(" hidden");
    // The prechecked class depends only on the role type and not on serviceSpecified. So when a
    // service is prefilled, a matching role type under another service also gets the class while
    // its box stays unchecked.
    if ( !checkedByDefault && roleType.equals(prefilledRoleType)) {
    jamonWriter.write(" prechecked");
    } // if prechecked
    jamonWriter.write("\">\n            <td>\n                <label>\n                    <input type=\"checkbox\" ");
    if (roleTypeChecked) {
    jamonWriter.write("checked=\"checked\" ");
    } // if roleTypeChecked
    // The checkbox value is the map's value for this role type, and the label beside it is the
    // humanized role type.
    jamonWriter.write("name=\"roleids\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( rolesSupportingLogSearch.get(roleType) ), jamonWriter);
    jamonWriter.write("\"/>\n                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeRoleType(roleType) ), jamonWriter);
    jamonWriter.write("\n                </label>\n            </td>\n        </tr>\n    ");
    }
    jamonWriter.write("\n");
    return;
  }
}
