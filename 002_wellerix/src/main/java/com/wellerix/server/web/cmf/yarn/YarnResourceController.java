/*
 * Serves two download endpoints that return a YARN service's yarn-site.xml or fair-scheduler.xml
 * as an XML attachment. Both handlers follow the same path: open an entity manager, start a
 * read-only rollback transaction, resolve the service by name, take one ResourceManager role,
 * build the XML from that role, then set the Content-Disposition header and write the body. Any
 * exception is logged and rethrown as MessageException, and the entity manager is closed in
 * finally on every path.
 */
package com.wellerix.server.web.cmf.yarn;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.FSConfigEvaluator;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.WebConstants;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class YarnResourceController extends WebController {

  private static final Logger LOG = LoggerFactory.getLogger(YarnResourceController.class);

  private static final String YARN_SITE_XML = "yarn-site.xml";
  private static final String FAIR_SCHEDULER_XML = "fair-scheduler.xml";

  /**
   * Serves the contents of yarn-site.xml for a selected service
   */
  @RequestMapping(value = "services/{serviceName}/getYarnSiteXml", method = RequestMethod.GET)
  public void getYarnSiteXml(@PathVariable String serviceName, HttpServletResponse response) {
    // Created outside the try so the finally block can always close it, including when validation
    // or generation throws.
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();
      DbService yarnService = validateServiceByName(cmfEM, serviceName);
      Set<DbRole> resourceManagers = yarnService.getRolesWithType(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
      // With no ResourceManager roles the handler returns normally but writes no header and no
      // body.
      if (!resourceManagers.isEmpty()) {
        // Only one ResourceManager's configuration is served; with several, which one is used
        // depends on the set's iteration order.
        DbRole firstRM = resourceManagers.iterator().next();
        RoleHandler rh = getRoleHandler(firstRM);

        // generate the config files of the first resource manager
        Map<ConfigFile, ConfigFileGenerator> confMap = rh.generateConfigFiles(
            firstRM.getService(), firstRM, rh.prepareConfiguration(firstRM));

        // Serialize to string yarn-site.xml
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Every generated file is checked, and each one named yarn-site.xml is generated into the
        // same stream, so two matches would be concatenated.
        for (ConfigFile cf : confMap.keySet()) {
          if (YARN_SITE_XML.equals(cf.getFilename())) {
            confMap.get(cf).generate(cf, os, true);
          }
        }

        // The collected bytes are decoded as UTF-8 before being written out as text.
        String yarnSiteXml = os.toString(StandardCharsets.UTF_8.name());
        // Headers go on before the body is written, because servlet headers cannot change once the
        // response is committed.
        response.addHeader(WebConstants.CONTENT_DISPOSITION,
            String.format(WebConstants.ATTACHMENT_FORMAT, YARN_SITE_XML));
        writeStringWithMediaTypeToHttpResponse(yarnSiteXml, MediaType.TEXT_XML,
            response);
      }
    } catch (Exception ex) {
      // Only the message is logged, not the stack trace, so the cause survives only inside the
      // rethrown MessageException.
      LOG.error("Error when generating yarn-site.xml: {}", ex.getMessage());
      throw new MessageException(ex);
    } finally {
      cmfEM.close();
    }

  }

  /**
   * Serves the contents of fair-scheduler.xml for a selected service.
   * It uses the value configured by the safety valve, otherwise is generated
   * from scratch.
   */
  @RequestMapping(value = "services/{serviceName}/getFairSchedulerXml", method = RequestMethod.GET)
  public void getFairSchedulerXml(@PathVariable String serviceName, HttpServletResponse response) {
    CmfEntityManager cmfEM = createCmfEntityManager();

    try {
      cmfEM.beginForRollbackAndReadonly();
      // A fresh evaluator is built on each request, scoped to the ResourceManager role type.
      FSConfigEvaluator FAIR_SCHED_XML = new FSConfigEvaluator(
          ImmutableSet.of(YarnServiceHandler.RoleNames.RESOURCEMANAGER));
      ServiceDataProvider sdp = getServiceDataProvider();
      DbService yarnService = validateServiceByName(cmfEM, serviceName);
      ServiceHandler sh = getServiceHandler(yarnService);
      // Service-level configuration is copied into a mutable map and passed to the evaluator only
      // when no safety valve is set.
      Map<String, Object> props = Maps.newHashMap();
      props.putAll(sh.getConfigSpec().toMap(yarnService
          .getServiceConfigsMap()));

      Set<DbRole> resourceManagers = yarnService.getRolesWithType(YarnServiceHandler.RoleNames.RESOURCEMANAGER.name());
      if (!resourceManagers.isEmpty()) {
         DbRole yarnRM = resourceManagers.iterator().next();

        // The safety valve is read from the chosen ResourceManager role, not from the service.
        String safetyValveXml = YarnParams.RM_FAIR_SCHEDULER_SAFETY_VALVE.extract(yarnRM);
        String fsXml;

        // isEmpty is true for both null and "", so an unset or blank safety valve falls through to
        // generating the XML.
        if (StringUtils.isEmpty(safetyValveXml)) {
          fsXml = FAIR_SCHED_XML.calculateCurrentFairSchedulerXml(sdp, yarnService, yarnRM, props);
        } else {
          // A non-empty safety valve is served verbatim, without validation or merging with the
          // generated XML.
          fsXml = safetyValveXml;
        }

        response.addHeader(WebConstants.CONTENT_DISPOSITION,
            String.format(WebConstants.ATTACHMENT_FORMAT, FAIR_SCHEDULER_XML));
        writeStringWithMediaTypeToHttpResponse(fsXml, MediaType.TEXT_XML,
            response);
      }
    } catch (Exception ex) {
      LOG.error("Error when generating fair-scheduler.xml: {}", ex.getMessage());
      throw new MessageException(ex);
    } finally {
      cmfEM.close();
    }
  }
}
