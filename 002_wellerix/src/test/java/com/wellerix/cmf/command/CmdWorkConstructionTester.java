package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CompositeCmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.DbBaseId;
import com.wellerix.cmf.command.flow.work.DbBaseId.IdType;
import com.wellerix.cmf.command.flow.work.ExecClusterCmdWork;
import com.wellerix.cmf.command.flow.work.ExecRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCheckCmdWork;
import com.wellerix.cmf.command.flow.work.PollingWaitCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.upgrade.ClusterPreUpgradeCheckHelper;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;
import com.fasterxml.jackson.databind.jsontype.TypeSerializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerBuilder;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.ser.PropertyFilter;
import com.fasterxml.jackson.databind.ser.PropertyWriter;
import com.fasterxml.jackson.databind.ser.impl.SimpleBeanPropertyFilter;
import com.fasterxml.jackson.databind.ser.impl.SimpleFilterProvider;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A tool that wraps ObjectWriter for printing JSON for the creation of a CmdWork.
 * <p>
 * WRITE_SINGLE_ELEM_ARRAY feature is enabled, so arrays in JSON with only one element will be
 * serialized as JSON type of that element (a primitive type, etc.) rather than as a JSON Array
 * containing only that element.
 * <p>
 * IdSerializer adds in the display name of the entity represented by the ID in the JSON output.
 * <p>
 * IterableSerializer will render iterables containing multiple elements as JSON arrays. If the
 * iterables are HashSets, the returned array will be sorted to provide a predictable ordering.
 * <p>
 * ExcludeExcept is used to simplify the JSON output by excluding any properties of a given bean
 * if they are not within the list of included properties. For example, the following field is
 * included regardless of value, and all other fields of SomeBean are excluded.
 * <p>
 * <pre>
 * new ExcludeExcept(SomeBean.class,
 *   ImmutableMap.of("myField", ExcludeExcept.Value.NONE));
 * </pre>.
 * <p>
 * IncludeExcept does the opposite of ExcludeExcept.  It checks the value of a particular field
 * on a given object. If the field exists with the specified value, it will be excluded from JSON
 * output. For example, the following field is included unless the value of timeout is equal to
 * the value of 'TimeUtils.FOURTEEN_DAYS':
 * <p>
 * <pre>
 * new IncludeExcept(SomeBean.class,
 *   ImmutableMap.of("timeout", new Duration(TimeUtils.FOURTEEN_DAYS)));
 * </pre>.
 * <p>
 * All filters are combined into a single filter chain that is owned by a custom annotation
 * introspector.
 */
public class CmdWorkConstructionTester {

  private static final String RESOURCE_ROOT_DIR = "src/test/resources";
  private static final String PACKAGE_SEPARATOR = ".";
  private static final Logger LOG = LoggerFactory.getLogger(CmdWorkConstructionTester.class);

  private static final boolean GLOBAL_GENERATE =
    Boolean.getBoolean("CmdWorkConstructionTesterGenerate");

  private final ObjectWriter ow;
  private final Class<?> fixtureClass;

  public CmdWorkConstructionTester(CmfEntityManager em, Class<?> fixtureClass) {
    this.ow = createObjectWriter(em);
    this.fixtureClass = fixtureClass;
  }

  /**
   * Compares the JSON representation of {@code work} with the expected fixture with
   * the name {@code fixtureName} in path
   * {@code RESOURCE_ROOT_DIR/<fixtureClass-canonicalName-as-path>/<fixtureName>}.
   * <p>
   * If the system property {@code <fixtureClass.getSimpleName()>Generate}
   * or {@code CmdWorkConstructionTesterGenerate} is defined,
   * overwrites the fixture with the produced JSON instead
   *
   * @param work        the work to test
   * @param fixtureName the name of the fixture file to compare against or generate
   * @throws IOException on error reading/writing the fixture file
   */
  public void test(CmdWork work, String fixtureName) throws IOException {
    // A global property turns on generation for every fixture class. The per-class property, such
    // as FooTestGenerate, turns it on for one class only.
    boolean generate = GLOBAL_GENERATE
      || Boolean.getBoolean(fixtureClass.getSimpleName() + "Generate");
    test(work, fixtureName, generate);
  }

