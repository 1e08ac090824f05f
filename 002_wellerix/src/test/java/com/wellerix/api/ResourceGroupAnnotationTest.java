package com.wellerix.api;

import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.webcohesion.enunciate.metadata.rs.ResourceGroup;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enunciate's logic picks the Swagger API names based on @ResourceGroup annotations on the relevant
 * @Path classes. This class ensures that this annotation is always present for these classes.
 * Not adding this annotation results in a missing section in our API documentation.
 */
public class ResourceGroupAnnotationTest {
  private static final Logger LOG =
      LoggerFactory.getLogger(ResourceGroupAnnotationTest.class);

  // Captures based on the assumption that each Root Resource name (including subresources) starts with an upper case V
  // This is a convention we try to stick to.
  private static final String BASE_RESOURCE_NAME_REGEX = "V([0-9]*)(Impl)?";

  /**
   * Group 2 is the numeric API version, such as 19 from com.wellerix.api.v19; dots match any
   * character.
   */
  private static final String VERSION_REGEX = "(com.cloudera.api.v)([0-9]+)";

  private static final Pattern VERSION_PATTERN = Pattern.compile(VERSION_REGEX);

  @Test
  public void testAnnotationPresence() {
    // Travers the resource class hierarchy and check if each class in the tree has the @ResourceGroup annotation
    checkIfResourceGroupAnnotationExists(getAllAPIResources());
  }

  @Test
  public void testSwaggerResourceGroups() throws IOException {
    Set<String> expectedResourceGroups = getAllAPIResources().stream()
        .map(rc -> rc.getAnnotation(ResourceGroup.class).value()).collect(Collectors.toSet());
    // cdpRoot comes from an annotation factory and swagger json contains camel cased cdpRoot tag
    expectedResourceGroups.remove("RootResource");
    // The root resource appears in swagger.json under this tag instead of its annotation value, so
    // the expected set is adjusted.
    expectedResourceGroups.add("CdpResource");
    Set<String> swaggerResourceGroups = Sets.newHashSet();
    // Relative path, so the test depends on the working directory and on the cm-api docs having
    // been built first.
    try (FileInputStream is = new FileInputStream(
        "../libs/cm-api/target/classes/restapi/apidocs/ui/swagger.json")) {
      Map<String, Object> obj = JsonUtil2.valueFromStream(new TypeReference<Map<String, Object>>(){}, is);
      List<Map<String, String>> tags = (List) obj.get("tags");

      swaggerResourceGroups.addAll(tags.stream().map(tag -> tag.get("name")).collect(Collectors.toSet()));
    }

    // Reports the symmetric difference so both missing and extra groups are listed in one failure.
    if(!expectedResourceGroups.equals(swaggerResourceGroups)) {
      Assert.assertTrue("Resources difference:" + Arrays.toString(
          Sets.symmetricDifference(expectedResourceGroups, swaggerResourceGroups).toArray()), false);
    }
  }

  private List<Class<?>> getAllAPIResources() {
    ApiRootResourceImpl rr = new ApiRootResourceImpl();

    // Traverse the resource class hierarchy and collect the unique instances in a list
    // This simplifies logic later
    List<Class<?>> resourceClasses = Lists.newLinkedList();

    // Breadth-first walk from the latest root; revisits are not filtered, so a cycle between
    // resources would loop forever.
    List<Class<?>> procQueue = Lists.newLinkedList();
    procQueue.add(rr.getLatestRoot().getClass());

    while (!procQueue.isEmpty()) {
      Class<?> resourceClass = procQueue.remove(0);
      resourceClasses.add(resourceClass);

      procQueue.addAll(getSubResources(resourceClass));
    }

    return getResourceInterfaces(resourceClasses);
  }

  private Collection<Class<?>> getSubResources(Class<?> resourceClass) {
    Map<String, Class<?>> subresources = Maps.newHashMap();

    Method[] methods = resourceClass.getMethods();
    for (Method method : methods) {
      Class<?> retType = method.getReturnType();

      // We should probably improve this logic later.
      if (retType.getName().contains("Resource") && method.getName().startsWith("get")) {
        // Map the return type to a base name to stack V1 and V2 custom versions
        String baseResourceName = retType.getSimpleName().replaceFirst(BASE_RESOURCE_NAME_REGEX, "");
        // Base names strip a leading V, digits and Impl, so the V1 and V2 variants of one resource
        // share a key.
        if (!subresources.containsKey(baseResourceName)) {
          subresources.put(baseResourceName, retType);
        } else {
          Class<?> oldVal = subresources.get(baseResourceName);

          // We take the resource under the latest API version package
          Matcher matcher = VERSION_PATTERN.matcher(oldVal.getPackage().getName());
          // Colliding types must both live in a versioned package, or the comparison cannot decide
          // and the test fails.
          Assert.assertTrue(matcher.find());
          int version = Integer.parseInt(matcher.group(2));

          Matcher matcher2 = VERSION_PATTERN.matcher(retType.getPackage().getName());
          Assert.assertTrue(matcher2.find());
          int version2 = Integer.parseInt(matcher2.group(2));

          // On equal versions the first one seen is kept.
          if (version2 > version) {
            subresources.put(baseResourceName, retType);
          }
        }
      }
    }

    return subresources.values();
  }

  private List<Class<?>> getResourceInterfaces(List<Class<?>> resourceClasses) {
    List<Class<?>> resourceInterfaces = Lists.newArrayList();
    for (Class<?> resourceClass : resourceClasses) {
      Class<?> target = resourceClass;
      if (!target.isInterface()) {
        Class<?>[] interfaces = target.getInterfaces();
        // get the parent interface
        for (Class<?> candidate : interfaces) {
          // The matching interface is the one whose simple name is a prefix of the class name, as
          // with FooImpl and Foo.
          if (target.getSimpleName().startsWith(candidate.getSimpleName())) {
            target = candidate;
            break;
          }
        }

        // An implementation with no prefix-matching interface fails here, since the annotation is
        // checked on the interface.
        Assert.assertFalse("Impl not inheriting from any interface with matching class name prefix: " + resourceClass.getName(),
            target == resourceClass);
      }

      resourceInterfaces.add(target);
    }

    return resourceInterfaces;
  }

  private void checkIfResourceGroupAnnotationExists(List<Class<?>> resourceClasses) {
    for (Class<?> resourceClass : resourceClasses) {
      Assert.assertTrue("Missing ResourceGroup annotation:" + resourceClass.getName(),
          resourceClass.isAnnotationPresent(ResourceGroup.class));
      LOG.info("Validated resource class: " + resourceClass.getName());
    }
  }
}
