/*
 * Writes the body of the directory-browsing page: a localized heading and a sortable table with
 * one row per file search result, showing path, owner, group and size. The constructor copies the
 * arguments from the ImplData that BrowseDirs filled, so they are fixed for this object's life,
 * and child_render_4 builds the markup from them. Rows for directories link back to the same page
 * with hdfsName and path query parameters, so following a link lists that directory.
 */
package com.wellerix.server.web.reports;

import com.wellerix.headlamp.api.FileSearchResult;
import com.wellerix.server.reports.BrowseDirsReportSpec;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.charts.AnyChartBase;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class BrowseDirsImpl extends ReportsBaseImpl implements BrowseDirs.Intf {
	private final BrowseDirsReportSpec m_spec;
	private final String m_hdfsName;
	private final List<FileSearchResult> m_fileSearchResults;
	
	/**
	 * Lets the base apply its optional-argument defaults; this page adds none of its own.
	 */
	protected static BrowseDirs.ImplData __jamon_setOptionalArguments(BrowseDirs.ImplData p_implData)
	{
		ReportsBaseImpl.__jamon_setOptionalArguments(p_implData);
		return p_implData;
	}
	
	public BrowseDirsImpl(TemplateManager p_templateManager, BrowseDirs.ImplData p_implData)
	{
		super(p_templateManager, __jamon_setOptionalArguments(p_implData));
		m_spec = p_implData.getSpec();
		m_hdfsName = p_implData.getHdfsName();
		m_fileSearchResults = p_implData.getFileSearchResults();
	}
	
	/**
	 * The title is looked up through I18n from the spec's resource id, and the chart support
	 * markup from AnyChartBase is written before the heading.
	 */
	protected void child_render_4(Writer jamonWriter)
			throws IOException
	{
		String pageTitle = I18n.t(m_spec.getTitleResourceId());
		
		AnyChartBase _jamon_call2__ = new AnyChartBase(getTemplateManager());
		_jamon_call2__.renderNoFlush(jamonWriter);
		jamonWriter.write("\n\n<h1>");
		Escaping.HTML.write(StandardEmitter.valueOf(pageTitle), jamonWriter);
		jamonWriter.write("</h1>\n\n<table class=\"DataTable sortable\" data-filters=\"HtmlTable\">\n    <thead>\n        <tr>\n        \t<th>");
		Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.path")), jamonWriter);
		jamonWriter.write("</th>\n        \t<th>");
		Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.user")), jamonWriter);
		jamonWriter.write("</th>\n        \t<th>");
		Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.group")), jamonWriter);
		jamonWriter.write("</th>\n        \t<th>");
		Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.size")), jamonWriter);
		jamonWriter.write("</th>\n        </tr>\n    </thead>\n    <tbody>\n        ");
		// An empty result list still produces the header row, with an empty tbody.
		for (FileSearchResult fsr : m_fileSearchResults) {
			jamonWriter.write("\n        <tr>\n        \t");
			// ReportsController.isDir decides from the mode bits whether the path cell becomes a
			// link.
			if (ReportsController.isDir(fsr.getMode())) {
				jamonWriter.write("\n        \t\t<td class=\"\"><a href=\"?hdfsName=");
				// Both query values are URL-escaped while the link text is HTML-escaped. This
				// means a path containing spaces, ampersands or angle brackets keeps its meaning
				// in both places.
				Escaping.URL.write(StandardEmitter.valueOf(m_hdfsName), jamonWriter);
				jamonWriter.write("&path=");
				Escaping.URL.write(StandardEmitter.valueOf(fsr.getPath()), jamonWriter);
				jamonWriter.write("\">");
				Escaping.HTML.write(StandardEmitter.valueOf(fsr.getPath()), jamonWriter);
				jamonWriter.write("</a></td>\n        \t");

			} else {
				jamonWriter.write("\n        \t\t<td class=\"\">");
				Escaping.HTML.write(StandardEmitter.valueOf(fsr.getPath()), jamonWriter);
				jamonWriter.write("</td>\n        \t");

			}
			jamonWriter.write("\n            <td class=\"\">");
			Escaping.HTML.write(StandardEmitter.valueOf(fsr.getOwner()), jamonWriter);
			jamonWriter.write("</td>\n            <td class=\"\">");
			Escaping.HTML.write(StandardEmitter.valueOf(fsr.getGroup()), jamonWriter);
			// The raw byte count goes into data-sort-numeric so the column sorts by number. The
			// visible text is the humanized form from Humanize.humanizeBytes.
			jamonWriter.write("</td>\n            <td class=\"alignTrailing\"><span data-sort-numeric=\"");
			Escaping.HTML.write(StandardEmitter.valueOf(fsr.getRawSize()), jamonWriter);
			jamonWriter.write("\">");
			Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeBytes(fsr.getRawSize())), jamonWriter);

			jamonWriter.write("</span></td>\n        </tr>\n        ");
		}
		jamonWriter.write("\n    </tbody>\n</table>\n\n");
	}
}
