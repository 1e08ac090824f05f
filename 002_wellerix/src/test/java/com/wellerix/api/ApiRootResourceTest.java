package com.wellerix.api;

import com.wellerix.api.v1.ActivitiesResource;
import com.wellerix.api.v1.RootResourceV1;
import com.wellerix.api.v1.impl.RootResourceV1Impl;
import com.wellerix.api.v10.RoleCommandsResourceV10;
import com.wellerix.api.v11.CmPeersResourceV11;
import com.wellerix.api.v11.RolesResourceV11;
import com.wellerix.api.v14.NameservicesResourceV14;
import com.wellerix.api.v3.AllHostsResource;
import com.wellerix.api.v30.ServicesResourceV30;
import com.wellerix.api.v43.impl.RootResourceV43Impl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;

public class ApiRootResourceTest extends ApiBaseTest {
  // CURRENT_VERSION should be set to the most recent version of the API.
  private int CURRENT_VERSION = 43;

  @Test
  public void testVersion() {
    String version = getRootProxy().getCurrentVersion();
    Assert.assertEquals("v43", version);
    Assert.assertEquals("v" + CURRENT_VERSION, version);
  }

  @Test
  public void testGetLatestRoot() {
    Assert.assertTrue(new ApiRootResourceImpl().getLatestRoot() instanceof RootResourceV43Impl);
    // Calling getLatestRoot also sets the version context to the current version.
    Assert.assertTrue(ApiVersionContext.getVersion() == CURRENT_VERSION);
  }

  // This test ensures that root resource classes are strictly designed with
  // inheritance.
  @Test
  public void testRootHierarchy() throws ClassNotFoundException {
    Class<?> prevAPI = RootResourceV1.class;
    Class<?> prevImpl = RootResourceV1Impl.class;

    // Versions with no root resource interface are skipped, but the current version must have one,
    // and every version must have an Impl class.
    for (int i = 2; i <= CURRENT_VERSION; i++) {
      String curAPIName = "com.wellerix.api.v" + i + ".RootResourceV" + i;
      try {
        Class<?> curAPI = Class.forName(curAPIName);
        // Each root interface must directly extend the last version that had one, skipping any
        // versions without one.
        org.junit.Assert.assertTrue("API root resource " + curAPI.getName() +
            " is not a subclass of previous root resource " + prevAPI.getName(),
            Arrays.asList(curAPI.getInterfaces()).contains(prevAPI));
        prevAPI = curAPI;
      } catch (ClassNotFoundException e) {
        if (i < CURRENT_VERSION) {
          continue; // it is possible to skip creating RootResource if there are no new resources
        } else {
          throw e;
        }
      }

      String curImplName = "com.wellerix.api.v" + i + ".impl.RootResourceV" + i +
          "Impl";
      Class<?> curImpl = Class.forName(curImplName);
      org.junit.Assert.assertTrue("API root resource " + curImpl.getName() +
          " is not a subclass of previous root resource " +
          prevImpl.getName(), curImpl.getSuperclass() == prevImpl);
      prevImpl = curImpl;
    }
  }

  @Test
  public void testAPIParameterValidation() throws Exception {
    List<Class<?>> resourcesHighestVersion = getTopLevelResourcesHighestVersion();
    // some of highest versioned resources are included in lower versioned resources
    // though comparison of parameters between lower versioned resources can be validated
    // for understandability added them as part of highest version
    resourcesHighestVersion.add(RolesResourceV11.class);
    resourcesHighestVersion.add(RoleCommandsResourceV10.class);
    resourcesHighestVersion.add(NameservicesResourceV14.class);
    resourcesHighestVersion.add(ActivitiesResource.class);
    resourcesHighestVersion.add(ServicesResourceV30.class);
    resourcesHighestVersion.add(CmPeersResourceV11.class);
    resourcesHighestVersion.add(AllHostsResource.class);

    Map<String, Set<String>> exclusionMap = Maps.newHashMap();
    // methods excluded from the parameter comparison
    exclusionMap.put("TimeSeriesResource", Sets.newHashSet("queryTimeSeries"));

    exclusionMap.put("ServicesResource", Sets.newHashSet("enableOozieHaCommand"));
    boolean pass = true;
    StringBuilder errorMsg = new StringBuilder();
    for (Class<?> resource : resourcesHighestVersion) {
      Map<String, List<Method>> hierarchicalMethodMap = Maps.newHashMap();
      getHierarchicalMethods(resource, hierarchicalMethodMap);
      // skip methods that we know have formerly changed
      Set<String> excludedMethods = exclusionMap.get(resource.getSimpleName().replaceAll("V\\d+", ""));
      if (excludedMethods != null) {
        hierarchicalMethodMap.keySet().removeAll(excludedMethods);
      }
      for (List<Method> methods : hierarchicalMethodMap.values()) {
        // Methods are ordered oldest interface first, so each pair checks that a newer version
        // still accepts every older parameter type.
        for (int i = 0; i < methods.size() - 1; i++) {
          List<Class<?>> superClassParams = Arrays.stream(methods.get(i).getParameters()).map(Parameter::getType).collect(Collectors.toList());
          List<Class<?>> subClassParams = Arrays.stream(methods.get(i + 1).getParameters()).map(Parameter::getType).collect(Collectors.toList());
          // containsAll ignores order and count, so adding or reordering parameters passes while
          // removing a parameter type fails.
          if (!subClassParams.containsAll(superClassParams)) {
            pass = false;
            errorMsg.append("For resource " + resource + " parameters don't match for method " + methods.get(i).getName()
                + "()" + " super class params " + superClassParams + " sub class params  " + subClassParams + "\n");
          }
        }
      }
    }
    // Every mismatch is collected before the assertion, so one run reports all of them.
    Assert.assertTrue(errorMsg.toString(), pass);
  }

