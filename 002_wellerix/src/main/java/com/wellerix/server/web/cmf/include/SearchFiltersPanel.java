/*
 * Holds the arguments for the search filters panel template and passes them to its implementation
 * class at render time. Callers set the optional staticFilters and showExportHistory through
 * chained setters. The setters store the values in an ImplData object, together with flags
 * recording that each one was set. renderNoFlush asks the template manager to build the
 * implementation from that data, renders it, and then calls reset().
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.filter.Filter;

import java.util.List;

// A reusable UI component that allows a user to specify filters.
@org.jamon.annotations.Template(
	optionalArguments={
@org.jamon.annotations.Argument(name = "staticFilters", type = "List<Filter>"),
@org.jamon.annotations.Argument(name = "showExportHistory", type = "Boolean")},
	signature="96ED8948412F110DFAF5B4D528382399"
	)     
public class SearchFiltersPanel
	extends org.jamon.AbstractTemplateProxy
{
	protected List<Filter> staticFilters;
	
	protected Boolean showExportHistory;
	
	public SearchFiltersPanel(final org.jamon.TemplateManager p_manager)
	{
		super(p_manager);
	}
	
	protected SearchFiltersPanel(final String p_path)
	{
		super(p_path);
	}
	
	public SearchFiltersPanel()
	{
		// The no-argument form identifies the template by its resource path rather than by a
		// manager.
		super("/com/wellerix/server/web/cmf/include/SearchFiltersPanel"
		);
	}
	
	//------------------------------------------------------
	// The Intf interface
	//------------------------------------------------------
	public interface Intf
		extends org.jamon.AbstractTemplateProxy.Intf
	{
		public void renderNoFlush(final java.io.Writer jamonWriter)
			throws java.io.IOException;
		
	}
	
	
	//------------------------------------------------------
	// Data member getters
	//------------------------------------------------------
	@Override protected  org.jamon.AbstractTemplateProxy.ImplData makeImplData()
	{
		return new ImplData();
	}
	
	@Override public  ImplData getImplData()
	{
		return (ImplData) super.getImplData();
	}
	
	// Returns this so that setters can be chained before rendering.
	public final SearchFiltersPanel setStaticFilters(final List<Filter> p_staticFilters)
	{
		// @argument List<Filter>
		getImplData().setStaticFilters(p_staticFilters);
		return this;
	}
	
	public final SearchFiltersPanel setShowExportHistory(final Boolean p_showExportHistory)
	{
		// @argument Boolean
		getImplData().setShowExportHistory(p_showExportHistory);
		return this;
	}
	
	
	//------------------------------------------------------
	// constructImpl()
	//------------------------------------------------------
	@Override public  org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
	{
		// Reflection looks up a public constructor taking a TemplateManager and an ImplData;
		// runtime exceptions pass through as they are, and checked ones such as
		// NoSuchMethodException are wrapped in RuntimeException.
		try
		{
			return p_class
				.getConstructor( new Class[] {  org.jamon.TemplateManager.class, ImplData.class } )
				.newInstance(new Object[] { getTemplateManager(), getImplData() } );
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}
	
	@Override protected  org.jamon.AbstractTemplateImpl constructImpl()
	{
		return new SearchFiltersPanelImpl(getTemplateManager(), getImplData());
	}
	
	//------------------------------------------------------
	// Rendering
	//------------------------------------------------------
	public org.jamon.Renderer makeRenderer()
	{
		// The renderer defers to render, so each renderTo call also flushes the writer.
		return new org.jamon.AbstractRenderer() {
			@Override public void renderTo(final java.io.Writer jamonWriter)
				throws java.io.IOException
			{
				SearchFiltersPanel.this.render(jamonWriter);
			}
		};
	}
	
	public void render(final java.io.Writer jamonWriter)
		throws java.io.IOException
	{
		// Flushing happens only here; renderNoFlush leaves it to the caller, which lets nested
		// templates write into a parent's writer.
		renderNoFlush(jamonWriter);
		jamonWriter.flush();
	}
	
	public void renderNoFlush(final java.io.Writer jamonWriter)
		throws java.io.IOException
	{
		// Each call builds a new implementation from the current data; reset() runs only after
		// rendering returns normally, so an IOException from the render skips it.
		Intf instance = (Intf) getTemplateManager().constructImpl(this);
		instance.renderNoFlush(jamonWriter);
		reset();
	}
	
	public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
	{
		
		
		// @argument staticFilters
		private List<Filter> m_staticFilters;
		public void setStaticFilters(List<Filter> p_staticFilters)
		{
			
			// @argument List<Filter>
			m_staticFilters = p_staticFilters;
			// The flag marks the argument as set, so a caller who passed null can be told apart
			// from one who never called the setter.
			m_staticFilters__IsNotDefault = true;
		}
		public List<Filter> getStaticFilters()
		{
			return m_staticFilters;
		}
		private boolean m_staticFilters__IsNotDefault;
		public boolean getStaticFilters__IsNotDefault()
		{
			return m_staticFilters__IsNotDefault;
		}
		
		// @argument showExportHistory
		private Boolean m_showExportHistory;
		public void setShowExportHistory(Boolean p_showExportHistory)
		{
			
			// @argument Boolean
			m_showExportHistory = p_showExportHistory;
			m_showExportHistory__IsNotDefault = true;
		}
		public Boolean getShowExportHistory()
		{
			return m_showExportHistory;
		}
		private boolean m_showExportHistory__IsNotDefault;
		public boolean getShowExportHistory__IsNotDefault()
		{
			return m_showExportHistory__IsNotDefault;
		}
	}
}
