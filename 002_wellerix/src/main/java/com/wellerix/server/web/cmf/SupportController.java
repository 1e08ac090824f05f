/*
 * Serves the administrator-only diagnostic data pages. The GET view reads the system identifier
 * and the phone-home setting in a read-only transaction, works out a default bundle size from the
 * host count and renders the send form. The POST handler builds collection arguments from the
 * submitted size, end time, reference text and comments. It starts a global host-statistics
 * command in a committed transaction and returns that command's details dialog.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.command.datacollection.GlobalCollectHostStatCmdArgs;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.TimeControlModel;

import javax.servlet.http.HttpSession;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping({"support/*"})
@PreAuthorize("hasRole('ROLE_ADMIN')")
public class SupportController extends WebController {
	private static final Logger LOG = LoggerFactory.getLogger(SupportController.class);
	
	@RequestMapping({"send-diagnostic-data"})
	public ModelAndView sendDiagnosticData(HttpSession session)
	{
		CmfEntityManager cmfEM = createCmfEntityManager();
		try {
			// The transaction only reads and is never committed. Closing it in finally covers both
			// the return and any exception.
			cmfEM.beginForRollbackAndReadonly();
			DbConfigContainerConfigProvider scmConfigProvider = cmfEM.getScmConfigProvider();
			String systemIdentifier = ScmHandler.getScmConfigValue(ScmParams.SYSTEM_IDENTIFIER, scmConfigProvider);
			boolean phoneHome = ScmHandler.getScmConfigValue(ScmParams.PHONE_HOME, scmConfigProvider).booleanValue();
			// 100 MB per host, at least 100 MB and at most 10240 MB
			int defaultSizeMB = Math.min(Math.max(100, 100 * cmfEM.findAllHostIds().size()), 10240);
			// For example, 3 hosts give a default of 300 MB, no hosts still give 100 MB, and 150
			// hosts would give 15000 MB, which is capped to 10240.
			return JamonModelAndView.of(new SendDiagnosticData().makeRenderer(getServiceHandlerRegistry(), systemIdentifier, phoneHome, new TimeControlModel(session, TimeControlModel.Mode.READONLY).getTimeRange(), defaultSizeMB));
		}
		finally
		{
			cmfEM.close();
		}
	}
  
	@RequestMapping(value={"send-diagnostic-data/do"}, method=RequestMethod.POST)
	public ModelAndView dispatchCollectHostStatistics(@RequestParam(value="bundleSizeMB", required=false) Long bundleSizeMB, @RequestParam(value="toTimestamp", required=true) Long toTimestamp, @RequestParam(value="ticketNumber", required=false, defaultValue="") String ticketNumber, @RequestParam(value="comments", required=false, defaultValue="") String comments)
	{
		CmfEntityManager cmfEM = createCmfEntityManager();
		cmfEM.begin();
		try {
			String licenseKey = LicenseData.getLicense().getUUID().toString();
			boolean phoneHome = ScmHandler.getScmConfigValue(ScmParams.PHONE_HOME, cmfEM.getScmConfigProvider()).booleanValue();
			GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
			args.setLicenseKey(licenseKey);
			// Converts megabytes to bytes with 1048576 = 1024 × 1024, so 100 MB becomes 104857600
			// bytes.
			args.setBundleSizeBytes(bundleSizeMB.longValue() * 1048576L);
			// toTimestamp is read as milliseconds since the epoch, the unit the Joda Instant
			// constructor takes.
			args.setEndTime(new Instant(toTimestamp.longValue()));
			args.setTicketNumber(ticketNumber);
			args.setComments(comments);
			args.setPhoneHome(phoneHome);
			DbCommand cmd = this.opsManager.executeGlobalCmd(cmfEM, "global-collect-host-statistics", args);
			// Commits the new command before the details dialog is built from it.
			cmfEM.commit();
			return getCommandDetailsDialog(cmfEM, cmd, false);
		} catch (RuntimeException e) {
			cmfEM.rollback();
			throw e;
		} finally {
			cmfEM.close();
		}
	}
	
}
