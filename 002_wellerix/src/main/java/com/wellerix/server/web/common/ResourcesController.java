/*
 * Serves fixed data for the web UI. Two endpoints return maps from role or service type names to
 * display names, built by walking the service handler registry. Two others return whole
 * translation bundles. A bundle request reads a properties file from the classpath root, turns its
 * keys into a JSON object of translated strings through ResourcesJSONGenerator and writes that
 * object to the response. A missing bundle file produces an empty object. An IOException in that
 * path is caught and logged through a logger that throttles repeated warnings.
 */
package com.wellerix.server.web.common;

import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.server.web.cmf.WebController;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * A controller whose responsibility is to contain actions whose job
 * it is to send 'canned' data responses.
 */
@Controller
public class ResourcesController extends WebController {

  // Only log repeating warnings once every 30 minutes
  public static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Role names from every handler of every service go into a single map; a role name repeated
   * across services keeps its first position in the map but takes the last display value.
   */
  @RequestMapping("resources/roleTypeTranslations.json")
  @ResponseBody
  public Map<String, String> getRoleTypeTranslations() {
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();

    Map<String, String> result = Maps.<String, String>newLinkedHashMap();
    for (ServiceHandler sh : shr.getAll()) {
      for (RoleHandler rh : sh.getRoleHandlers()) {
        String roleType = rh.getRoleName();
        String displayValue = Humanize.humanizeRoleType(roleType);
        result.put(roleType, displayValue);
      }
    }
    return result;
  }

  /**
   * Keys follow the registry's iteration order because the map is a linked map.
   */
  @RequestMapping("resources/serviceTypeTranslations.json")
  @ResponseBody
  public Map<String, String> getServiceTypeTranslations() {
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();

    Map<String, String> result = Maps.<String, String>newLinkedHashMap();
    for (ServiceHandler sh : shr.getAll()) {
      String serviceType = sh.getServiceType();
      String displayValue = Humanize.humanizeServiceType(serviceType);
      result.put(serviceType, displayValue);
    }
    return result;
  }

  @RequestMapping(value = "resources/uiTranslations.json")
  public void renderUITranslations(HttpServletResponse response)
      throws IOException {
    renderTranslationsFromBundle("ui.properties", response);
  }

  @RequestMapping(value = "resources/healthTranslations.json")
  public void renderHealthTranslations(HttpServletResponse response)
          throws IOException {
    renderTranslationsFromBundle("health.properties", response);
  }

  /**
   * Render the resource bundle file as a json.
   *
   * @param fileName properties file to be translated
   */
  private void renderTranslationsFromBundle(String fileName,
                                            HttpServletResponse response) {
    // When an IOException is caught here, nothing more is written to the response, and the warning
    // names the file.
    try {
      Properties properties = getPropertiesFromFile(fileName);
      String json = new ResourcesJSONGenerator().generateJSON(properties);
      writeJsonStringToHttpResponse(json, response);
    } catch (IOException ex) {
      THROTTLED_LOG.warn("Unable to locate the resource bundle file:" + fileName);
    }

  }

  /**
   * Returns the properties object that contains entries from the filename.
   * A missing file yields empty properties.
   *
   * @param fileName bundle file
   * @throws IOException if the file cannot be read
   */
  private Properties getPropertiesFromFile(String fileName)
      throws IOException {
    // The leading slash resolves the name against the classpath root rather than this class's
    // package.
    final InputStream istream =
            ResourcesController.class.getResourceAsStream("/" + fileName);

    final Properties prop = new Properties();
    if (istream != null) {
      try {
        // Reads the file as UTF-8, not as the ISO-8859-1 that Properties.load assumes for byte
        // streams, so non-Latin text keeps its characters.
        prop.load(new InputStreamReader(istream, Charset.forName("UTF-8")));
      } finally {
        // Closing in finally releases the stream even when parsing fails.
        istream.close();
      }
    }

    return prop;
  }

}
