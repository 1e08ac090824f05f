/*
 * Drives rendering of the job-details page, whose only required argument is a ReportSpec. Each
 * render path stores the spec in the shared ImplData, has the TemplateManager build the
 * implementation (JobDetailsImpl by default), writes the page and resets. render adds a flush,
 * makeRenderer defers the call until renderTo, and makeParentRenderer first records the cluster
 * passed in by the enclosing page.
 */
package com.wellerix.server.web.reports;

import com.wellerix.reports.ReportSpec;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature = "1FC5F4AD8FB6C0896E9ED99B49A74C50", inheritanceDepth = 3, requiredArguments = { @Argument(name = "spec", type = "ReportSpec") }, methods = {
		@Method(name = "title"),
		@Method(name = "extraheader"),
		@Method(name = "cmfJS"),
		@Method(name = "cmfCSS"),
		@Method(name = "extrafooter"),
		@Method(name = "bodyclass") })
public class JobDetails extends ReportsBase {
	public JobDetails(TemplateManager p_manager)
	{
		super(p_manager);
	}

	public JobDetails()
	{
		super("/com/wellerix/server/web/reports/JobDetails");
	}
	
	// Carries the spec from renderNoFlush to the implementation's constructor.
	public static class ImplData extends ReportsBase.ImplData {

		private ReportSpec m_spec;

		public void setSpec(ReportSpec p_spec)
		{
			m_spec = p_spec;
		}

		public ReportSpec getSpec()
		{
			return m_spec;
		}
	}

	protected static interface Intf extends ReportsBase.Intf {
		public abstract void renderNoFlush(Writer jamonWriter)
				throws IOException;
	}

	protected ImplData makeImplData()
	{
		return new ImplData();
	}

	public ImplData getImplData()
	{
		return (ImplData) super.getImplData();
	}

	// Reflectively builds any implementation class that has a (TemplateManager, ImplData)
	// constructor. Checked failures are rethrown wrapped in a RuntimeException, and unchecked ones
	// are rethrown as they are.
	public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
	{
		try
		{
			Constructor<? extends AbstractTemplateImpl> cons = p_class.getConstructor(new Class[] {
					TemplateManager.class, ImplData.class });
			return (AbstractTemplateImpl) cons.newInstance(new Object[] { getTemplateManager(),
					getImplData() });
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	protected AbstractTemplateImpl constructImpl()
	{
		return new JobDetailsImpl(getTemplateManager(), getImplData());
	}

	public Renderer makeRenderer(final ReportSpec spec)
	{
		return new AbstractRenderer() {
			public void renderTo(Writer jamonWriter) throws IOException
			{
				JobDetails.this.render(jamonWriter, spec);
			}
		};

	}

	public void render(Writer p_jamonWriter, ReportSpec p_spec) throws IOException
	{
		renderNoFlush(p_jamonWriter, p_spec);
		p_jamonWriter.flush();
	}

	// The spec must be stored before constructImpl, since the implementation reads it only while
	// being constructed. reset runs only after rendering succeeds.
	public void renderNoFlush(Writer p_jamonWriter, ReportSpec p_spec) throws IOException
	{
		ImplData implData = getImplData();
		implData.setSpec(p_spec);

		JobDetails.Intf instance = (JobDetails.Intf) getTemplateManager()
				.constructImpl(this);
		instance.renderNoFlush(p_jamonWriter);
		reset();
	}

	// Sets the parent-supplied cluster on the holder, then renders without flushing.
	public ParentRenderer makeParentRenderer(final ReportSpec spec)
	{
		return new ParentRenderer() {
			protected void renderChild(Writer jamonWriter, com.wellerix.cmf.model.DbCluster cluster) throws IOException
			{
				getImplData().setCluster(cluster);
				JobDetails.this.renderNoFlush(jamonWriter, spec);
			}
		};
	}

}