  /**
   * Retrieve method objects from super interfaces upto the hierarchy
   */
  private void getHierarchicalMethods(Class<?> resource, Map<String, List<Method>> result) {
    for (Method method : resource.getDeclaredMethods()) {
      // Inserting at index 0 while walking from subtype to supertype leaves each list ordered from
      // oldest to newest.
      result.computeIfAbsent(method.getName(), k -> Lists.newArrayList()).add(0, method);
    }
    if (resource.getInterfaces().length == 0) {
      return;
    }
    // Recursion follows only the first interface, so any resource that extends more than one
    // interface fails here.
    org.junit.Assert.assertTrue(resource.getInterfaces().length == 1);
    getHierarchicalMethods(resource.getInterfaces()[0], result);
  }

  /**
   * Function to traverse through the resources and get the top level resources for each API version using recursion
   *
   * @param currRootResource  passes the current resource and recursion happens on the super interface of it
   * @param result  contains the top level resources
   */
  private void getTopLevelResourcesRecurse(Class<?> currRootResource, Set<String> result) {
    for (Method method : currRootResource.getDeclaredMethods()) {
      Class<?> topLevelResource = method.getReturnType();
      // Every method declared on a root interface must return a resource type whose simple name
      // contains "Resource".
      org.junit.Assert.assertTrue(topLevelResource.getSimpleName().contains("Resource"));
      // Version suffixes are removed so EventsResourceV9 and EventsResourceV8 count as one entry.
      String topLevelResourceNoVersion = topLevelResource.getSimpleName().replaceAll("V\\d+", "");
      result.add(topLevelResourceNoVersion);
    }
    if (currRootResource.getInterfaces().length == 0) {
      return;
    }
    org.junit.Assert.assertTrue(currRootResource.getInterfaces().length == 1);
    getTopLevelResourcesRecurse(currRootResource.getInterfaces()[0], result);
  }

  /**
   * Function to get top level resources for each API version
   * Top level resources from current version of API to the initial version of API are searched
   * Ex: EventsResource v9, v8, v7, etc
   *
   * @return each top level resource is given highest version of it
   * @throws ClassNotFoundException if the current root resource class is missing
   */
  private List<Class<?>> getTopLevelResourcesHighestVersion() throws ClassNotFoundException {
    // the returned set will be required for comparisons which might be changed in both current version and lower version
    // ex: EventsResourceV9 and EventsResourceV8, the differences in parameters occur in both v9 and v8
    // So, the set contains only EventsResource
    Set<String> topLevelResourcesNoVersion = Sets.newHashSet();

    // class for CURRENT_VERSION like RootResourceV43
    Class<?> currentAPIRootResource = Class.forName("com.wellerix.api.v" + CURRENT_VERSION + ".RootResourceV" + CURRENT_VERSION);
    getTopLevelResourcesRecurse(currentAPIRootResource, topLevelResourcesNoVersion);

    List<Class<?>> topLevelResourcesHighestVersion = Lists.newArrayList();

    // for each top level resource, the class path begins from the CURRENT_VERSION to the lowest version like com.wellerix.api.v1
    for (String topLevelResource : topLevelResourcesNoVersion) {
      // Searching downward from the current version means the first match found is the highest
      // version of that resource.
      for (int i = CURRENT_VERSION; i >= 1; i--) {
        String topLevelResourceHighestVersion = "com.wellerix.api.v" + i + "." + topLevelResource;
        // Resource class can exist with "V9" suffix or without any suffix
        // Ex: EventsResource, EventsResourceV9
        String topLevelResourceHighestVersionSuffix = topLevelResourceHighestVersion + "V" + i;
        try {
          // check for the suffixed name first
          Class<?> validTopLevelResourceHighestVersion = Class.forName(topLevelResourceHighestVersionSuffix);
          topLevelResourcesHighestVersion.add(validTopLevelResourceHighestVersion);
          break;
        } catch (ClassNotFoundException ex) {
          try {
            Class<?> validTopLevelResourceHighestVersion = Class.forName(topLevelResourceHighestVersion);
            topLevelResourcesHighestVersion.add(validTopLevelResourceHighestVersion);
            break;
          } catch (ClassNotFoundException ex1) {
            // A resource missing from every package is left out of the result without an error.
            continue;
          }
        }
      }
    }
    return topLevelResourcesHighestVersion;
  }

