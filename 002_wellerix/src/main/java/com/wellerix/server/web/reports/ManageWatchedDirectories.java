/*
 * Holds the arguments of the watched-directories management page and drives its rendering through
 * the Jamon TemplateManager. The arguments are the selectable HDFS names, the currently chosen
 * name and the watched-directory listing. Each render path copies them into the shared ImplData,
 * has the manager construct the implementation, which reads them in its constructor, writes the
 * page and calls reset. render flushes, makeRenderer defers the same call, and makeParentRenderer
 * first stores the cluster passed in by the enclosing page.
 */
package com.wellerix.server.web.reports;

import com.wellerix.headlamp.api.ListWatchedDirectoriesResult;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature = "FF1EF381393B52E8CB7D5379B289E3C9", inheritanceDepth = 3, requiredArguments = { 
		@Argument(name = "possibleHdfsNames", type = "List<String>"),
		@Argument(name = "hdfsName", type = "String"), 
		@Argument(name = "watchedDirectories", type = "ListWatchedDirectoriesResult")
}, methods = {
		@Method(name = "title"),
		@Method(name = "extraheader"),
		@Method(name = "cmfJS"),
		@Method(name = "cmfCSS"),
		@Method(name = "extrafooter"),
		@Method(name = "bodyclass") })
public class ManageWatchedDirectories extends ReportsBase {

	public ManageWatchedDirectories(TemplateManager p_manager)
	{
		super(p_manager);
	}

	public ManageWatchedDirectories()
	{
		super("/com/wellerix/server/web/reports/ManageWatchedDirectories");
	}

	// Carries the three arguments from renderNoFlush to ManageWatchedDirectoriesImpl's
	// constructor.
	public static class ImplData extends ReportsBase.ImplData {

		private List<String> m_possibleHdfsNames;
		private String m_hdfsName;
		private ListWatchedDirectoriesResult m_watchedDirectories;

		public void setPossibleHdfsNames(List<String> m_possibleHdfsNames)
		{
			this.m_possibleHdfsNames = m_possibleHdfsNames;
		}

		public List<String> getPossibleHdfsNames()
		{
			return m_possibleHdfsNames;
		}

		public void setHdfsName(String p_hdfsName)
		{
			m_hdfsName = p_hdfsName;
		}

		public String getHdfsName()
		{
			return m_hdfsName;
		}

		public void setWatchedDirectories(ListWatchedDirectoriesResult p_watchedDirectories)
		{
			m_watchedDirectories = p_watchedDirectories;
		}

		public ListWatchedDirectoriesResult getWatchedDirectories()
		{
			return m_watchedDirectories;
		}

	}

	protected static interface Intf extends ReportsBase.Intf {
		public abstract void renderNoFlush(Writer jamonWriter)
				throws IOException;
	}

	// Creating this subclass is what keeps the cast in getImplData valid.
	protected ImplData makeImplData()
	{
		return new ImplData();
	}

	public ImplData getImplData()
	{
		return (ImplData) super.getImplData();
	}

	// Reflectively builds any implementation with a (TemplateManager, ImplData) constructor.
	// Checked exceptions such as a missing constructor become RuntimeExceptions, and unchecked
	// ones pass through.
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
		return new ManageWatchedDirectoriesImpl(getTemplateManager(), getImplData());
	}

	public Renderer makeRenderer(final List<String> possibleHdfsNames, final String hdfsName,
			final ListWatchedDirectoriesResult watchedDirectories)
	{
		return new AbstractRenderer() {
			public void renderTo(Writer jamonWriter) throws IOException
			{
				ManageWatchedDirectories.this.render(jamonWriter, possibleHdfsNames, hdfsName,
						watchedDirectories);
			}
		};

	}

	public void render(Writer p_jamonWriter,
			List<String> p_possibleHdfsNames, String p_hdfsName,
			ListWatchedDirectoriesResult p_watchedDirectories)
					throws IOException
					{
		renderNoFlush(p_jamonWriter, p_possibleHdfsNames, p_hdfsName,
				p_watchedDirectories);
		p_jamonWriter.flush();
	}

	// All three setters must run before constructImpl, because the implementation captures the
	// values when it is built. reset is skipped if rendering throws.
	public void renderNoFlush(Writer p_jamonWriter,
			List<String> p_possibleHdfsNames, String p_hdfsName,
			ListWatchedDirectoriesResult p_watchedDirectories)
					throws IOException
					{
		ImplData implData = getImplData();
		implData.setPossibleHdfsNames(p_possibleHdfsNames);
		implData.setHdfsName(p_hdfsName);
		implData.setWatchedDirectories(p_watchedDirectories);

		ManageWatchedDirectories.Intf instance = (ManageWatchedDirectories.Intf) getTemplateManager()
				.constructImpl(this);
		instance.renderNoFlush(p_jamonWriter);
		reset();
	}

	// The deferred arguments are fixed when this is created. The cluster arrives per call and is
	// set on the holder before rendering, and flushing is left to the parent.
	public ParentRenderer makeParentRenderer(
			final List<String> possibleHdfsNames, final String hdfsName,
			final ListWatchedDirectoriesResult watchedDirectories)
	{
		return new ParentRenderer() {
			protected void renderChild(Writer jamonWriter, com.wellerix.cmf.model.DbCluster cluster) throws IOException
			{
				getImplData().setCluster(cluster);
				ManageWatchedDirectories.this.renderNoFlush(jamonWriter, possibleHdfsNames,
						hdfsName, watchedDirectories);
			}
		};
	}

}
