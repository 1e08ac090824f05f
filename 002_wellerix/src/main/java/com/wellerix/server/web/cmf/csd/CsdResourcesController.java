/*
 * Serves a generated stylesheet that gives each installed service type a CSS class whose
 * background image is that service's icon, plus an endpoint that returns the icon bytes.
 * getCssResources picks one bundle per service type, and generateCss builds a rule that points
 * either at a default icon or at an icon URL carrying the bundle name, the icon path and an MD5
 * checksum of the icon data. getIcon recomputes the checksum from the same data and serves the
 * bytes with one-year cache headers only when it equals the requested version, so a changed icon
 * gets a new URL. SVG icons have their 24px width and height rewritten to 1em before both hashing
 * and serving, which keeps the two checksums consistent.
 */
package com.wellerix.server.web.cmf.csd;

import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.CsdRegistry;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.WebController;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for static CSD resources such as service icons.
 * This class generates a CSS file that links service names to the
 * icon for that service.
 */
@RequestMapping("/*")
@Controller
public class CsdResourcesController extends WebController {
  private static final Logger LOG = LoggerFactory.getLogger(CsdResourcesController.class);
  private static final MediaType CSS_TYPE = new MediaType("text", "css");
  /**
   * The first %s is the service type and the second the icon URL; for type FOO and path /p.svg it
   * gives .FOOServiceIcon { background-image: url('/p.svg'); }.
   */
  private static final String CSS_FORMAT = "." + "%s" + "ServiceIcon { " +
      "background-image: url('%s'); " +
      "}";
  private static final String DEFAULT_ICON_PATH = "/static/cms/icons/ic-cloudera-small.svg";
  /**
   * One year in seconds, 31536000, is used for both the max-age header and the Expires date.
   */
  private static final long EXPIRES_SECONDS = TimeUnit.DAYS.toSeconds(365);

  @Autowired
  private CsdRegistry repository;

  @RequestMapping("csd/resources")
  public ResponseEntity<String> getCssResources(@RequestParam String v) {
    // Yields one bundle per service type, in first-seen order, because a LinkedHashMap keeps a
    // key's position when its value is replaced.
    Map<String, CsdBundle> serviceTypeToBundleWithNewIcons = generateServiceTypeToBundleWithNewIcons();
    StringBuilder builder = new StringBuilder();

    for (Map.Entry<String, CsdBundle> entry : serviceTypeToBundleWithNewIcons.entrySet()) {
      CsdBundle bundle = entry.getValue();
      String css = generateCss(bundle);
      // A bundle whose CSS generation failed returns an empty string and is left out rather than
      // adding a blank line.
      if (css.length() > 0) {
        builder.append(css).append("\n");
      }
    }

    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(CSS_TYPE);
    return new ResponseEntity<String>(builder.toString(), headers, HttpStatus.OK);
  }

  private Map<String, CsdBundle> generateServiceTypeToBundleWithNewIcons() {
    Map<String, CsdBundle> serviceTypeToBundle = Maps.newLinkedHashMap();
    // A bundle with an SVG icon replaces any earlier bundle of the same service type;
    // otherwise the first bundle for a service type is kept.
    for (CsdBundle bundle : repository.getInstalledCsds()) {
      // Bundles without a service definition are skipped, which also meets the state check in
      // generateCss.
      if (bundle.containsServiceDefinition()) {
        ServiceDescriptor sd = bundle.getServiceDescriptor();
        String serviceType = bundle.getServiceType();
        // && binds tighter than ||, so this reads (has an SVG icon) or (type not yet seen); e.g. A
        // with PNG then B with SVG for one type leaves B, and B then C with PNG also leaves B.
        if (sd != null && sd.getSvgIcon() != null
            || !serviceTypeToBundle.containsKey(serviceType)) {
          serviceTypeToBundle.put(serviceType, bundle);
        }
      }
    }
    return serviceTypeToBundle;
  }

  // I/O operations are in this method, which can be tested with a mock bundle.
  @VisibleForTesting
  String generateCss(CsdBundle bundle) {
    Preconditions.checkNotNull(bundle);
    Preconditions.checkState(bundle.containsServiceDefinition());
    bundle.getServiceDescriptor();
    String serviceType = bundle.getServiceType();
    String name = bundle.getName();
    // The default icon is kept when the descriptor names no icon.
    String path = DEFAULT_ICON_PATH;

    try {
      String customIconPath = getCustomIconPath(bundle);
      if (customIconPath != null) {
        byte[] icon = getIconDataAsBytes(bundle, customIconPath);
        // The hex MD5 of the icon bytes goes into the URL as its version, so an edited icon yields
        // a new URL and avoids cached copies.
        String version = calculateChecksum(icon);
        ImmutableMap<String, String> params = ImmutableMap.of(
            "name", name,
            "path", customIconPath,
            "version", version);
        String extension = getIconExtension(customIconPath);
        // E.g. the path icons/foo.png gives the resource name icon.png, and a path without an
        // extension gives plain icon.
        path = CmfPath.Csd.buildGetUrl("icon" + extension, params);
      }
      return String.format(CSS_FORMAT, serviceType, path);
    } catch (IOException e) {
      // Log the failure and emit no rule for this bundle
      LOG.error("Exception when generating CSS for " + bundle.getName(), e);
      return "";
    }
  }

