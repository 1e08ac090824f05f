/*
 * Gives tests ready parsers that share one JSON mapper, validators that accept anything, and
 * sample descriptors read from class-path resources. getParserSdl and getValidatorMdl add the
 * resource folder to the name and hand the path to the shared parse helper. That helper fails with
 * IllegalStateException when the resource is missing or cannot be read.
 */
package com.wellerix.csd.validation;

import com.wellerix.common.Parser;
import com.wellerix.csd.components.JsonMdlParser;
import com.wellerix.csd.components.JsonSdlObjectMapper;
import com.wellerix.csd.components.JsonSdlParser;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.ServiceMonitoringDefinitionsDescriptor;
import com.wellerix.validation.DescriptorValidator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

/**
 * Parsers, validators and sample descriptors for tests of CSDs. The samples are read from the
 * class path: service descriptors under "/parser/", monitoring definitions under "/validator/".
 */
public class SdlTestUtils {

  /**
   * Declared before the parsers because static fields initialise in order and FULL_DESCRIPTOR
   * already parses a resource while the class loads; a failure there makes class initialisation
   * fail.
   */
  private static final JsonSdlObjectMapper MAPPER = new JsonSdlObjectMapper();

  public static final Parser<ServiceDescriptor> SDL_PARSER = new JsonSdlParser(MAPPER);
  public static final Parser<ServiceMonitoringDefinitionsDescriptor> MDL_PARSER =
      new JsonMdlParser(MAPPER);

  /** Finds every service descriptor valid. */
  public static final DescriptorValidator<ServiceDescriptor> FAKE_SDL_VALIDATOR =
      new DescriptorValidator<ServiceDescriptor>() {
        @Override
        public Set<String> validate(ServiceDescriptor descriptor) {
          return ImmutableSet.of();
        }
      };

  /** Finds all monitoring definitions valid. */
  public static final DescriptorValidator<ServiceMonitoringDefinitionsDescriptor>
      FAKE_MDL_VALIDATOR = new DescriptorValidator<ServiceMonitoringDefinitionsDescriptor>() {
        @Override
        public Set<String> validate(ServiceMonitoringDefinitionsDescriptor descriptor) {
          return ImmutableSet.of();
        }
      };

  /** A service descriptor that uses most of the language. */
  public static final ServiceDescriptor FULL_DESCRIPTOR = getParserSdl("service_full.sdl");

  private SdlTestUtils() {
  }

  public static ServiceDescriptor getParserSdl(String name) {
    return parse(SDL_PARSER, "/parser/" + name);
  }

  public static ServiceMonitoringDefinitionsDescriptor getValidatorMdl(String name) {
    return parse(MDL_PARSER, "/validator/" + name);
  }

  /**
   * @return the roles by name
   */
  public static Map<String, RoleDescriptor> makeRoleMap(List<RoleDescriptor> roles) {
    Map<String, RoleDescriptor> ret = Maps.newLinkedHashMap();
    for (RoleDescriptor role : roles) {
      // A later role with the same name replaces the earlier entry.
      ret.put(role.getName(), role);
    }
    // The copy keeps the linked map's insertion order and is read-only; ImmutableMap rejects null
    // keys, so a role without a name makes this throw.
    return ImmutableMap.copyOf(ret);
  }

  private static <T> T parse(Parser<T> parser, String resource) {
    InputStream in = SdlTestUtils.class.getResourceAsStream(resource);
    // getResourceAsStream gives null for a missing resource; it is turned into an
    // IllegalStateException that names the path.
    Preconditions.checkState(in != null, "Resource %s not found", resource);
    try {
      return parser.parse(IOUtils.toByteArray(in));
    } catch (IOException e) {
      // The checked IOException is wrapped unchecked, so callers, including static field
      // initialisers, need no throws clause.
      throw new IllegalStateException("Could not parse " + resource, e);
    } finally {
      // The stream is closed on every path, including a failed parse.
      IOUtils.closeQuietly(in);
    }
  }
}
