/*
 * Writes the job-details page body: the chart support markup from AnyChartBase, followed by a
 * localized heading.
 */
package com.wellerix.server.web.reports;

import com.wellerix.reports.ReportSpec;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.charts.AnyChartBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class JobDetailsImpl extends ReportsBaseImpl implements JobDetails.Intf {
	private final ReportSpec m_spec;

	protected static JobDetails.ImplData __jamon_setOptionalArguments(JobDetails.ImplData p_implData)
	{
		ReportsBaseImpl.__jamon_setOptionalArguments(p_implData);
		return p_implData;
	}

	public JobDetailsImpl(TemplateManager p_templateManager, JobDetails.ImplData p_implData)
	{
		super(p_templateManager, __jamon_setOptionalArguments(p_implData));
		m_spec = p_implData.getSpec();
	}

	/**
	 * The heading comes from the fixed label key, not from the spec.
	 */
	protected void child_render_4(Writer jamonWriter) throws IOException
	{
		AnyChartBase _jamon_call2__ = new AnyChartBase(getTemplateManager());
		_jamon_call2__.renderNoFlush(jamonWriter);
		jamonWriter.write("\n\n<h1>");
		Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.jobDetails")), jamonWriter);
		jamonWriter.write("</h1>\n\n\n");
	}
}