  /**
   * Like {@link #test(com.wellerix.cmf.command.flow.CmdWork, String)}, but allows you to
   * override whether fixtures are generated ({@code generate} is {@code true}) or tested
   * ({@code generate} is {@code false}).
   *
   * @param work        the work to test
   * @param fixtureName the name of the fixture file to compare against or generate
   * @param generate    {@code true} to generate the fixture, and {@code false} to compare it
   *                    to expected
   * @throws IOException on error reading/writing the fixture file
   */
  public void test(CmdWork work, String fixtureName, boolean generate) throws IOException {
    // A name without a .json extension gets one appended, so "foo" and "foo.json" refer to the
    // same fixture.
    if (!FilenameUtils.isExtension(fixtureName, "json")) {
      fixtureName += ".json";
    }
    // The package path uses File.separator, and the same string is passed to Class.getResource
    // below. That lookup expects '/', so on platforms whose separator differs, only the
    // file-system read can succeed.
    String resourcePath = String.format("/%s/%s",
      fixtureClass.getCanonicalName().replace(PACKAGE_SEPARATOR, File.separator), fixtureName);
    String fixturePath = RESOURCE_ROOT_DIR + resourcePath;
    File fixtureFile = new File(fixturePath);

    // We unwrap one-step works before calling sortParallelWorks, so we handle cases where
    // an out-of-order work within a parallel step is a single-step composite.
    work = unwrapSingleStepCompositeWorks(work);
    sortParallelWorks(work);

    String actualJson = ow.writeValueAsString(work);
    // The order matters here. The CmdStep @class lines are removed before simplifyWorkTypes runs,
    // so its pattern only sees the @class line of each work object right after "work" : {.
    actualJson = removeUnnecessaryTypeProps(actualJson);
    actualJson = simplifyWorkTypes(actualJson);
    if (generate) {
      LOG.info("Generating test fixture in {}", fixturePath);
      FileUtils.writeStringToFile(fixtureFile, actualJson);

    } else {
      String expectedJson;
      try {
        expectedJson = FileUtils.readFileToString(fixtureFile);
        LOG.info("Read test fixture file from {}", fixturePath);
      } catch (IOException ignored) {
        URL resource = fixtureClass.getResource(resourcePath);
        Assert.assertNotNull("Test fixture resource not found: " + resourcePath, resource);
        // The stream is never closed. This is acceptable for a single test read.
        InputStream fixtureStream = resource.openStream();
        expectedJson = IOUtils.toString(fixtureStream);
        LOG.info("Read test fixture resource from {}", resource.getPath());
      }
      Assert.assertEquals("Expected serialized CmdWork in " + fixturePath
        + " does not match actual", expectedJson, actualJson);
    }
  }

  /**
   * Container class for (step, serialized step) pairs.
   * <p>
   * We serialize the step to a String, and hold that String with the step it represents so that
   * steps can be sorted by their JSON without serializing them again.
   */
  private static class StepJson implements Comparable<StepJson> {
    public final CmdStep step;
    public final String json;

    StepJson(CmdStep step, String json) {
      this.step = step;
      this.json = json;
    }

    @Override
    public int compareTo(StepJson o) {
      return json.compareTo(o.json);
    }
  }

  @VisibleForTesting
  void sortParallelWorks(CmdWork work) throws JsonProcessingException {
    // Children are sorted before the parent. Each step's JSON, which is the parent's sort key,
    // then already reflects the canonical order of its nested parallel steps.
    if (work instanceof CompositeCmdWork) {
      final CompositeCmdWork compositeWork = (CompositeCmdWork) work;
      for (CmdStep step : compositeWork.getSteps()) {
        sortParallelWorks(step.getWork());
      }

      if (compositeWork.isParallel()) {
        // We order the steps of parallel works by the JSON string representation of the
        // steps so that we get a predictable order between runs.
        List<CmdStep> steps = compositeWork.getSteps();
        List<StepJson> stepJsons = Lists.newArrayListWithCapacity(steps.size());
        for (CmdStep step : compositeWork.getSteps()) {
          // Each step is serialized through the same configured writer used for the final output.
          // Equal keys therefore mean the steps produce identical output, and their relative order
          // cannot change the fixture.
          stepJsons.add(new StepJson(step, ow.writeValueAsString(step)));
        }
        // Collections.sort is stable, so steps with identical JSON keep their original order.
        Collections.sort(stepJsons);
        List<CmdStep> sortedSteps = Lists.newArrayListWithCapacity(steps.size());
        for (StepJson stepJson : stepJsons) {
          sortedSteps.add(stepJson.step);
        }
        compositeWork.updateSteps(sortedSteps);
      }
    }
  }

  /**
   * Replaces CompositeCmdWork instances with single-steps with the work associated with the only
   * step. We do this because we don't consider these composite works to be semantically
   * meaningful, and so it could be error-prone to consider them when testing for equivalence.
   * <p>
   * A SeqCmdWork that has a callback is kept as is.
   */
  @VisibleForTesting
  CmdWork unwrapSingleStepCompositeWorks(CmdWork work) {

    if (work instanceof CompositeCmdWork) {
      CompositeCmdWork compositeWork = (CompositeCmdWork) work;
      // This recurses bottom-up, so a chain of nested one-step composites collapses fully. For
      // example, Seq(Seq(x)) becomes x when neither step carries a description, ignoreFailure, a
      // timeout or a callback.
      for (CmdStep step : compositeWork.getSteps()) {
        step.updateWork(unwrapSingleStepCompositeWorks(step.getWork()));
      }
      if (compositeWork.getSteps().size() == 1) {
        CmdStep step = compositeWork.getSteps().get(0);
        // Keep the step only if it has meaningful data
        if (step.getDescription() != null || step.ignoreFailure() || step.getTimeout() != 0
                // If the work has a callback - keep it
                || getCallback(compositeWork) != null) {
          return compositeWork;
        } else {
          return step.getWork();
        }
      }

    } else if (work instanceof PollingWaitCmdWork) {
      // PollingWaitCmdWork is rebuilt rather than mutated, so the work it wraps is also unwrapped.
      return PollingWaitCmdWork.of(
        unwrapSingleStepCompositeWorks(((PollingWaitCmdWork) work).getWork()));
    }

    return work;
  }

  private SeqCmdWork.Callback getCallback(CompositeCmdWork compositeCmdWork) {
    if ((compositeCmdWork != null) && (compositeCmdWork instanceof SeqCmdWork)) {
      SeqCmdWork seqCmdWork = (SeqCmdWork) compositeCmdWork;
      return seqCmdWork.getCallback();
    }

    return null;
  }

  @VisibleForTesting
  ObjectWriter getObjectWriter() {
    return ow;
  }