  private String getIconExtension(String customIconPath) {
    Preconditions.checkNotNull(customIconPath);
    // FilenameUtils returns an empty string when there is no extension, and then no dot is added.
    String extension = FilenameUtils.getExtension(customIconPath);
    if (extension.length() > 0) {
      extension = "." + extension;
    }
    return extension;
  }

  private String getCustomIconPath(CsdBundle bundle) {
    ServiceDescriptor sd = bundle.getServiceDescriptor();
    if (sd != null) {
      // An SVG icon takes precedence; the result is null only when there is no descriptor or it
      // names neither icon.
      String customIconPath = sd.getSvgIcon();
      if (customIconPath != null) {
        return customIconPath;
      }
      return sd.getIcon();
    }
    return null;
  }

  private String fixSvgDimension(String svgData) {
    // Only the first width and first height written exactly as 24px are rewritten, and other sizes
    // are left as they are.
    return svgData.replaceFirst("width=\"24px\"", "width=\"1em\"")
        .replaceFirst("height=\"24px\"", "height=\"1em\"");
  }

  private byte[] getIconDataAsBytes(CsdBundle bundle, String customIconPath) throws FileNotFoundException {
    Preconditions.checkNotNull(customIconPath);
    String extension = getIconExtension(customIconPath);
    // The comparison is case-sensitive, so a .SVG file is read as raw bytes without the dimension
    // rewrite.
    if (extension.equals(".svg")) {
      // Settings dimensions based on em to make them scale based on text size
      return fixSvgDimension(bundle.getData().getDataFileAsString(customIconPath)).getBytes();
    } else {
      return bundle.getData().getDataFile(customIconPath);
    }
  }

  @VisibleForTesting
  String calculateChecksum(byte[] iconData) {
    Preconditions.checkNotNull(iconData);
    // The same bytes always give the same 32-character hex string, which is what getIcon compares
    // against the requested version.
    return DigestUtils.md5Hex(iconData);
  }

  @RequestMapping("csd/icon")
  public ResponseEntity<?> getIcon(@RequestParam String name, @RequestParam String path,
      @RequestParam String version) {
    try {
      CsdBundle bundle = repository.getInstalledCsd(name);
      if (bundle == null) {
        final String msg = "The bundle %s does not exist.";
        throw new FileNotFoundException(String.format(msg, name));
      }
      if (!bundle.containsServiceDefinition()) {
        final String msg = "The bundle %s does not contain a service definition.";
        throw new IOException(String.format(msg, name));
      }

      byte[] icon = getIconDataAsBytes(bundle, path);
      // Because the same data the CSS used is hashed again, a version from an icon that has since
      // changed gets a 404 instead of different bytes under a cached URL.
      String currentVersion = calculateChecksum(icon);
      if (!Objects.equal(currentVersion, version)) {
        final String msg = "The version %s does not match expected version %s.";
        throw new FileNotFoundException(String.format(msg, currentVersion, version));
      }

      HttpHeaders headers = new HttpHeaders();
      // The content type is set only for .png and .svg paths, and other extensions are sent
      // without one.
      if (path.endsWith(".png")) {
        headers.setContentType(MediaType.IMAGE_PNG);
      } else if (path.endsWith(".svg")) {
        headers.setContentType(new MediaType("image", "svg+xml"));
      }
      headers.setCacheControl("public; max-age=" + EXPIRES_SECONDS);
      headers.setExpires(DateTime.now().plusSeconds((int) EXPIRES_SECONDS).getMillis());
      return new ResponseEntity<byte[]>(icon, headers, HttpStatus.CREATED);
    } catch (IOException e) {
      final String msg = "Could not serve icon for %s, path %s and version %s";
      LOG.error(String.format(msg, name, path, version), e);
      // Any IOException, including the missing bundle and the version mismatch thrown above, is
      // logged and becomes a 404 with no body.
      return new ResponseEntity<Object>(HttpStatus.NOT_FOUND);
    }
  }
}
