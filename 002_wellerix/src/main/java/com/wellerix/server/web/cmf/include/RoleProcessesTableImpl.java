/*
 * Renders an HTML table of a role's processes: one main row per process, a details row below it,
 * and a log row as well when the viewer may see details. renderNoFlush writes the header and then
 * walks the processes in the order Humanize.sortProcesses returns. It fills the status cells from
 * each process's heartbeat and calls __jamon_innerUnit__renderConfigFiles for the config-file
 * column of the details row. The role, role handler and canViewDetails flag are read once from the
 * ImplData in the constructor and shared by both methods. Nested templates draw the mode tip, the
 * status links, the state icon and the log view, and a jQuery script at the end toggles the
 * details rows.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.protocol.ProcessStats;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ProductVersion;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RoleProcessesTableImpl
	extends org.jamon.AbstractTemplateImpl
	implements com.wellerix.server.web.cmf.include.RoleProcessesTable.Intf
{
	private final DbRole role;

	private final RoleHandler roleHandler;

	/**
	 * Gates the environment values, the config-file links and the log row; when false these show a
	 * not-available label, plain file names, or nothing at all.
	 */
	private final boolean canViewDetails;

	/**
	 * Matches the number of header cells written below; the empty-table message and each details
	 * and log row span this many columns so they stretch across the whole table.
	 */
	static int NUM_COLUMNS = 7;

	/**
	 * There are no optional arguments to fill in, so the data passes through unchanged before the
	 * superclass constructor receives it.
	 */
	protected static  com.wellerix.server.web.cmf.include.RoleProcessesTable.ImplData __jamon_setOptionalArguments(com.wellerix.server.web.cmf.include.RoleProcessesTable.ImplData  p_implData)
	{
		
		return p_implData;
	}
	public  RoleProcessesTableImpl(org.jamon.TemplateManager p_templateManager, com.wellerix.server.web.cmf.include.RoleProcessesTable.ImplData p_implData)
	{
		super(p_templateManager, __jamon_setOptionalArguments(p_implData));
		role = p_implData.getRole();
		roleHandler = p_implData.getRoleHandler();
		canViewDetails = p_implData.getCanViewDetails();
	}
	
	
	
	
	
	// Generates main table.
	@Override public void renderNoFlush(final java.io.Writer jamonWriter)
		throws java.io.IOException
	{
		
		// Output order is mode tip, header, one block of rows per process, then the toggle script;
		// every text value goes through HTML escaping, and attribute values go through the strict
		// variant.
		jamonWriter.write("<div class=\"pull-right\">\n    ");
		 // start the currentModeOnly tip
		com.wellerix.server.web.common.include.SwitchToCurrentTip _jamon_embedded1 = new com.wellerix.server.web.common.include.SwitchToCurrentTip((getTemplateManager()));
		_jamon_embedded1.renderNoFlush(jamonWriter);
		jamonWriter.write("\n</div>\n<div class=\"XScroll currentModeOnly\">\n    <table class=\"table table-striped\">\n        <thead>\n            <tr>\n                <th>");
		org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.program") ), jamonWriter);
		jamonWriter.write("</th>\n                <th>");
		org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.user/group")), jamonWriter);
		jamonWriter.write("</th>\n                <th>");
		org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.links")), jamonWriter);
		jamonWriter.write("</th>\n                <th>");
		org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.configurationFiles")), jamonWriter);
		jamonWriter.write("/");
		org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.environment")), jamonWriter);
		jamonWriter.write("</th>\n                <th>");
		org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.processStatus") ), jamonWriter);
		jamonWriter.write("</th>\n                <th>");
		org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.pid") ), jamonWriter);
		jamonWriter.write("</th>\n                <th>");
		org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.uptime") ), jamonWriter);
		jamonWriter.write("</th>\n            </tr>\n        </thead>\n        <tbody>\n            ");
		// With no processes, a single full-width row carries the message and no per-process rows
		// are written.
		if ( role.getImmutableProcesses().isEmpty() ) {
			jamonWriter.write("\n                <tr>\n                    <td colspan=\"");
			org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( NUM_COLUMNS ), jamonWriter);
			jamonWriter.write("\">");
			org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.noProcessesRunning")), jamonWriter);
			jamonWriter.write("</td>\n                </tr>\n            ");
		}
		else {
			jamonWriter.write("\n            ");
			for (Iterator iterator = Humanize.sortProcesses(role.getImmutableProcesses()).iterator();iterator.hasNext();) {
				DbProcess process = (DbProcess)iterator.next();
				jamonWriter.write("\n                <tr>\n                    <td class=\"bold\">\n                        ");
				org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getProgram() ), jamonWriter);
				jamonWriter.write(" ");
				org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getArguments() ), jamonWriter);
				jamonWriter.write("\n                    </td>\n                    <td>\n                        ");
				org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getUser() ), jamonWriter);
				jamonWriter.write("/");
				org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( process.getGroup() ), jamonWriter);
				jamonWriter.write("\n                    </td>\n                    <td>\n                        ");
				// Each status link becomes a RoleExternalLink, with the map key passed as its
				// label argument and the value set as its URL; an empty map leaves the cell empty.
				for (Map.Entry<String,String> statusLink : process.getStatusLinks().entrySet()) {
					jamonWriter.write("\n                            ");
					 
					RoleExternalLink tmpl =   new RoleExternalLink(getTemplateManager());
					tmpl.setUrl(statusLink.getValue());
					tmpl.renderNoFlush(jamonWriter, process.getRole(), statusLink.getKey());
					jamonWriter.write("\n                        ");
				}
				// The expand link starts hidden and the collapse link visible, which matches the
				// details row: it starts without the hidden class, so details are shown at first,
				// and the script at the end swaps all three together.
				jamonWriter.write("\n                    </td>\n                    <td>\n                        <a href=\"#\" title=\"");
				org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.expand")), jamonWriter);
				jamonWriter.write("\" class=\"expandConfigAndEnv hidden\"><i class=\"cui-chevron\"></i> ");
				org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.show")), jamonWriter);
				jamonWriter.write("</a>\n                        <a href=\"#\" title=\"");
				org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.collapse")), jamonWriter);
				jamonWriter.write("\" class=\"collapseConfigAndEnv\"><i class=\"cui-chevron cui-chevron-down\"></i> ");
				org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.hide")), jamonWriter);
				jamonWriter.write("</a>\n                    </td>\n                ");
     // Without a heartbeat there is no status, pid or uptime to show, so one spanning cell with a
     // notice takes the place of those cells.
     if ( process.getProcessHeartbeat() == null ) {
					jamonWriter.write("\n                    <td colspan=\"");
					org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( NUM_COLUMNS -3 ), jamonWriter);
					jamonWriter.write("\">");
					org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.processInformationNotAvailable") ), jamonWriter);
					jamonWriter.write("</td>\n                ");
				}
				else {
					jamonWriter.write("\n                    ");

					ProcessStatus ps = process.getProcessHeartbeat().getStatus();
					
					ProcessStats stats = process.getProcessHeartbeat().getStats();
					
					ProcessState processState;
					
					// - highlight the state with appropriate text and icon
					try {
						// The raw status string must match an enum constant name exactly, case
						// included, for a known state to be picked; this affects only the icon,
						// not the label text.
						processState = ProcessState.valueOf(ps.getStatus());
					}
					catch (IllegalArgumentException e) {
						// unknown states map to UNKNOWN
						processState = ProcessState.UNKNOWN;
					}
					catch (NullPointerException e) {
						// a missing status also maps to UNKNOWN
						processState = ProcessState.UNKNOWN;
					}
					
					jamonWriter.write("<td>");
					 ProcessStateAndIcon stateAndIcon = new ProcessStateAndIcon((getTemplateManager()));
					// The icon comes from the parsed state while the label is the raw status
					// string run through Humanize.getTitleCase, so a status mapped to UNKNOWN
					// still shows its own text.
					stateAndIcon.setText( Humanize.getTitleCase( ps.getStatus() ));
					stateAndIcon.renderNoFlush(jamonWriter, processState);
					jamonWriter.write("</td>\n                    <td>");
					 // A pid of zero or below leaves this cell empty; in the next cell a negative
					 // wall-clock time likewise prints nothing, while zero seconds is still
					 // humanized and shown.
					 if (ps.getPid() > 0) {
					org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( ps.getPid() ), jamonWriter);
					 } 
					jamonWriter.write("</td>\n                    <td>");
					 if (stats.getWallclockTime() >= 0) { 
					org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Humanize.humanizeSeconds(stats.getWallclockTime() )), jamonWriter);
					 } 
					jamonWriter.write("</td>\n                ");
				}
				// Second row for each process: the collapsible details cell, with configuration
				// files, environment and parcels side by side in a nested table.
				jamonWriter.write("\n                </tr>\n                <tr>\n                    <td colspan=\"");
				org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( NUM_COLUMNS ), jamonWriter);
				jamonWriter.write("\" class=\"ConfigAndEnv\">\n                        <table class=\"width1of1\">\n                        <tbody>\n                        <tr>\n                            <td class=\"wrap\">\n                               <h4>");
				org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.configurationFiles")), jamonWriter);
				jamonWriter.write(":</h4>\n                               ");
				__jamon_innerUnit__renderConfigFiles(jamonWriter, process, canViewDetails);
				jamonWriter.write("\n                            </td>\n                            <td class=\"wrap\">\n                                <h4>");
				org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.environmentVariables") ), jamonWriter);
				jamonWriter.write(":</h4>\n                                ");
				if ( canViewDetails ) {
					jamonWriter.write("\n                                  ");
					 // varAndVals stays null when the process has no environment map, which leaves
					 // the heading with nothing under it; otherwise each entry of the map returned
					 // by roleHandler.redactEnvironment prints as one name=value line.
					 Map<String, String> varAndVals = null;
					Map<String, String> env = process.getEnvironment();
					if (env != null) {
						varAndVals = roleHandler.redactEnvironment(env);
					}
					if ( varAndVals != null ) {
						jamonWriter.write("\n                                  ");
						for (Map.Entry<String, String> varAndVal : varAndVals.entrySet()) {
							jamonWriter.write("\n                                  ");
							org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( varAndVal.getKey() ), jamonWriter);
							jamonWriter.write("=");
							org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( varAndVal.getValue() ), jamonWriter);
							jamonWriter.write("<br/>\n                                  ");
						}
						jamonWriter.write("\n                                  ");
					}
					jamonWriter.write("\n                                ");
				}
				else {
					jamonWriter.write("\n                                ");
					org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.notAvailable") ), jamonWriter);
					jamonWriter.write("\n                                ");
				}
				jamonWriter.write("\n                            </td>\n                            <td class=\"nowrap\">\n                                <h4>\n                                    ");
				org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.parcel.inUse") ), jamonWriter);
				jamonWriter.write(":\n                                    <span class=\"showTooltip\" data-placement=\"top\" rel=\"tooltip\" title=\"");
				org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.parcel.inUse.description") ), jamonWriter);
				jamonWriter.write("\"><i aria-hidden=\"true\" class=\"fa fa-question-circle\"></i></span>\n                                </h4>\n                                ");
				 // An empty parcel set shows a message in place of a list; otherwise each
				 // ProductVersion prints its toString form on its own line.
				 Set<ProductVersion> inUseParcels = ParcelHelpers.getParcelsFromProcess(process);
				if (inUseParcels.isEmpty()) {
					jamonWriter.write("\n                                    <span class=\"no-parcels-message\">");
					org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.processDoesntUseParcels") ), jamonWriter);
					jamonWriter.write("</span>\n                                ");
				}
				else {
					jamonWriter.write("\n                                    ");
					for (ProductVersion pv : inUseParcels) {
						jamonWriter.write("\n                                        ");
						org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( pv.toString() ), jamonWriter);
						jamonWriter.write("<br/>\n                                    ");
					}
					jamonWriter.write("\n                                ");
				}
				jamonWriter.write("\n                            </td>\n                        </tr></tbody></table>\n                    </td>\n                </tr>\n                ");
				// The log row is added only for viewers with detail rights, and the log template
				// receives the role and the handler along with the process.
				if ( canViewDetails ) {
					jamonWriter.write("\n                  <tr>\n                    <td colspan=\"");
					org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( NUM_COLUMNS ), jamonWriter);
					jamonWriter.write("\">\n                      ");
					 ProcessLogDisplay tmpl = new ProcessLogDisplay((getTemplateManager()));
					tmpl.renderNoFlush(jamonWriter, role, process, roleHandler);
					jamonWriter.write("\n                    </td>\n                  </tr>\n                ");
				}
				jamonWriter.write("\n            ");
			}
			jamonWriter.write("\n            ");
		}
		// From the clicked link's row, the script flips hidden on both links and on the
		// ConfigAndEnv cell in the following row; preventDefault stops the href="#" from jumping
		// the page.
		jamonWriter.write("\n        </tbody>\n    </table>\n</div>\n\n<script type=\"text/javascript\">\n    jQuery(function($){\n        var toggle = function(evt, name) {\n            $(evt.target).closest(\"tr\")\n                .find(\".expand\" + name)\n                .toggleClass(\"hidden\")\n            .end()\n                .find(\".collapse\" + name)\n                .toggleClass(\"hidden\")\n            .end()\n                .next()\n                .find(\".\" + name)\n                .toggleClass(\"hidden\");\n            evt.preventDefault();\n        };\n\n        $(\".expandConfigAndEnv\").click(function(evt){\n            toggle(evt, \"ConfigAndEnv\");\n        });\n        $(\".collapseConfigAndEnv\").click(function(evt){\n            toggle(evt, \"ConfigAndEnv\");\n        });\n    });\n</script>\n\n");
		
	}
	// Generates the list of configuration files for this process.
	protected void __jamon_innerUnit__renderConfigFiles(final java.io.Writer jamonWriter, DbProcess process, boolean canViewDetails) throws java.io.IOException
	{
		// Counts the file names written so far, so the loop below can break the list into columns.
		int i = 0;
		
		List<String> filenames = new java.util.ArrayList<String>(process.getConfigurationFiles());
		
		// Any name containing .xml anywhere sorts before all others, and within each group names
		// compare with String.compareTo; for example b.conf, z.xml, a.xml sorts to a.xml, z.xml,
		// b.conf.
		Comparator<String> FILE_COMPARATOR = new Comparator<String>() {
		    public int compare(String filename1, String filename2) {
		        boolean isFile1XML = filename1.indexOf(".xml") != -1;
		        boolean isFile2XML = filename2.indexOf(".xml") != -1;
		        if (isFile1XML && isFile2XML) {
		            return filename1.compareTo(filename2);
		        } else if (isFile1XML) {
		            return -1;
		        } else if (isFile2XML) {
		            return 1;
		        } else {
		            return filename1.compareTo(filename2);
		        }
		    }
		};
		// Sorts the copy, leaving the process's own collection as it is.
		Collections.sort(filenames, FILE_COMPARATOR);
		
		
		jamonWriter.write("<table>\n<tbody>\n    <tr>\n    <td>\n    ");
		
		for ( String filename : filenames ) {
		
		
		jamonWriter.write("\n    ");
		 // A name becomes a link opening in a new tab only when the viewer may see details and
		 // DbProcess.isAllowedConfigFile accepts it; otherwise it is written as plain text.
		 if ( canViewDetails && DbProcess.isAllowedConfigFile(filename)) { 
		jamonWriter.write("\n    <a target=\"_blank\" href=\"");
		org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.processConfiguration(process, filename)), jamonWriter);
		jamonWriter.write("\">\n        ");
		org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( filename), jamonWriter);
		jamonWriter.write("<span class=\"externalLink\"></span>\n    </a>\n    ");
		 } 
		else{ 
		jamonWriter.write("\n    ");
		org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( filename), jamonWriter);
		jamonWriter.write("\n    ");
		 } 
		jamonWriter.write("\n    <br/>\n    ");
		 // With 23 files, cells close after the 10th and 20th names, giving three columns of 10,
		 // 10 and 3.
		 i++; if (i % 10 == 0){ // start a new column after every 10 items
		jamonWriter.write("</td><td>");
		 } 
		jamonWriter.write("\n    ");
		} 
		jamonWriter.write("\n    </td>\n    </tr>\n</tbody>\n</table>\n");
		
	}
}
