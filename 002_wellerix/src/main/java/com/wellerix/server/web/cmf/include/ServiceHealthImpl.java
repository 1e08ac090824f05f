/*
 * Renders the service-level parts of a health panel as a Jamon template: a CSS class string for
 * the container, a status message, a maintenance-mode block and an actions dropdown. The
 * constructor fills in defaults for two optional flags and then caches every argument from the
 * ImplData. Each render unit asks serviceHealthAndState for the current health and state on every
 * call rather than storing them. The actions menu writes its items in groups, and a shared
 * needSeparator flag decides where dividers go.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.RoleCommandHandler;
import com.wellerix.cmf.command.ServiceCommandHandler;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.ServiceHealthAndState;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.include.MenuLinkRenderer;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;

public class ServiceHealthImpl extends HealthBaseImpl implements
		com.wellerix.server.web.cmf.include.ServiceHealth.Intf {
	/**
	 * Chooses between the "current" and "historical" wording of the status message.
	 */
	private final boolean currentMode;

	private final DbService service;

	private final ServiceHealthAndState serviceHealthAndState;

	private final ServiceHandler serviceHandler;

	private final List<String> roleTypes;

	private final boolean isClientConfigAvailable;

	private final boolean hasClientConfig;

	/**
	 * Sets the two optional flags to false when the caller never set them, then lets the base
	 * class default its own optional arguments. It runs inside the super(...) argument, so the
	 * data is complete before the base constructor or the field reads below see it.
	 */
	protected static ServiceHealth.ImplData __jamon_setOptionalArguments(
			ServiceHealth.ImplData p_implData) {
		if (!p_implData.getIsClientConfigAvailable__IsNotDefault()) {
			p_implData.setIsClientConfigAvailable(false);
		}
		if (!p_implData.getHasClientConfig__IsNotDefault()) {
			p_implData.setHasClientConfig(false);
		}
		HealthBaseImpl.__jamon_setOptionalArguments(p_implData);
		return p_implData;
	}

	public ServiceHealthImpl(TemplateManager p_templateManager,
			ServiceHealth.ImplData p_implData) {
		super(p_templateManager, __jamon_setOptionalArguments(p_implData));
		currentMode = p_implData.getCurrentMode();
		service = p_implData.getService();
		serviceHealthAndState = p_implData.getServiceHealthAndState();
		serviceHandler = p_implData.getServiceHandler();
		roleTypes = p_implData.getRoleTypes();
		isClientConfigAvailable = p_implData.getIsClientConfigAvailable();
		hasClientConfig = p_implData.getHasClientConfig();
	}

	/**
	 * This hook writes nothing for this template.
	 */
	protected void child_render_1(Writer jamonWriter) {
	}

	/**
	 * No space is written between the value and "Health" or "State", so each pair forms one class
	 * token. For example, a health tag "good" and a state that prints as "STARTED" give
	 * "ServiceStatus goodHealth startedState".
	 */
	protected void __jamon_innerUnit__renderContainerClass(Writer jamonWriter)
			throws IOException {
		HealthTestResult.Summary health = serviceHealthAndState.getHealth(service);
		ServiceState serviceState = serviceHealthAndState.getServiceState(
				service, serviceHandler);
		String stateStr = serviceState.toString();

		jamonWriter.write("ServiceStatus ");
		org.jamon.escaping.Escaping.HTML.write(
				org.jamon.emit.StandardEmitter.valueOf(health.tag()),
				jamonWriter);
		jamonWriter.write("Health ");
		org.jamon.escaping.Escaping.HTML.write(
				org.jamon.emit.StandardEmitter.valueOf(stateStr.toLowerCase()),
				jamonWriter);
		jamonWriter.write("State\n");
	}

	protected void __jamon_innerUnit__renderMessageArea(Writer jamonWriter)
			throws IOException {
		HealthTestResult.Summary health = serviceHealthAndState.getHealth(service);
		ServiceState serviceState = serviceHealthAndState.getServiceState(
				service, serviceHandler);
		String stateResourceId = serviceState.resourceIdLong;
		String messageKey = "";
		// The key is chosen by mode first and may then get a suffix, so four keys are possible.
		if (currentMode) {
			messageKey = "label.healthStatusCurrent";
		} else {
			messageKey = "label.healthStatusHistorical";
		}
		boolean staleConfig = serviceHealthAndState.isConfigStale(service);
		// Example: in current mode, with a running service and stale config, the key becomes
		// "label.healthStatusCurrent.outdated".
		if (serviceState.isRunningWithStaleConfig(staleConfig)) {
			messageKey += ".outdated";
		}
		// The message links to the service's status page and fills the key with two translated
		// arguments: the state's long resource text and the health status text.
		__jamon_innerUnit__renderMessageAreaContent(jamonWriter, health, CmfPath
				.to(CmfPath.Type.STATUS, service), I18n.t(messageKey,
				new Object[] { I18n.t(stateResourceId),
						I18n.t(health.getResourceIdForStatus()) }));
		jamonWriter.write("\n");
	}

	protected void __jamon_innerUnit__renderMaintenanceMode(Writer jamonWriter)
			throws IOException {
		// Passes both the effective and the actual maintenance flag, so the content unit can tell
		// inherited maintenance mode from mode set directly on the service.
		__jamon_innerUnit__renderMaintenanceModeContent(jamonWriter,
				serviceHealthAndState.inEffectiveMaintenanceMode(service),
				serviceHealthAndState.inActualMaintenanceMode(service),
				EntityLinkHelper.getMaintenanceModeDependencyPopupLink(service));
		jamonWriter.write("\n");
	}

	protected void __jamon_innerUnit__renderActionsMenu(Writer jamonWriter)
			throws IOException {
		// Each group below sets needSeparator to true at its start. A divider is written just
		// before that group's first visible item, so empty groups add no divider.
		boolean needSeparator = false;
		for (ServiceCommandHandler command : serviceHandler.getServiceCommands()) {
			jamonWriter.write("\n    ");

			// The first group holds only non-internal commands that change role state and apply to
			// all role instances. It never gets a divider. These commands post to the service's
			// execute-command path and are enabled according to isAvailable(service).
			if (!command.isInternal() && command.changesRoleState()
					&& command.isApplicableToAllRoleInstances()) {

				jamonWriter.write("\n        ");
				__jamon_innerUnit__renderCommand(jamonWriter, command, CmfPath
						.to(CmfPath.Type.EXECUTE_COMMAND, service), command
						.isAvailable(service));
				jamonWriter.write("\n    ");
			}

			jamonWriter.write("\n");

		}

		// The rename item is always written. Its href is the service's prefix path plus "rename",
		// and STRICT_HTML escaping is used because the value sits inside an attribute.
		jamonWriter
				.write("\n\n<li>\n    <a class=\"AjaxLink\" href=\"");
		org.jamon.escaping.Escaping.STRICT_HTML.write(
				org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(
						CmfPath.Type.PREFIX, service)
						+ "rename"), jamonWriter);
		jamonWriter.write("\">");
		org.jamon.escaping.Escaping.HTML.write(
				org.jamon.emit.StandardEmitter
						.valueOf(I18n.t("label.rename") + "..."), jamonWriter);
		jamonWriter.write("</a>\n</li>\n\n");
		// Because rename always precedes it, the maintenance item below always gets a divider when
		// it is shown.
		needSeparator = true;

		// The maintenance-mode link appears only when ProductState reports the CMON feature.
		if (ProductState.hasFeature(ProductState.Feature.CMON)) {
			jamonWriter.write("\n");

			if (needSeparator) {
				jamonWriter.write("<li class=\"divider\"></li>");
				needSeparator = false;
			}

			jamonWriter.write("\n<li>");
			MenuLinkRenderer maintenanceLinkRenderer = new MenuLinkRenderer(
					getTemplateManager());
			maintenanceLinkRenderer.renderNoFlush(jamonWriter,
					EntityLinkHelper.getMaintenanceModeLink(service));
			jamonWriter.write("\n</li>\n");
		}

		jamonWriter.write("\n\n");
		needSeparator = true;
		// A single flag covers all role types, so the whole role-command section gets at most one
		// divider. Only singleton role types whose service has a role of that type contribute
		// items.
		for (String roleType : roleTypes) {
			jamonWriter.write("\n    ");

			RoleHandler roleHandler = serviceHandler.getRoleHandler(roleType);
			if (roleHandler.isSingleton()) {
				jamonWriter.write("\n        ");

				// When this is null, the role type adds nothing but whitespace.
				DbRole role = service.getSingleRoleWithType(roleType);
				if (role != null) {
					jamonWriter.write("\n            ");

					for (RoleCommandHandler command : roleHandler
							.getRoleCommands()) {
						jamonWriter.write("\n            ");

						// This group is the opposite of the first loop: non-internal commands that
						// do not change role state. Each one targets the role's own
						// execute-command path and availability.
						if (!command.isInternal() && !command.changesRoleState()) {

							jamonWriter
									.write("\n                ");

							if (needSeparator) {
								jamonWriter
										.write("<li class=\"divider\"></li>");
								needSeparator = false;
							}

							jamonWriter
									.write("\n                ");
							__jamon_innerUnit__renderCommand(jamonWriter,
									command, CmfPath
											.to(
													CmfPath.Type.EXECUTE_COMMAND,
													role), command.isAvailable(role));
							jamonWriter
									.write("\n            ");
						}

						jamonWriter.write("\n            ");

					}

					jamonWriter.write("\n        </form>\n        ");
				}

				jamonWriter.write("\n    ");
			}

			jamonWriter.write("\n");

		}

		jamonWriter.write("\n\n");
		needSeparator = true;
		for (ServiceCommandHandler command : serviceHandler.getServiceCommands()) {
			jamonWriter.write("\n    ");

			// Service commands that do not change role state. With the first loop, this covers
			// every non-internal service command except role-state changers that do not apply to
			// all instances.
			if (!command.isInternal() && !command.changesRoleState()) {

				jamonWriter.write("\n        ");

				if (needSeparator) {
					jamonWriter.write("<li class=\"divider\"></li>");
					needSeparator = false;
				}

				jamonWriter.write("\n        ");
				__jamon_innerUnit__renderCommand(jamonWriter, command, CmfPath
						.to(CmfPath.Type.EXECUTE_COMMAND, service), command
						.isAvailable(service));
				jamonWriter.write("\n    ");
			}

			jamonWriter.write("\n");

		}

		jamonWriter.write("\n\n");
		needSeparator = true;
		// Since needSeparator was just set to true, a divider is written whenever hasClientConfig
		// is true, even if isClientConfigAvailable is false and no download item follows.
		if (hasClientConfig) {
			jamonWriter.write("\n  ");

			if (needSeparator) {
				jamonWriter.write("<li class=\"divider\"></li>");
				needSeparator = false;
			}

			jamonWriter.write("\n  ");

			if (isClientConfigAvailable) {
				jamonWriter.write("\n  <li name=\"downloadClientConfig\"\n\t    title=\"");
				org.jamon.escaping.Escaping.HTML
						.write(
								org.jamon.emit.StandardEmitter.valueOf(I18n
										.t("label.service.clientConfig.download.help")),
								jamonWriter);
				jamonWriter
						.write("\">\n\t    <a href=\"");
				org.jamon.escaping.Escaping.HTML.write(
						org.jamon.emit.StandardEmitter.valueOf(CmfPath.to(
								CmfPath.Type.CLIENT_CONFIG, service)),
						jamonWriter);
				jamonWriter
						.write("\">");
				org.jamon.escaping.Escaping.HTML
						.write(org.jamon.emit.StandardEmitter.valueOf(
								I18n.t("label.service.clientConfig.download")),
								jamonWriter);
				jamonWriter
						.write("</a>\n\t</li>\n  ");
			} else {
				jamonWriter
						.write("\n    ");
			}
			jamonWriter.write("\n");
		}

		jamonWriter.write("\n");
		needSeparator = true;
		// Extra links come from ServiceHealthHelper. A divider precedes the first link only, and
		// each link is drawn by its own MenuLinkRenderer.
		for (Link link : ServiceHealthHelper.getExtraLinks(service, serviceHandler)) {
			jamonWriter.write("\n");

			if (needSeparator) {
				jamonWriter.write("<li class=\"divider\"></li>");
				needSeparator = false;
			}

			jamonWriter.write("\n<li>");
			MenuLinkRenderer extraLinkRenderer = new MenuLinkRenderer(
					getTemplateManager());
			extraLinkRenderer.renderNoFlush(jamonWriter, link);
			jamonWriter.write("</li>\n");
		}

		jamonWriter.write("\n");
	}
}
