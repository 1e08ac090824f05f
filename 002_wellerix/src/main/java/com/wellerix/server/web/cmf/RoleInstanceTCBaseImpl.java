/*
 * Renders the shared part of a role-instance page: chart assets, a time-control widget, role tabs,
 * and a split layout whose centre pane is filled by child_render_4. An optional south pane shows
 * log and alert tabs, followed by data-table assets and the layout setup script. The constructor
 * first fills defaults for unset optional arguments in the shared ImplData, then copies the values
 * into final fields that rendering reads.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.include.ServiceLogAlertTabs;
import com.wellerix.server.web.cmf.include.tabs.RoleInstanceTabs;
import com.wellerix.server.web.common.include.TimeControl;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.charts.AnyChartStockJS;
import com.wellerix.server.web.common.include.DataTableJS;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import org.jamon.TemplateManager;

public abstract class RoleInstanceTCBaseImpl extends ServicesBaseImpl implements
		RoleInstanceTCBase.Intf {
	private final boolean useAutoOverFlow;
	private final DbRole role;
	private final List<String> types;
	private final TimeControlModel timeControlModel;
	private final boolean eventsWidgetSearchOnLoad;
	private final CmfPath.Type selectedPathType;
	private final List<Link> breadcrumbs;
	private final int minUpdateIntervalInMS;
	private final boolean showLogsAndEvents;

	/**
	 * A default applies only to an argument whose setter was never called. For example, a page
	 * that never sets minUpdateIntervalInMS gets 5000, while one that set it to 0 keeps 0. This
	 * level fills its own defaults first and then calls the parent level's method on the same
	 * object.
	 */
	protected static RoleInstanceTCBase.ImplData __jamon_setOptionalArguments(
			RoleInstanceTCBase.ImplData p_implData) {
		if (!p_implData.getUseAutoOverFlow__IsNotDefault()) {
			p_implData.setUseAutoOverFlow(false);
		}
		if (!p_implData.getSelectedPathType__IsNotDefault()) {
			p_implData.setSelectedPathType(CmfPath.Type.STATUS);
		}
		if (!p_implData.getBreadcrumbs__IsNotDefault()) {
			// Calling the setter with null changes no value, but it marks breadcrumbs as set.
			p_implData.setBreadcrumbs(null);
		}
		if (!p_implData.getMinUpdateIntervalInMS__IsNotDefault()) {
			p_implData.setMinUpdateIntervalInMS(5000);
		}
		if (!p_implData.getShowLogsAndEvents__IsNotDefault()) {
			p_implData.setShowLogsAndEvents(true);
		}
		ServicesBaseImpl.__jamon_setOptionalArguments(p_implData);
		return p_implData;
	}

	public RoleInstanceTCBaseImpl(TemplateManager p_templateManager,
			RoleInstanceTCBase.ImplData p_implData) {
		// Defaults are applied within the super call's argument, so the ImplData is complete
		// before the field copies below read from it. Without this step, unset optional fields
		// would be copied as 0, false or null.
		super(p_templateManager,
				RoleInstanceTCBaseImpl.__jamon_setOptionalArguments(p_implData));
		useAutoOverFlow = p_implData.getUseAutoOverFlow();
		role = p_implData.getRole();
		types = p_implData.getTypes();
		timeControlModel = p_implData.getTimeControlModel();
		eventsWidgetSearchOnLoad = p_implData.getEventsWidgetSearchOnLoad();
		selectedPathType = p_implData.getSelectedPathType();
		breadcrumbs = p_implData.getBreadcrumbs();
		minUpdateIntervalInMS = p_implData.getMinUpdateIntervalInMS();
		showLogsAndEvents = p_implData.getShowLogsAndEvents();
	}

	@Override
	protected void child_render_3(Writer jamonWriter) throws IOException {
		AnyChartStockJS __jamon__var_391 = new AnyChartStockJS(
				getTemplateManager());
		__jamon__var_391.renderNoFlush(jamonWriter);
		jamonWriter.write("\n");
		TimeControl __jamon__var_392 = new TimeControl(getTemplateManager());
		__jamon__var_392.setMinUpdateIntervalInMS(minUpdateIntervalInMS);
		__jamon__var_392.renderNoFlush(jamonWriter, timeControlModel);
		jamonWriter.write("\n\n");
		RoleInstanceTabs __jamon__var_393 = new RoleInstanceTabs(
				getTemplateManager());
		__jamon__var_393.setBreadcrumbs(breadcrumbs);
		__jamon__var_393.setIncludeTimeRange(true);
		__jamon__var_393.renderNoFlush(jamonWriter, role, selectedPathType);
		jamonWriter
				.write("\n\n<div id=\"MySplitter\">\n    <div class=\"ui-layout-center pane\">\n        ");
		child_render_4(jamonWriter);
		jamonWriter.write("\n    </div>\n");
		// The south pane appears only when the product has the CMON feature and showLogsAndEvents
		// is true; the latter defaults to true.
		if (ProductState.hasFeature(ProductState.Feature.CMON)
				&& showLogsAndEvents) {
			jamonWriter
					.write("\n    <div class=\"pane ui-layout-south\">\n        ");
			// serviceNames stays empty when the role has no service. Here role must be non-null,
			// because getService is called on it.
			List<String> serviceNames = Lists.newArrayList();
			DbService service = role.getService();
			if (service != null) {
				serviceNames.add(service.getDisplayName());
			}
			ServiceLogAlertTabs __jamon__var_394 = new ServiceLogAlertTabs(
					getTemplateManager());
			__jamon__var_394.setService(role.getService());
			__jamon__var_394.setRole(role);
			// The role's type is passed as a one-element list, alongside the service names and the
			// types argument.
			__jamon__var_394.renderNoFlush(jamonWriter,
					timeControlModel.getTimeRange(),
					Arrays.asList(new String[] { role.getRoleType() }),
					serviceNames, types, eventsWidgetSearchOnLoad);
			jamonWriter.write("\n    </div>\n");
		}
		jamonWriter.write("\n</div><!-- MySplitter -->\n\n");
		DataTableJS __jamon__var_395 = new DataTableJS(getTemplateManager());
		__jamon__var_395.setUseTableTools(true);
		__jamon__var_395.renderNoFlush(jamonWriter);
		jamonWriter
				.write("\n\n<script type=\"text/javascript\">\nvar myLayout;\n\nrequire([\n    \"cloudera/cmf/page/LogsEventsLayout\",\n    \"cloudera/layout/AutoOverFlow2\"\n], function(LogsEventsLayout, AutoOverFlow2) {\n    jQuery(function($) {\n        $(\"#MySplitter\").AutoOverFlow2();\n    \n        var options = {\n            defaultSettings: {\n                ");
		// This is the same test as above, so south__size is written into the layout settings only
		// when the south pane markup was written.
		if (ProductState.hasFeature(ProductState.Feature.CMON)
				&& showLogsAndEvents) {
			jamonWriter
					.write("\n                south__size: 160\n                ");
		}
		jamonWriter
				.write("\n            },\n            layoutName: \"myLayout\",\n            layoutSelector: \"#MySplitter\"\n        };\n        var layout = new LogsEventsLayout(options);\n    });\n});\n</script>\n");
	}

	/**
	 * Subclasses supply the centre pane content. It is written between the opening and closing
	 * tags of the ui-layout-center div.
	 */
	protected abstract void child_render_4(Writer jamonWriter)
			throws IOException;
}
