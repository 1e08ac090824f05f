/*
 * Renders a debug HTML page that lists the commands known to the service handler registry. It
 * first builds a sorted index of links, then writes a table of global commands, a table for each
 * matching cluster handler, and a table for each service handler. When `release` equals
 * `Release.NULL`, all services and clusters are shown; otherwise services come from
 * `getAllByVersion(release)` and clusters must match `release.major()`. Both table writers emit
 * the same seven-column header and delegate each row to `__jamon_innerUnit__showCommandRow`, so
 * every command row has the same layout.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.Release;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ScmCommandMapImpl extends DebugBaseImpl
  implements ScmCommandMap.Intf
{
  /**
   * Registry that supplies the global commands, the cluster handlers and the service handlers; it
   * is taken from the proxy's ImplData at construction.
   */
  private final ServiceHandlerRegistry shr;
  /**
   * Version filter for the page; the `Release.NULL` value disables filtering for both services and
   * clusters.
   */
  private final Release release;

  /**
   * Lets the base template fill its optional-argument defaults into the shared ImplData and
   * returns the same object, so it can be used inline in the constructor's super call.
   */
  protected static ScmCommandMap.ImplData __jamon_setOptionalArguments(ScmCommandMap.ImplData p_implData)
  {
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ScmCommandMapImpl(TemplateManager p_templateManager, ScmCommandMap.ImplData p_implData)
  {
    // The defaults must be applied inside the super call because the base constructor reads the
    // ImplData before this constructor body runs.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.shr = p_implData.getShr();
    this.release = p_implData.getRelease();
  }

  protected void child_render_3(Writer jamonWriter) throws IOException
  {
    jamonWriter.write("<p>\n  ");

	// Make a sorted list of service+version names.
	ArrayList<String> serviceNameList = new ArrayList<String>();
	// One collection is chosen here and reused later for the service tables, so the index links
	// and the rendered tables cover the same set of services.
	Collection<ServiceHandler> shandlers = release.equals(Release.NULL)
        ? shr.getAll() : shr.getAllByVersion(release);
	for (ServiceHandler shandler : shandlers) {
	  // A handler of type FOO at version 3 yields "FOO (v.3)"; `__jamon_innerUnit__serviceTable`
	  // builds the same string for its anchor, and the links depend on that match.
	  String serviceName = shandler.getServiceType() +
		          " (v." + shandler.getVersion() + ")";
	  serviceNameList.add(serviceName);
	}
	// Natural string order, which is case-sensitive, so the link index is alphabetical even though
	// the service tables below follow the collection's own order.
	Collections.sort(serviceNameList);
	
    jamonWriter.write("[<a href=\"#Global%20Commands\">Global Commands</a>]\n  [<a href=\"#Cluster%20Commands\">Cluster Commands</a>]\n  ");

    for (String name : serviceNameList) {
    
    jamonWriter.write("\n    [<a href=\"#");
    // Strict HTML escaping is used for the fragment because the anchor in
    // `__jamon_innerUnit__serviceTable` escapes the same name the same way; a different escaper on
    // either side would break the link.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(name), jamonWriter);
    jamonWriter.write("\">");
    Escaping.HTML.write(StandardEmitter.valueOf(name), jamonWriter);
    jamonWriter.write("</a>]\n  ");

    } // for names
    
    jamonWriter.write("\n</p>\n\n");
    // The global table is always written, whatever the release, and has a header even when there
    // are no global commands.
    __jamon_innerUnit__globalTable(jamonWriter, shr.getGlobalCommands(), "Global Commands");
    jamonWriter.write("\n");

	for (ClusterHandler chandler : shr.getAllClusterHandlers()) {
	
    jamonWriter.write("\n  ");
    // A cluster table is written only when no release is selected or when the release's major
    // number equals the cluster version; for example, release major 5 shows only the cluster
    // handler whose version is 5.
    if (release.equals(Release.NULL) ||
	        release.major() == chandler.getClusterVersion()) {
    jamonWriter.write(" \n  ");
    __jamon_innerUnit__globalTable(jamonWriter, chandler.getClusterCommands(), "Cluster Commands v." + chandler.getClusterVersion());
    jamonWriter.write("\n  ");
    }

    jamonWriter.write("\n");

	} // for clusters

    jamonWriter.write("\n");

    // Iterates the unsorted collection chosen above, not `serviceNameList`, so the table order can
    // differ from the index order.
    for (ServiceHandler shandler : shandlers)
    {
    jamonWriter.write("\n  ");
    __jamon_innerUnit__serviceTable(jamonWriter, shandler);

    jamonWriter.write("\n");

    }

    jamonWriter.write("\n");
  }

  /**
   * Writes one anchored section per service: first its service-level commands with role "-", then
   * each role's commands with service "-", all in the same table.
   */
  private void __jamon_innerUnit__serviceTable(Writer jamonWriter, ServiceHandler shandler)
    throws IOException
  {

	String serviceName = shandler.getServiceType() + " (v." +
      shandler.getVersion() + ")";
    jamonWriter.write("<a name=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(serviceName), jamonWriter);
    jamonWriter.write("\"></a>\n  <h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(serviceName), jamonWriter);
    jamonWriter.write("</h2>\n  <table class=\"table table-striped\">\n      <thead>\n        <tr>\n          <th>Service Name</th>\n          <th>Role Name</th>\n          <th>Command Name (<i>internal italic</i>)</th>\n          <th>Display Name</th>\n          <th>Purpose</th>\n          <th>Handler Class</th>\n          <th>Authority</th>\n        </tr>\n      </thead>\n      <tbody>\n        ");

	  for (CommandHandler cmd : shandler.getServiceCommands()) {
	  
    jamonWriter.write("\n          ");
    __jamon_innerUnit__showCommandRow(jamonWriter, serviceName, "-", cmd);
    jamonWriter.write("\n        ");

      }
	  for (RoleHandler rhandler : shandler.getRoleHandlers()) {
        
    jamonWriter.write("\n          ");

	    for (CommandHandler cmd : rhandler.getRoleCommands()) { 
   
    jamonWriter.write("\n            ");
    // The role column carries the role name and the service column is "-", so role rows can be
    // told apart from service-level rows in the same table.
    __jamon_innerUnit__showCommandRow(jamonWriter, "-", rhandler.getRoleName(), cmd);
    jamonWriter.write("\n          ");
   
	}
    
    jamonWriter.write("\n        ");

	}
    
    jamonWriter.write("\n      </tbody>\n  </table>\n");

  }

  /**
   * Writes one seven-cell table row. For internal commands, most cells get a grey italic style and
   * the purpose cell is red; for other commands the style strings stay empty, leaving the cells
   * unstyled.
   */
  private void __jamon_innerUnit__showCommandRow(Writer jamonWriter, String serviceName, String roleName, CommandHandler cmd)
    throws IOException
  {
  
      String fontStyle = "";
      String errorFontStyle = "";
	  if (cmd.isInternal()) {
        fontStyle = "style=\"color:#707070;font-style:italic;\"";
        errorFontStyle = "style=\"color:red;\"";
	  }
    jamonWriter.write("<tr>\n    <td>");
    Escaping.HTML.write(StandardEmitter.valueOf(serviceName), jamonWriter);
    jamonWriter.write("</td>\n    <td>");
    Escaping.HTML.write(StandardEmitter.valueOf(roleName), jamonWriter);
    jamonWriter.write("</td>\n    <td ");
    Escaping.HTML.write(StandardEmitter.valueOf(fontStyle), jamonWriter);
    jamonWriter.write(">");
    Escaping.HTML.write(StandardEmitter.valueOf(cmd.getName()), jamonWriter);
    jamonWriter.write("</td>\n    <td ");
    Escaping.HTML.write(StandardEmitter.valueOf(fontStyle), jamonWriter);
    jamonWriter.write(">");
    Escaping.HTML.write(StandardEmitter.valueOf(cmd.getDisplayName()), jamonWriter);
    jamonWriter.write("</td>\n    <td ");
    Escaping.HTML.write(StandardEmitter.valueOf(errorFontStyle), jamonWriter);
    jamonWriter.write(">");
    Escaping.HTML.write(StandardEmitter.valueOf(cmd.getPurpose()), jamonWriter);
    jamonWriter.write("</td>\n    <td ");
    Escaping.HTML.write(StandardEmitter.valueOf(fontStyle), jamonWriter);
    jamonWriter.write(">");
    // The Handler Class column shows the runtime simple class name of the command object, not a
    // value returned by the command.
    Escaping.HTML.write(StandardEmitter.valueOf(cmd.getClass().getSimpleName()), jamonWriter);
    jamonWriter.write("</td>\n    <td ");
    Escaping.HTML.write(StandardEmitter.valueOf(fontStyle), jamonWriter);
    jamonWriter.write(">");
    Escaping.HTML.write(StandardEmitter.valueOf(cmd.getAuthority()), jamonWriter);
    jamonWriter.write("</td>\n  </tr>\n");
  }

  /**
   * Writes a headed table whose rows have no service or role ("-"). Every element of `cmds` is
   * cast to `CommandHandler`, so any other element type throws `ClassCastException` while
   * rendering.
   */
  private void __jamon_innerUnit__globalTable(Writer jamonWriter, Collection<?> cmds, String name)
    throws IOException
  {
    jamonWriter.write("<a name=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(name), jamonWriter);
    jamonWriter.write("\"></a>\n  <h2>");
    Escaping.HTML.write(StandardEmitter.valueOf(name), jamonWriter);
    jamonWriter.write("</h2>\n  <table class=\"table table-striped\">\n      <thead>\n        <tr>\n          <th>Service Name</th>\n          <th>Role Name</th>\n          <th>Command Name (<i>internal italic</i>)</th>\n          <th>Display Name</th>\n          <th>Purpose</th>\n          <th>Handler Class</th>\n          <th>Authority</th>\n        </tr>\n      </thead>\n      <tbody>\n        ");
for (Object cmd : cmds) {
    jamonWriter.write("\n          ");
    __jamon_innerUnit__showCommandRow(jamonWriter, "-", "-", (CommandHandler) cmd);
    jamonWriter.write("\n        ");
}
    jamonWriter.write("\n      </tbody>\n  </table>\n");
  }
}