  /**
   * Key and value are compared by equals so two methods with the same name and parameter types
   * match even across different classes.
   */
  private final class MethodParamsEntry<K, V> implements Map.Entry<K, V> {
    private final K key;
    private V value;

    MethodParamsEntry(K key, V value) {
      this.key = key;
      this.value = value;
    }

    @Override
    public K getKey() {
      return key;
    }

    @Override
    public V getValue() {
      return value;
    }

    @Override
    public V setValue(V value) {
      V oldValue = this.value;
      this.value = value;
      return oldValue;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // An exact class match is required, so entries of other Map.Entry types never equal this
      // one.
      if (o == null || o.getClass() != MethodParamsEntry.class) return false;

      MethodParamsEntry that = (MethodParamsEntry) o;

      return this.getKey().equals(that.getKey()) &&
          this.getValue().equals(that.getValue());
    }

    @Override
    public int hashCode() {
      return getKey().hashCode() * 31 + getValue().hashCode();
    }
  }

  private Set<Map.Entry<String, List<Class<?>>>> buildMethodParamsSet(Method[] methods) {
    Set<Map.Entry<String, List<Class<?>>>> methodParamSet = Sets.newHashSet();
    for (Method m : methods) {
      List<Class<?>> paramTypes = Lists.newArrayList();
      paramTypes.addAll(Arrays.asList(m.getParameterTypes()));
      // Return types are not part of the entry; they are checked separately for getRoot methods.
      methodParamSet.add(new MethodParamsEntry<>(m.getName(), paramTypes));
    }
    return methodParamSet;
  }

  private void testApiRootResourceHelper(Class testClass, String expectedReturnType) {
    // There are two require tests:
    //
    // 1. Ensure ApiRootResource and ApiRootResourceInternal/External are in sync
    //    as far as methods.
    //
    //    The ApiRootResource is used for backwards compatible client generation.
    //    For example, if with the release of V2 we added a resourceInV2() method
    //    this test would require us to add getRootV2() to
    //    ApiRootResourceExternal.java otherwise the java client would break
    //
    Assert.assertEquals("Ensure " + testClass.getSimpleName() + " and ApiRootResource.class are in sync",
        ApiRootResource.class.getDeclaredMethods().length,
        testClass.getDeclaredMethods().length);

    // 2. Ensure the signature and return type is the same
    Set<Map.Entry<String, List<Class<?>>>> methodsExpected = buildMethodParamsSet(ApiRootResource.class.getDeclaredMethods());
    Set<Map.Entry<String, List<Class<?>>>> methodsFound = buildMethodParamsSet(testClass.getDeclaredMethods());

    Assert.assertEquals(methodsExpected, methodsFound);

    for (Method methodActual : testClass.getDeclaredMethods()) {
      // Only getRoot methods are checked, and they must all return the current version's type.
      if (methodActual.getName().startsWith("getRoot")) {
        Assert.assertEquals(expectedReturnType, methodActual.getReturnType().getSimpleName());
      }
    }
  }

  @Test
  public void testApiRootResourceExternal() {
    // This uses the version currently held in ApiVersionContext, which must be the latest.
    String expectedReturnType = "RootResourceV" + ApiVersionContext.getVersion();
    testApiRootResourceHelper(ApiRootResourceExternal.class, expectedReturnType);
  }

  @Test
  public void testApiRootResourceInternal() {
    String expectedReturnType = "RootResourceV" + ApiVersionContext.getVersion() + "Impl";
    testApiRootResourceHelper(ApiRootResourceInternal.class, expectedReturnType);
  }

}