  private ObjectWriter createObjectWriter(CmfEntityManager em) {

    ObjectMapper mapper = JsonUtil2.createObjectMapper();
    // The second call replaces the first. NON_EMPTY also omits nulls, so only NON_EMPTY is in
    // effect. Empty iterables are dropped using IterableSerializer.isEmpty.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    mapper.setSerializationInclusion(JsonInclude.Include.NON_EMPTY);

    mapper.enable(SerializationFeature.WRITE_SINGLE_ELEM_ARRAYS_UNWRAPPED);
    // Properties are still sorted by name in CustomSerializerModifier.orderProperties.
    mapper.disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY);

    // Configure filter provider to support property filtering
    SimpleFilterProvider fp = new SimpleFilterProvider() {
      @Override
      public PropertyFilter findPropertyFilter(Object filterId, Object valueToFilter) {
        PropertyFilter filter = CustomFiltersIntrospector.findPropertyFilter(filterId);
        // Every bean is given the chain's id through CustomFiltersIntrospector.findFilterId. This
        // provider must resolve that id, or serialization fails on an unknown filter id.
        return filter != null ? filter : super.findPropertyFilter(filterId, valueToFilter);
      }
    };
    mapper.setFilterProvider(fp);

    // Configure annotation introspector to support property filtering
    mapper.setAnnotationIntrospector(new CustomFiltersIntrospector());

    // Customize serializers and register module
    SimpleModule module = new SimpleModule() {
      @Override
      public void setupModule(Module.SetupContext context) {
        super.setupModule(context);
        // The modifier is registered in setupModule, because a BeanSerializerModifier can only be
        // added through the module setup context.
        context.addBeanSerializerModifier(new CustomSerializerModifier());
      }
    };
    // IdSerializer.setup must run before IterableSerializer.setup. The latter reads
    // ID_SERIALIZERS_BY_TYPE and asserts that every IdType has an entry.
    IdSerializer idSerializer = IdSerializer.setup(em);
    module.addSerializer(Long.class, idSerializer);
    // Both the boxed and primitive long are registered, so primitive id fields also get display
    // names.
    module.addSerializer(Long.TYPE, idSerializer);
    module.addSerializer(Iterable.class, IterableSerializer.setup());
    mapper.registerModule(module);

