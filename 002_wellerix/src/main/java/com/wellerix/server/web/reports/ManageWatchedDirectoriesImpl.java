/*
 * Writes the page for managing watched directories on one HDFS. It shows a GET form to pick a
 * name, a table of current watched directories each with its own POST remove form, and a POST form
 * that adds a path. Each POST form carries the current hdfsName as a hidden field, so the request
 * handler knows which filesystem the change targets.
 */
package com.wellerix.server.web.reports;

import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.headlamp.api.ListWatchedDirectoriesResult;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ManageWatchedDirectoriesImpl extends ReportsBaseImpl implements ManageWatchedDirectories.Intf {
	private final List<String> m_possibleHdfsNames;
	private final String m_hdfsName;
	private final ListWatchedDirectoriesResult m_watchedDirectories;

	protected static ManageWatchedDirectories.ImplData __jamon_setOptionalArguments(ManageWatchedDirectories.ImplData p_implData)
	{
		ReportsBaseImpl.__jamon_setOptionalArguments(p_implData);
		return p_implData;
	}

	public ManageWatchedDirectoriesImpl(TemplateManager p_templateManager, ManageWatchedDirectories.ImplData p_implData)
	{
		super(p_templateManager, __jamon_setOptionalArguments(p_implData));
		m_possibleHdfsNames = p_implData.getPossibleHdfsNames();
		m_hdfsName = p_implData.getHdfsName();
		m_watchedDirectories = p_implData.getWatchedDirectories();
	}

	protected void child_render_4(Writer jamonWriter)
			throws IOException
	{
		jamonWriter.write("<h2>Hdfs Selection</h2>\n<form action=\"\">\n<select name=\"hdfsName\">\n  ");
		// Options have no value attribute, so the browser submits each option's text as hdfsName.
		for (String name : m_possibleHdfsNames) {
			jamonWriter.write("\n  <option>");
			Escaping.HTML.write(StandardEmitter.valueOf(name), jamonWriter);
			jamonWriter.write("</option>\n  ");
		}
		jamonWriter.write("\n</select>\n<input type=\"submit\">\n</form>\n\n<h2>Current Watched Dirs</h2>\n<table>\n  <tr>\n    <th>Path</th>\n    <th>Owner</th>\n    <th>&nbsp;</th>\n  </tr>\n  ");
		for (FileSearchResult watchedDir : m_watchedDirectories.getWatchedDirectories()) {
			jamonWriter.write("\n  <tr>\n  \t<td>");
			Escaping.HTML.write(StandardEmitter.valueOf(watchedDir.getPath()), jamonWriter);
			jamonWriter.write("</td>\n  \t<td>");
			// A null owner is shown as a dash.
			Escaping.HTML.write(StandardEmitter.valueOf((watchedDir.getOwner() == null ? "-" : watchedDir.getOwner())), jamonWriter);
			// Each row gets its own form whose removePath holds that row's path, so one submit
			// removes exactly one directory.
			jamonWriter.write("</td>\n  \t<td>\n  \t\t<form action=\"\" method=\"POST\">\n  \t\t\t<input type=\"hidden\" name=\"hdfsName\" value=\"");
			Escaping.HTML.write(StandardEmitter.valueOf(m_hdfsName), jamonWriter);
			jamonWriter.write("\">\n  \t\t\t<input type=\"hidden\" name=\"removePath\" value=\"");
			Escaping.HTML.write(StandardEmitter.valueOf(watchedDir.getPath()), jamonWriter);
			jamonWriter.write("\">\n  \t\t\t<input type=\"submit\" value=\"Remove\">\n  \t\t</form>\n    </td>\n  </tr>\n  ");

		}
		// The add form posts the typed path as addPath, together with the current hdfsName.
		jamonWriter.write("\n</table>\n<form method=\"POST\" action=\"\">\n<input type=\"hidden\" name=\"hdfsName\" value=\"");
		Escaping.HTML.write(StandardEmitter.valueOf(m_hdfsName), jamonWriter);
		jamonWriter.write("\">\n<input name=\"addPath\"><input type=\"submit\" value=\"Add\">\n</form>");
	}
}