    // The pretty printer puts each property on its own line. The line-anchored regexes in
    // removeUnnecessaryTypeProps and simplifyWorkTypes depend on this layout.
    return mapper.writerWithDefaultPrettyPrinter();
  }

  /**
   * Chainable filters are used to specify the properties included and excluded in the final
   * JSON output. A property is written only if every filter of the FilterChain includes it.
   */
  private static abstract class ChainableFilter {

    private final Class<?> beanClass;
    private final Class<?> propClass;
    private final String propName;

    ChainableFilter(Class<?> beanClass, Class<?> propClass, String propName) {
      this.beanClass = beanClass;
      this.propClass = propClass;
      this.propName = propName;
    }

    /**
     * Includes a given property if it is not one of the properties defined by this filter, or
     * if it satisfies the conditions that are checked if the property is the proper class or
     * has the proper name. If we are dealing with a property that has the correct name and class
     * we defer to {@link #include} to decide if we want to include or exclude it.
     * Note the inability to exclude properties of a class that does not match the class
     * specified in this filter.
     *
     * @param bean   the container object
     * @param writer the property
     * @return true if the property should be included
     * @throws Exception
     */
    boolean includeProp(Object bean, BeanPropertyWriter writer) throws Exception {
      Object prop = writer.get(bean);

      // Each non-null criterion must match for the filter to apply. Class checks use exact
      // equality, so subclasses are not covered. A null property value never matches a propClass
      // filter and is always passed through.
      if (      ((beanClass != null) && (!bean.getClass().equals(beanClass)))
              || ((propClass != null) && ((prop == null) || (!prop.getClass().equals(propClass))))
              || ((propName != null) && (!writer.getName().equals(propName)))) {

        return true;

      } else {
        // We're dealing with the correct bean class and/or name
        return include(bean, writer);
      }
    }

    /**
     * Returns true if the given property should be included in the JSON output.
     * This decision can be made based on any of the parameters, including the
     * actual property being tested.
     *
     * @param bean   the bean containing the property
     * @param writer the property and field being tested
     * @return true if the property should be included
     * @throws Exception
     */
    protected abstract boolean include(Object bean, BeanPropertyWriter writer)
            throws Exception;
  }

  /**
   * A generic filter chain - includes a property unless one of the chained filters excludes it.
   */
  private static class FilterChain extends SimpleBeanPropertyFilter {

    private final List<ChainableFilter> filters = Lists.newArrayList();

    void addFilter(ChainableFilter filter) {
      filters.add(filter);
    }

    @Override
    public void serializeAsField(Object bean, JsonGenerator jgen, SerializerProvider provider,
            PropertyWriter writer) throws Exception {

      // Writers that are not BeanPropertyWriter skip the chain and are always written.
      if (writer instanceof BeanPropertyWriter) {
        for (ChainableFilter filter : filters) {
          // The first filter that excludes a property stops the chain. Filter order only affects
          // which filter decides, not the result.
          if (!filter.includeProp(bean, (BeanPropertyWriter) writer)) {
            return;
          }
        }
      }
      super.serializeAsField(bean, jgen, provider, writer);
    }

    /**
     * Always includes the given property unless excluded by one of the chained filters.
     */
    @Override
    protected boolean include(BeanPropertyWriter beanPropertyWriter) {
      return true;
    }
  }

  /**
   * For a given bean of type {@code beanClass}, only include property fields in the JSON
   * output that are named as keys of {@code propsToIncludeIfNotEqualToValue}.
   * <p>
   * If a given property's value in the mapping is equal to {@code Value.NONE}, we include the
   * property unconditionally.  For example, if you wanted to include {@code description} and
   * {@code work} from all CmdStep instances:
   * <p>
   * <pre>
   * new ExcludeExcept(CmdStep.class,
   *   ImmutableMap.of("work", ExcludeExcept.Value.NONE, "description", ExcludeExcept.Value.NONE));
   * </pre>.
   * <p>
   * If the mapped value is any other object, we also require that the value of the
   * property's field is not equal to that object.
   * <p>
   * For instance, the following will include timeout unless its value is 0:
   * <p>
   * <pre>
   * new ExcludeExcept(CmdStep.class,
   *   ImmutableMap.of("timeout", new Duration(0)));
   * </pre>.
   */
  private static class ExcludeExcept extends ChainableFilter {

    private final Map<String, Object> propsToIncludeIfNotEqualToValue;

    public enum Value {
      NONE;
    }

    ExcludeExcept(Class<?> beanClass, Map<String, Object> propsToIncludeIfNotEqualToValue) {
      super(beanClass, null, null);
      this.propsToIncludeIfNotEqualToValue = propsToIncludeIfNotEqualToValue;
    }

    @Override
    protected boolean include(Object bean, BeanPropertyWriter writer) throws Exception {
      Object value = propsToIncludeIfNotEqualToValue.get(writer.getName());
      // A property not named in the map is excluded. For a CmdStep, "timeout" is kept unless it
      // equals Duration(0), and "ignoreFailure" is kept only when it is true.
      return (value != null) && ((value == Value.NONE) || !Objects.equal(value, writer.get(bean)));
    }
  }

  /**
   * The crafting of meaningful tests using the {@link IncludeExcept} filter requires an
   * understanding of the implemented behavior. When checking the value of a given property,
   * we check if it is equal to value and exclude the property if it IS equal. A property
   * mapped to {@code Value.ANY} is always excluded.
   */
  private static class IncludeExcept extends ChainableFilter {

    private final Map<String, Object> propsToExcludeIfEqualToValue;

    public enum Value {
      ANY;
    }

    IncludeExcept(Class<?> beanClass, Map<String, Object> propsToExcludeIfEqualToValue) {
      super(beanClass, null, null);
      this.propsToExcludeIfEqualToValue = propsToExcludeIfEqualToValue;
    }

    @Override
    protected boolean include(Object bean, BeanPropertyWriter writer) throws Exception {
      Object value = propsToExcludeIfEqualToValue.get(writer.getName());
      // A property not named in the map is always kept. ANY drops it whatever its value. Any other
      // mapped value drops it only when the values are equal.
      return (value == null) ||
              ((value != Value.ANY) && !Objects.equal(value, writer.get(bean)));
    }
  }

  /**
   * A filter that excludes BasicCmdArgs properties whose args are null or empty.
   */
  private static class ExcludeEmptyBasicCmdArgs extends ChainableFilter {

    ExcludeEmptyBasicCmdArgs() {
      super(null, BasicCmdArgs.class, null);
    }

    @Override
    protected boolean include(Object bean, BeanPropertyWriter writer) throws Exception {
      Object prop = writer.get(bean);
      if (prop == null) {
        return false;
      }

      Assert.assertTrue(prop.getClass().equals(BasicCmdArgs.class));
      BasicCmdArgs basicArgs = (BasicCmdArgs) prop;
      // An empty or null args list drops the whole property from the JSON.
      return ((basicArgs.args != null) && (!basicArgs.args.isEmpty()));
    }
  }

  /**
   * A filter that excludes SvcCmdArgs properties whose args and target role ids are both
   * null or empty.
   */
  private static class ExcludeEmptySvcCmdArgs extends ChainableFilter {

    ExcludeEmptySvcCmdArgs() {
      super(null, SvcCmdArgs.class, null);
    }

    @Override
    protected boolean include(Object bean, BeanPropertyWriter writer) throws Exception {
      Object prop = writer.get(bean);
      if (prop == null) {
        return false;
      }

      Assert.assertTrue(prop.getClass().equals(SvcCmdArgs.class));
      SvcCmdArgs svcArgs = (SvcCmdArgs) prop;
      return (((svcArgs.args != null) && (!svcArgs.args.isEmpty()))
                      || ((svcArgs.targetRoleIds != null) && (!svcArgs.targetRoleIds.isEmpty())));
    }
  }

  /**
   * Custom introspector that provides the filter chain and filter id.
   */
  private static class CustomFiltersIntrospector extends JacksonAnnotationIntrospector {

    /**
     * The filter chain is built once per class load and shared by every writer and every tester
     * instance.
     */
    private static final String FILTER_ID = FilterChain.class.getName();
    private static final PropertyFilter FILTER = createFilterChain();

    private static PropertyFilter createFilterChain() {
      FilterChain chain = new FilterChain();
      chain.addFilter(new ExcludeExcept(CmdStep.class,
                      ImmutableMap.of(
                              "work", ExcludeExcept.Value.NONE,
                              "description", ExcludeExcept.Value.NONE,
                              "ignoreFailure", false,
                              "timeout", new Duration(0))));

      // currStep is runtime progress, not construction, so it is never written to fixtures.
      chain.addFilter(new IncludeExcept(SeqCmdWork.class,
              ImmutableMap.of("currStep", IncludeExcept.Value.ANY)));

      chain.addFilter(new IncludeExcept(ScatterCmdWork.class,
              ImmutableMap.of("batchCommit", false,
                              "runWithConfigHelperCache", false)));

      chain.addFilter(new IncludeExcept(ExecClusterCmdWork.class,
                      ImmutableMap.of("skipIfUnavailable", false)));

      chain.addFilter(new IncludeExcept(ExecSvcCmdWork.class,
              ImmutableMap.of("skipIfUnavailable", false)));

      chain.addFilter(new IncludeExcept(ExecRoleCmdWork.class,
              ImmutableMap.of("skipIfUnavailable", false)));

      chain.addFilter(new ExcludeEmptyBasicCmdArgs());
      chain.addFilter(new ExcludeEmptySvcCmdArgs());

      return chain;
    }

    /**
     * Returns the filter id found by the default introspection, or the id of the filter
     * chain if there is none.
     *
     * @param ann the annotated object for which to find the filter id.
     * @return the filter id associated with {@code ann}
     */
    @Override
    public Object findFilterId(Annotated ann) {
      Object id = super.findFilterId(ann);
      if (id != null) {
        return id;
      }
      // Every bean without its own filter annotation falls into the shared chain. This is why the
      // filters check bean classes themselves.
      return FilterChain.class.getName();
    }

    /**
     * Returns the filter assigned the filterId, if the filterId has been bound to
     * the filter.
     *
     * @param filterId filter identifier
     * @return PropertyFilter assigned the filterId; {@code null} if the filterId is
     * not bound.
     */
    public static PropertyFilter findPropertyFilter(Object filterId) {
      return Objects.equal(filterId, FILTER_ID) ? FILTER : null;
    }
  }

  /**
   * Adds the display name of the entity to fields of type Long representing IDs by returning
   * a member of the IdSerializer family for the given BeanProperty. If no id serializer
   * for the prop can be found, uses {@link IdSerializer} itself as serializer to produce
   * the plain representation of the id.
   * <p>
   * The ID_SERIALIZERS_BY_NAME map holds a mapping between field names and serializers of the
   * type {@link IdSerializer} that overrides getDisplayName for the corresponding type.
   * <p>
   * ClusterIdSerializer <=> clusterId<br>
   * HostIdSerializer    <=> hostId<br>
   * ServiceIdSerializer <=> serviceId<br>
   * ServiceIdSerializer <=> svcId<br>
   * RoleIdSerializer    <=> roleId<br>
   */
  private static class IdSerializer extends JsonSerializer<Long> implements ContextualSerializer {

    /**
     * These maps are static but are rebuilt by each setup call. The serializers of the most
     * recently built tester, and their entity manager, replace those of any earlier tester.
     */
    private static Map<IdType, IdSerializer> ID_SERIALIZERS_BY_TYPE;
    private static Map<String, IdSerializer> ID_SERIALIZERS_BY_NAME;

    final CmfEntityManager em;

    IdSerializer(CmfEntityManager em) {
      this.em = em;
    }

    public static IdSerializer setup(CmfEntityManager em) {
      IdSerializer clusterIdSerializer = new ClusterIdSerializer(em);
      IdSerializer serviceIdSerializer = new ServiceIdSerializer(em);
      IdSerializer hostIdSerializer = new HostIdSerializer(em);
      IdSerializer roleIdSerializer = new RoleIdSerializer(em);

      ID_SERIALIZERS_BY_TYPE = ImmutableMap.<IdType, IdSerializer>builder()
              .put(IdType.CLUSTER_ID, clusterIdSerializer)
              .put(IdType.HOST_ID, hostIdSerializer)
              .put(IdType.SERVICE_ID, serviceIdSerializer)
              .put(IdType.ROLE_ID, roleIdSerializer)
              .build();

      ID_SERIALIZERS_BY_NAME = ImmutableMap.<String, IdSerializer>builder()
              .put("clusterId", clusterIdSerializer)
              .put("hostId", hostIdSerializer)
              .put("serviceId", serviceIdSerializer)
              .put("svcId", serviceIdSerializer)
              .put("roleId", roleIdSerializer)
              .build();

      return new IdSerializer(em);
    }

    static IdSerializer getSerializerForProp(BeanProperty beanProperty) {
      // Check if an IDType has been specified through a DbBaseId annotation. If so,
      // use that type to find the appropriate serializer.
      Assert.assertNotNull(beanProperty);
      // This fails if setup has not run yet.
      Assert.assertNotNull(ID_SERIALIZERS_BY_NAME);
      DbBaseId dbBaseId = beanProperty.getAnnotation(DbBaseId.class);
      if (dbBaseId != null) {
        // A DbBaseId annotation takes precedence over the field-name lookup, so a field named like
        // "hostId" can still be typed as a different id kind.
        IdSerializer serializer = getSerializerForType(dbBaseId.value());
        Assert.assertNotNull(serializer);
        return serializer;
      }

      // An unknown name returns null, and createContextual then falls back to the plain
      // serializer.
      return ID_SERIALIZERS_BY_NAME.get(beanProperty.getName());
    }

    static IdSerializer getSerializerForType(IdType idType) {
      Assert.assertNotNull(ID_SERIALIZERS_BY_TYPE);
      return ID_SERIALIZERS_BY_TYPE.get(idType);
    }

    @Override
    public void serialize(Long id, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
            throws IOException {

      // A null id writes nothing. This is only reached where the null-inclusion setting lets nulls
      // through.
      if (id != null) {
        String displayName = getDisplayName(id);
        if (displayName != null) {
          // An id with a resolved name becomes a string such as "12 (cluster-1)". An id that
          // cannot be found stays a number, so fixtures depend on the entity-manager contents.
          jsonGenerator.writeString(String.format("%d (%s)", id, displayName));
        } else {
          jsonGenerator.writeNumber(id);
        }
      }
    }

    public JsonSerializer<?> createContextual(SerializerProvider serializerProvider,
            BeanProperty beanProperty) throws JsonMappingException {

      if (beanProperty != null) {
        IdSerializer idSerializer = getSerializerForProp(beanProperty);
        if (idSerializer != null) {
          return idSerializer;
        }
      }
      return this;
    }

    /**
     * The base serializer has no entity type, so it always writes the plain number.
     */
    String getDisplayName(Long id) { return null; }
  }

  /**
   * Returns the cluster name for clusterIds.
   */
  private static class ClusterIdSerializer extends IdSerializer {
    ClusterIdSerializer(CmfEntityManager em) {
      super(em);
    }

    @Override
    protected String getDisplayName(Long id) {
      DbCluster cluster = em.findCluster(id);
      return (cluster == null) ? null : cluster.getDisplayName();
    }
  }

  /**
   * Returns the host name for hostIds.
   */
  private static class HostIdSerializer extends IdSerializer {
    HostIdSerializer(CmfEntityManager em) {
      super(em);
    }

    @Override
    protected String getDisplayName(Long id) {
      DbHost host = em.findHost(id);
      return (host == null) ? null : host.getDisplayName();
    }
  }

  /**
   * Returns the service name for serviceIds.
   */
  private static class ServiceIdSerializer extends IdSerializer {
    ServiceIdSerializer(CmfEntityManager em) {
      super(em);
    }

    @Override
    protected String getDisplayName(Long id) {
      DbService service = em.findService(id);
      return (service == null) ? null : service.getDisplayName();
    }
  }

  /**
   * Returns the role name for roleIds.
   */
  private static class RoleIdSerializer extends IdSerializer {
    RoleIdSerializer(CmfEntityManager em) {
      super(em);
    }

    @Override
    protected String getDisplayName(Long id) {
      DbRole role = em.findRole(id);
      return (role == null) ? null : role.getDisplayName();
    }
  }


  /**
   * Serializes iterables, writing a single element without array markers and multiple
   * elements as a JSON array. Elements of a HashSet are sorted if they are Comparable, to
   * ensure predictable ordering so that we can generate fixtures.
   * <p>
   * Properties annotated with DbBaseId are serialized by an IdIterableSerializer, which
   * passes the ids to the ID serializers.
   */
  private static class IterableSerializer extends JsonSerializer<Iterable> implements ContextualSerializer {

    private static Map<IdType, IdIterableSerializer> ID_ITERABLE_SERIALIZERS;
    private static final Set<Class<?>> SORTABLE_CLASSES = ImmutableSet.<Class<?>>of(HashSet.class);

    public static IterableSerializer setup() {
      ImmutableMap.Builder<IdType, IdIterableSerializer> builder = ImmutableMap.builder();
      for (IdType idType : IdType.values()) {
        IdSerializer serializer = IdSerializer.getSerializerForType(idType);
        Assert.assertNotNull(serializer);
        builder.put(idType, new IdIterableSerializer(serializer));
      }
      ID_ITERABLE_SERIALIZERS = builder.build();

      return new IterableSerializer();
    }


    /**
     * Serializes a non-empty iterable.
     *
     * @param value the collection to serialize
     * @throws IOException
     */
    @Override
    public void serialize(Iterable value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException {
      
      Assert.assertTrue(value != null);
      Iterator<?> iterator = value.iterator();
      // Empty iterables are never passed here, because isEmpty reports them and NON_EMPTY
      // inclusion skips them. An empty value reaching this point fails the assertion.
      Assert.assertTrue(iterator.hasNext());

      Object firstElem = iterator.next();

      boolean hasMultipleElements = iterator.hasNext();

      Iterable<?> toSerialize = value;
      // Only exact HashSet instances are sorted, not LinkedHashSet or other sets, whose order is
      // already stable. Sorting uses the elements' natural order, so mixed element types would
      // throw ClassCastException.
      if (allowSort(value) && (firstElem instanceof Comparable) && hasMultipleElements) {
        List<? extends Comparable> sorted = Lists.newArrayList(value);
        Collections.sort(sorted);
        toSerialize = sorted;
      }

      // A JSON array with 0 or 1 element doesn't require start and end array markers
      if (hasMultipleElements) {
        jgen.writeStartArray();
      }

      // Write each element as a JSON object.
      for (Object elem : toSerialize) {
        serializeElement(elem, jgen, provider);
      }

      // A JSON array with 0 or 1 element doesn't require start and end array markers
      if (hasMultipleElements) {
        jgen.writeEndArray();
      }
    }

    @Override
    public void serializeWithType(Iterable value, JsonGenerator jgen, SerializerProvider provider,
                                  TypeSerializer typeSer) throws IOException {
      // With polymorphic typing, the type wrapper still writes array markers, even though a single
      // element is otherwise unwrapped.
      typeSer.writeTypePrefixForArray(value, jgen);
      serialize(value, jgen, provider);
      typeSer.writeTypeSuffixForArray(value, jgen);
    }

    @Override
    public boolean isEmpty(SerializerProvider provider, Iterable value) {
      return (value == null) || (!value.iterator().hasNext());
    }

    public JsonSerializer<?> createContextual(SerializerProvider serializerProvider,
                                              BeanProperty beanProperty)
            throws JsonMappingException {

      // If we don't have anything more specific to do, keep using this serializer
      if (beanProperty != null) {

        // DbBaseId annotations indicate that the collection represents an array of ids.
        // Use an IdIterableSerializer in that case.
        DbBaseId dbBaseId = beanProperty.getAnnotation(DbBaseId.class);
        if (dbBaseId != null) {
          IdIterableSerializer serializer = ID_ITERABLE_SERIALIZERS.get(dbBaseId.value());
          Assert.assertNotNull(serializer);
          return serializer;
        }
      }

      return this;
    }

    void serializeElement(Object elem, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      jgen.writeObject(elem);
    }

    private boolean allowSort(Iterable value) {
      // The match is on the exact class, so subclasses of HashSet are not sorted.
      return SORTABLE_CLASSES.contains(value.getClass());
    }
  }

  private static class IdIterableSerializer extends IterableSerializer {
    private final IdSerializer idSerializer;
    IdIterableSerializer(IdSerializer idSerializer) {
      this.idSerializer = idSerializer;
    }

    @Override
    protected void serializeElement(Object elem, JsonGenerator jgen, SerializerProvider provider) throws IOException {
      // Only Long elements go through the id serializer. Other elements take the default path, so
      // ids stored as Integer get no display name.
      if (elem instanceof Long) {
        idSerializer.serialize((Long)elem, jgen, provider);
      } else {
        super.serializeElement(elem, jgen, provider);
      }
    }
  }

  /**
   * A serializer modifier that orders fields deterministically so that generated test fixtures can be
   * compared from one test run to the next.
   */
  private static class CustomSerializerModifier extends BeanSerializerModifier {

    public List<BeanPropertyWriter> orderProperties(SerializationConfig config, BeanDescription beanDesc,
            List<BeanPropertyWriter> beanProperties) {
      Collections.sort(beanProperties, new Comparator<BeanPropertyWriter>() {
        @Override
        public int compare(BeanPropertyWriter o1,
                           BeanPropertyWriter o2) {

          // Properties are ordered by name so the field order is independent of the order
          // reflection reports them.
          return o1.getName().compareTo(o2.getName());
        }
      });
      return beanProperties;
    }

    public BeanSerializerBuilder updateBuilder(SerializationConfig config,
            BeanDescription beanDesc, BeanSerializerBuilder builder) {
      // Clearing the object-id writer makes each reference written in full rather than as an id
      // reference, so the fixtures do not depend on the order in which objects are first met.
      builder.setObjectIdWriter(null);
      return builder;
    }
  }

  /**
   * List of classes to exclude from type-information to reduce JSON verbosity.
   * Lines holding the "@class" attribute of these classes are removed from the output.
   */
  private static final List<Class<?>> UNNECESSARY_TYPE_PROP_CLASSES = ImmutableList.<Class<?>>of(
          CmdStep.class
  );
  private static final String BLANK = "[ \\t]";
  private static final Pattern UNNECESSARY_TYPE_PROPS_PATTERN = buildUnnecessaryTypePropsPattern();
  private static final Pattern SIMPLIFY_WORK_TYPE_PATTERN = buildSimplifyWorkTypePattern();

  @VisibleForTesting
  String removeUnnecessaryTypeProps(String json) {
    return UNNECESSARY_TYPE_PROPS_PATTERN.matcher(json).replaceAll("");
  }

  private static Pattern buildUnnecessaryTypePropsPattern() {
    // Matches a whole pretty-printed line such as  "@class" :
    // "com.wellerix.cmf.command.flow.CmdStep", including its trailing newline, so replaceAll
    // removes the line entirely rather than leaving a blank one. MULTILINE is needed so ^ and $
    // anchor at each line, not only at the ends of the input.
    StringBuilder regex = new StringBuilder(String.format("^%1$s*\"@class\"%1$s*:%1$s*(", BLANK));
    for (int i = 0; i < UNNECESSARY_TYPE_PROP_CLASSES.size(); ++i) {
      if (i > 0) {
        regex.append("|");
      }
      Class<?> cls = UNNECESSARY_TYPE_PROP_CLASSES.get(i);
      regex.append("(\"");
      // Escape the '.' characters in the class names so they are not interpreted as any char matcher
      regex.append(cls.getCanonicalName().replace(".", "\\."));
      regex.append("\")");
    }
    // The comma is optional because "@class" may be the only or last property of an object. If the
    // trailing \n were dropped, every removal would leave an empty line in the fixture.
    regex.append(String.format(")%1$s*,?%1$s*$\\n", BLANK));
    return Pattern.compile(regex.toString(), Pattern.MULTILINE);
  }

  /**
   * Replaces the fully-qualified class name of Work classes used within steps with their
   * simple names so that it's easier to see what the work is.
   * <br/> For example:
   * <pre>
   * -      "work" : {
   * -        "@class" : "com.wellerix.cmf.command.flow.work.HdfsHaCmdWork",
   * +      "HdfsHaCmdWork" : {
   * </pre>
   */
  @VisibleForTesting
  String simplifyWorkTypes(String json) {
    final Matcher matcher = SIMPLIFY_WORK_TYPE_PATTERN.matcher(json);
    StringBuilder result = new StringBuilder();
    int pos = 0;
    while (matcher.find()) {
      result.append(json, pos, matcher.start());
      pos = matcher.end();

      // Keep the indentation of the "work" line, if that line was matched.
      if (matcher.start(3) >= 0) {
        result.append(json, matcher.start(3), matcher.end(3));
      }

      // The captured class name excludes its quotes, so they are added below
      int canonicalNameStart = matcher.start(5);
      Assert.assertTrue(canonicalNameStart >= 0);

      String canonicalName = json.substring(canonicalNameStart, matcher.end(5));
      // Both matched lines, the "work" line and the @class line, are replaced by one line. For
      // example, "work" : { followed by "@class" : "a.b.FooWork", becomes "FooWork" : {. The class
      // name is cut at the last dot, so a nested class name that uses '$' keeps its outer class
      // prefix.
      result.append(String.format("\"%s\" : {\n", getSimpleName(canonicalName)));
    }
    // Copies the text after the last match, or the whole input if nothing matched.
    result.append(json, pos, json.length());
    return result.toString();
  }

  private String getSimpleName(String className) {
    int lastDot = className.lastIndexOf(".");
    return (lastDot >= 0) ? className.substring(lastDot + 1) : className;
  }

  private static Pattern buildSimplifyWorkTypePattern() {
    // We match either a line that starts with "work" : { or a '{' at the start of the input.
    // Then we match the @class line that follows.
    //
    // Group 1 matches either of the two alternatives.
    // Group 2 matches the "work" : { line.
    // Group 3 matches the indentation of the "work" line.
    // Group 4 matches the '{' at the start of the input.
    // Group 5 matches the class name
    String regex = String.format(
            "((^(%1$s*)\"work\"%1$s*:%1$s*\\{)|(\\A%1$s*\\{))" +
                    "%1$s*$\\n" +
                    "%1$s*\"@class\"%1$s*:%1$s*\"(.+)\"%1$s*,?%1$s*$\\n", BLANK);
    return Pattern.compile(regex, Pattern.MULTILINE);
  }

  /**
   * Checks the default messages of the OneOffRoleProcCheckCmdWork steps of a composite work.
   */
  public static void testChecksInCmdWork(CmdWork cmdWork) {
    if (cmdWork instanceof CompositeCmdWork) {
      // Only direct steps are checked. Checks nested deeper within composite works are not
      // visited.
      for(CmdStep cmdStep : ((CompositeCmdWork)cmdWork).getSteps()) {
        CmdWork work = cmdStep.getWork();
        if (work instanceof OneOffRoleProcCheckCmdWork) {
          checkDefaultMessagesForCheckCmdWork(((OneOffRoleProcCheckCmdWork) work));
        }
      }
    }
  }

  /**
   * Reflects if the class or any parent class below OneOffRoleProcCheckCmdWork declares the
   * method with the given name (no parameters)
   */
  private static boolean isMsgArgsMethodOverridden(Class<?> klass, String methodName) {
    // If we got to this (the declaring class of the methods we're looking for), we haven't found
    // any override.
    if (klass == OneOffRoleProcCheckCmdWork.class) {
      return false;
    }

    try {
      // getDeclaredMethod finds only no-argument methods. An overload with parameters does not
      // count as an override.
      klass.getDeclaredMethod(methodName);
      return true;

    } catch (NoSuchMethodException e) {
      return isMsgArgsMethodOverridden(klass.getSuperclass(), methodName);
    }
  }

  /**
   * Performs checks to validate that the message keys of the default messages exist,
   * for the message methods that are not overridden.
   */
  private static void checkDefaultMessagesForCheckCmdWork(OneOffRoleProcCheckCmdWork work) {
    if (!isMsgArgsMethodOverridden(work.getClass(), "okCheckMessage")) {
      MessageWithArgs messageWithArgs = ClusterPreUpgradeCheckHelper.okCheckMessage(
          work.validationMsgKeyPrefix());
      // This asserts that the key derived from the validation prefix resolves, with zero
      // arguments. Overridden methods are skipped because their keys are not built from the
      // default pattern.
      I18nKeyTestHelper.t(messageWithArgs.messageId, 0);
    }

    if (!isMsgArgsMethodOverridden(work.getClass(), "abortedCheckMessage")) {
      MessageWithArgs messageWithArgs = ClusterPreUpgradeCheckHelper.abortedCheckMessage(
          work.validationMsgKeyPrefix());
      I18nKeyTestHelper.t(messageWithArgs.messageId, 0);
    }

    if (!isMsgArgsMethodOverridden(work.getClass(), "warningOrErrorCheckMessage")) {
      MessageWithArgs messageWithArgs = ClusterPreUpgradeCheckHelper.warningOrErrorCheckMessage(
          work.validationMsgKeyPrefix());
      I18nKeyTestHelper.t(messageWithArgs.messageId, 0);
    }

    if (!isMsgArgsMethodOverridden(work.getClass(), "constructCheckType")) {
      MessageWithArgs messageWithArgs = ClusterPreUpgradeCheckHelper.constructCheckType(
          work.validationMsgKeyPrefix());
      I18nKeyTestHelper.t(messageWithArgs.messageId, 0);
    }
  }
}
