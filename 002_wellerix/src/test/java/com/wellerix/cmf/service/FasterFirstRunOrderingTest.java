/*
 * Tests that the first-run command groups services into ordered phases that follow their declared
 * dependencies. Each test persists DbService rows, builds the first-run work through a subclass
 * that always enables the faster first run, and walks the resulting work tree with ParseCmdWork.
 * The walk flattens the tree into a list of sets of service types, one set per sequential step.
 * Handlers come from a registry stub whose DummyServiceHandler reads per-type step order info from
 * SERVICES_CONFIGURATION and service dependencies from SERVICES_DEPENDENCIES, both filled once in
 * the static block. The failure cases expect a missing dependency to raise
 * CmdWorkCreationException and cycles among services or commands to raise
 * IllegalArgumentException.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CmdWorkCreationException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdStepOrderInfo;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.AsyncCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class FasterFirstRunOrderingTest extends AbstractServiceTest {

  /**
   * Command name used by every single-command step locator, so a dependency on a service resolves
   * to that service's one "test-cmd" step.
   */
  private static final String CMD_NAME = "test-cmd";
  /**
   * Each template is used unformatted as the service type and, formatted with 0 in addService, as
   * the service name (e.g. "service-a-%s" becomes "service-a-0"). Phases collect types, so
   * assertions compare against the raw templates.
   */
  private static final String LEAF_SERVICE_1 = "leaf-service-1-%s";
  private static final String LEAF_SERVICE_2 = "leaf-service-2-%s";
  private static final String SERVICE_A = "service-a-%s";
  private static final String SERVICE_B = "service-b-%s";
  private static final String SERVICE_C = "service-c-%s";
  private static final String SERVICE_D = "service-d-%s";
  private static final String SERVICE_E = "service-e-%s";
  private static final String SERVICE_F = "service-f-%s";
  private static final String SERVICE_G = "service-g-%s";

  /**
   * Map of service configuration.
   */
  private static final Map<String, OrderInfoSupplier> SERVICES_CONFIGURATION = Maps.newHashMap();

  /**
   * Builds a service's after-start steps keyed by their order info;
   * DummyServiceHandler.getStepsAfterStart calls it with the spied data provider.
   */
  private static interface OrderInfoSupplier {
    ImmutableMap<CmdStepOrderInfo, CmdStep> get(DbService service, ServiceDataProvider sdp);
  }

  /**
   * Map of services dependencies.
   */
  private static final Map<String, Set<String>> SERVICES_DEPENDENCIES = Maps.newHashMap();

  /**
   * Spy of the base test's sdp with only the handler registry replaced; rebuilt per test in
   * prepare and captured by every handler and by FirstRunCommandExt.
   */
  private ServiceDataProvider sdpExt;
  private FirstRunCommand firstRunCommand;

  static {

    // Leaf services add one step with an empty dependency set and have no SERVICES_DEPENDENCIES
    // entry, so getDependencies gives them an empty list.
    SERVICES_CONFIGURATION.put(LEAF_SERVICE_1, new OrderInfoSupplier() {
      @Override
      public ImmutableMap<CmdStepOrderInfo, CmdStep> get(DbService service, ServiceDataProvider sdp) {
        return createOrderInfo(service, sdp, ImmutableMap.<CmdStepOrderInfo, CmdStep>builder())
            .build();
      }
    });

    SERVICES_CONFIGURATION.put(LEAF_SERVICE_2, new OrderInfoSupplier() {
      @Override
      public ImmutableMap<CmdStepOrderInfo, CmdStep> get(DbService service, ServiceDataProvider sdp) {
        return createOrderInfo(service, sdp, ImmutableMap.<CmdStepOrderInfo, CmdStep>builder())
            .build();
      }
    });

    // Service A depends on Service leaf-1
    SERVICES_CONFIGURATION.put(SERVICE_A, new OrderInfoSupplier() {
      @Override
      public ImmutableMap<CmdStepOrderInfo, CmdStep> get(DbService service, ServiceDataProvider sdp) {
        return createOrderInfo(service, sdp, ImmutableMap.<CmdStepOrderInfo, CmdStep>builder(),
            createStepLocator(LEAF_SERVICE_1)).build();
      }
    });
    // Step-level dependencies (locators in the supplier) and service-level dependencies (this map)
    // are declared separately; for A through F both name the same services.
    SERVICES_DEPENDENCIES.put(SERVICE_A, ImmutableSet.of(LEAF_SERVICE_1));

    // Service B depends on Service leaf-1, leaf-2
    SERVICES_CONFIGURATION.put(SERVICE_B, new OrderInfoSupplier() {
      @Override
      public ImmutableMap<CmdStepOrderInfo, CmdStep> get(DbService service, ServiceDataProvider sdp) {
        return createOrderInfo(service, sdp, ImmutableMap.<CmdStepOrderInfo, CmdStep>builder(),
            createStepLocator(LEAF_SERVICE_1), createStepLocator(LEAF_SERVICE_2)).build();
      }
    });
    SERVICES_DEPENDENCIES.put(SERVICE_B, ImmutableSet.of(LEAF_SERVICE_1, LEAF_SERVICE_2));

    // Service C depends on Service A, B
    SERVICES_CONFIGURATION.put(SERVICE_C, new OrderInfoSupplier() {
      @Override
      public ImmutableMap<CmdStepOrderInfo, CmdStep> get(DbService service, ServiceDataProvider sdp) {
        return createOrderInfo(service, sdp, ImmutableMap.<CmdStepOrderInfo, CmdStep>builder(),
            createStepLocator(SERVICE_A), createStepLocator(SERVICE_B)).build();
      }
    });
    SERVICES_DEPENDENCIES.put(SERVICE_C, ImmutableSet.of(SERVICE_A, SERVICE_B));

    // Service D depends on Service A, C
    SERVICES_CONFIGURATION.put(SERVICE_D, new OrderInfoSupplier() {
      @Override
      public ImmutableMap<CmdStepOrderInfo, CmdStep> get(DbService service, ServiceDataProvider sdp) {
        return createOrderInfo(service, sdp, ImmutableMap.<CmdStepOrderInfo, CmdStep>builder(),
            createStepLocator(SERVICE_A), createStepLocator(SERVICE_C)).build();
      }
    });
    SERVICES_DEPENDENCIES.put(SERVICE_D, ImmutableSet.of(SERVICE_A, SERVICE_C));

    // cyclic dependency: Service E depends on Service F
    SERVICES_CONFIGURATION.put(SERVICE_E, new OrderInfoSupplier() {
      @Override
      public ImmutableMap<CmdStepOrderInfo, CmdStep> get(DbService service, ServiceDataProvider sdp) {
        return createOrderInfo(service, sdp, ImmutableMap.<CmdStepOrderInfo, CmdStep>builder(),
            createStepLocator(SERVICE_F)).build();
      }
    });

    // cyclic dependency: Service F depends on Service E
    SERVICES_CONFIGURATION.put(SERVICE_F, new OrderInfoSupplier() {
      @Override
      public ImmutableMap<CmdStepOrderInfo, CmdStep> get(DbService service, ServiceDataProvider sdp) {
        return createOrderInfo(service, sdp, ImmutableMap.<CmdStepOrderInfo, CmdStep>builder(),
            createStepLocator(SERVICE_E)).build();
      }
    });

    // E and F name each other at both levels, forming a two-service cycle.
    SERVICES_DEPENDENCIES.put(SERVICE_E, ImmutableSet.of(SERVICE_F));
    SERVICES_DEPENDENCIES.put(SERVICE_F, ImmutableSet.of(SERVICE_E));

    // Service G has commands' dependencies
    SERVICES_CONFIGURATION.put(SERVICE_G, new OrderInfoSupplier() {
      @Override
      public ImmutableMap<CmdStepOrderInfo, CmdStep> get(DbService service, ServiceDataProvider sdp) {

        // G's two steps differ only by command name and each lists the other as a dependency,
        // giving a cycle inside one service; the locators agree because the handler only builds
        // these for a service whose type is SERVICE_G.
        return ImmutableMap.<CmdStepOrderInfo, CmdStep>builder()
            .put(new CmdStepOrderInfo(
                    createServiceCtx(service, sdp),
                    createStepLocator(service.getServiceType(), "CMD_1"),
                    ImmutableSet.of(createStepLocator(SERVICE_G, "CMD_2"))),
                CmdStep.of(CmdWorkTest.of(service.getServiceType())))
            .put(new CmdStepOrderInfo(
                    createServiceCtx(service, sdp),
                    createStepLocator(service.getServiceType(), "CMD_2"),
                    ImmutableSet.of(createStepLocator(SERVICE_G, "CMD_1"))),
                CmdStep.of(CmdWorkTest.of(service.getServiceType())))
            .build();
      }
    });
  }

  @Before
  public void prepare() {
    // A spy forwards every other call to the real sdp, so only handler lookup is redirected to the
    // stub registry.
    sdpExt = Mockito.spy(sdp);
    Mockito.when(sdpExt.getServiceHandlerRegistry()).thenReturn(new ServiceHandlerRegistryExt());
    // Must run after sdpExt is assigned, since the FirstRunCommandExt constructor passes that
    // field to the superclass.
    firstRunCommand = new FirstRunCommandExt();
  }

  @After
  public void cleanup() {
    // Rows persisted by addService would otherwise remain and be found by findService in later
    // tests.
    cleanDatabase();
  }

  @Test
  public void testBasic() {
    List<Set<String>> phases = getPhases(LEAF_SERVICE_1);
    List<Set<String>> expected = ImmutableList.of(
        preparePhase(LEAF_SERVICE_1));
    Assert.assertEquals(expected, phases);
  }

  @Test
  public void testSingleDependency() {
    List<Set<String>> phases = getPhases(SERVICE_A, LEAF_SERVICE_1);
    List<Set<String>> expected = ImmutableList.of(
        preparePhase(LEAF_SERVICE_1),
        preparePhase(SERVICE_A));
    Assert.assertEquals(expected, phases);
  }

  @Test
  public void testDoubleDependency() {
    // Neither leaf depends on the other, so both are expected in the first phase together.
    List<Set<String>> phases = getPhases(SERVICE_B, LEAF_SERVICE_1, LEAF_SERVICE_2);
    List<Set<String>> expected = ImmutableList.of(
        preparePhase(LEAF_SERVICE_1, LEAF_SERVICE_2),
        preparePhase(SERVICE_B));
    Assert.assertEquals(expected, phases);
  }

  @Test
  public void testMultplePhases() {
    // C needs A and B, which need the leaves, giving three phases: {leaf-1, leaf-2}, {A, B}, {C}.
    List<Set<String>> phases = getPhases(SERVICE_A, SERVICE_B, SERVICE_C, LEAF_SERVICE_1, LEAF_SERVICE_2);
    List<Set<String>> expected = ImmutableList.of(
        preparePhase(LEAF_SERVICE_1, LEAF_SERVICE_2),
        preparePhase(SERVICE_A, SERVICE_B),
        preparePhase(SERVICE_C));
    Assert.assertEquals(expected, phases);
  }

  @Test
  public void testMultplePhases2() {
    // D depends on A and C; the expected list puts D in a fourth phase after C while A stays in
    // the second, so placement follows the longest dependency chain rather than the nearest
    // dependency.
    List<Set<String>> phases = getPhases(SERVICE_A, SERVICE_B, SERVICE_C, SERVICE_D, LEAF_SERVICE_1, LEAF_SERVICE_2);
    List<Set<String>> expected = ImmutableList.of(
        preparePhase(LEAF_SERVICE_1, LEAF_SERVICE_2),
        preparePhase(SERVICE_A, SERVICE_B),
        preparePhase(SERVICE_C),
        preparePhase(SERVICE_D));
    Assert.assertEquals(expected, phases);
  }

  @Test
  public void failMissingDependency() {
    try {
      // leaf-2 is not persisted, so getDependencies skips it, yet B's step still names leaf-2's
      // locator, which no step provides; construction is expected to throw
      // CmdWorkCreationException.
      getPhases(SERVICE_B, LEAF_SERVICE_1);
      Assert.fail();
    } catch (CmdWorkCreationException e) {
      // pass
    }
  }

  @Test
  public void failCyclicDependency() {
    try {
      // The E/F cycle is expected to make work construction throw IllegalArgumentException.
      getPhases(SERVICE_E, SERVICE_F);
      Assert.fail();
    } catch (IllegalArgumentException e) {
      // pass
    }
  }

  @Test
  public void failCyclicCommandDependency() {
    try {
      // G has no service dependencies; the only cycle is between its own CMD_1 and CMD_2 steps.
      getPhases(SERVICE_G);
      Assert.fail();
    } catch (IllegalArgumentException e) {
      // pass
    }
  }


  /**
   * A HashSet makes order within a phase irrelevant when compared with the parser's sets.
   */
  private Set<String> preparePhase(String... services) {
    return Sets.newHashSet(services);
  }

  /**
   * Persists every service first, each in its own transaction, then builds the work in a separate
   * transaction, because the handler's getDependencies queries through the entity manager. The
   * failure tests rely on exceptions from constructWork reaching the caller of this method.
   */
  private List<Set<String>> getPhases(String... services) {
    final List<String> serviceNames = Lists.newArrayList();
    for (String service : services) {
      serviceNames.add(addService(service));
    }

    // Holder that carries the parsed phases out of the anonymous runnable, which can only read
    // effectively final locals.
    final AtomicReference<List<Set<String>>> phases = new AtomicReference<List<Set<String>>>();
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        CmdWork work = firstRunCommand.constructWork(null, BasicCmdArgs.of(serviceNames));
        phases.set(parseIt(work));
      }
    });
    return phases.get();
  }

  private List<Set<String>> parseIt(CmdWork work) {
    ParseCmdWork parser = new ParseCmdWork();
    parser.visit(work);
    final List<Set<String>> result  = parser.getResult();
    return result;
  }

  /**
   * Returns the persisted service name, which getPhases passes to the command as its argument.
   */
  private String addService(final String serviceType) {
    final AtomicReference<String> result = new AtomicReference<String>(null);
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        final DbService service = new DbService(
          String.format(serviceType, 0), serviceType);
        cmfEM.persistService(service);
        result.set(service.getName());
      }
    });
    return result.get();
  }

  /**
   * Flattens a work tree into phases. Only SeqCmdWork steps open a phase, so the root must reach a
   * sequence before any CmdWorkTest; otherwise peekLast returns null.
   */
  private class ParseCmdWork {
    LinkedList<Set<String>> phases;

    ParseCmdWork() {
      this.phases = new LinkedList<Set<String>>();
    }

    /**
     * Overloads are chosen at compile time, so recursive calls on values typed Object land here
     * and are routed by their runtime type; an unknown node type throws.
     */
    void visit(Object obj) {
      Preconditions.checkNotNull(obj);
      if (obj instanceof SeqCmdWork) {
        visit((SeqCmdWork)obj);
      } else if (obj instanceof ScatterCmdWork) {
        visit((ScatterCmdWork)obj);
      } else if (obj instanceof CmdStep) {
        visit((CmdStep)obj);
      } else if (obj instanceof CmdWorkTest) {
        visit((CmdWorkTest)obj);
      } else if (obj instanceof AsyncCmdWork) {
        visit((AsyncCmdWork)obj);
      } else {
        throw new IllegalArgumentException("Invalid obj type: " + obj.getClass());
      }
    }

    void visit(CmdWorkTest cmd) {
      // Adds the leaf's name to the phase opened by the most recently visited sequence step.
      phases.peekLast().add(cmd.getName());
    }

    // Each step of a sequence starts a new phase.
    void visit(SeqCmdWork seq) {
      for (CmdStep step : seq.getSteps()) {
        this.phases.add(Sets.<String>newHashSet());
        visit(step);
      }
    }

    /**
     * Scatter steps open no phase, so parallel children land in the current phase.
     */
    void visit(ScatterCmdWork scatter) {
      for (CmdStep step : scatter.getSteps()) {
        visit(step);
      }
    }

    void visit(CmdStep step) {
      visit(step.getWork());
    }

    /**
     * Async work is flattened like scatter, visiting each step's work directly into the current
     * phase.
     */
    void visit(AsyncCmdWork steps) {
      for (CmdStep step : steps.getSteps()) {
        visit(step.getWork());
      }
    }

    List<Set<String>> getResult() {
      // Returns an ArrayList copy; List equality lets it match an ImmutableList of the same sets.
      return Lists.newArrayList(phases);
    }
  }

  /**
   * Adds one entry whose work is a CmdWorkTest named by the service type, which is the name the
   * parser collects. With no dependencies the entry gets an empty set, as for the leaves.
   */
  private static ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> createOrderInfo(
      DbService service, ServiceDataProvider sdp,
      ImmutableMap.Builder<CmdStepOrderInfo, CmdStep> builder,
      CmdStepOrderInfo.CmdStepLocator... dependencies) {
    return builder.put(
        createCmdStepOrderInfo(service, sdp, ImmutableSet.copyOf(dependencies)),
        CmdStep.of(CmdWorkTest.of(service.getServiceType())));
  }

  private static CmdStepOrderInfo createCmdStepOrderInfo(DbService service, ServiceDataProvider sdp,
      ImmutableSet<CmdStepOrderInfo.CmdStepLocator> dependencies) {
    return new CmdStepOrderInfo(
        createServiceCtx(service, sdp), createStepLocator(service.getServiceType()), dependencies);
  }

  private static CmdStepOrderInfo.CmdStepLocator createStepLocator(String serviceType) {
    return createStepLocator(serviceType, CMD_NAME);
  }
  /**
   * A locator identifies a step by the service type's config locator plus the command name.
   */
  private static CmdStepOrderInfo.CmdStepLocator createStepLocator(String serviceType, String cmdName) {
    return new CmdStepOrderInfo.CmdStepLocator(ConfigLocator.getConfigLocator(serviceType),
        cmdName);
  }

  private static ConfigEvaluationContext createServiceCtx(DbService service, ServiceDataProvider sdp) {
    return ConfigEvaluationContext.of(sdp, service, null);
  }

  /**
   * Returns a new handler on every lookup, so no handler state carries over between calls.
   */
  private class ServiceHandlerRegistryExt extends ServiceHandlerRegistry {
    @Override
    public ServiceHandler get(DbService service) {
      return new DummyServiceHandler(service);
    }
  }

  private class DummyServiceHandler extends AbstractServiceHandler {

    private final OrderInfoSupplier infoSupplier;

    protected DummyServiceHandler(DbService service) {
      // The version range is a singleton of the service's own version.
      super(sdpExt, Range.singleton(service.getServiceVersion()),
          service.getServiceType(), "Description not available.", null);
      // Any service type without an entry in SERVICES_CONFIGURATION makes this throw
      // NullPointerException.
      this.infoSupplier = Preconditions.checkNotNull(SERVICES_CONFIGURATION.get(service.getServiceType()));
      initialize();
    }

    @Override
    protected Set<ParamSpec<?>> getParamSpecs(ImmutableSet<ParamSpec<?>> proposed) {
      return ImmutableSet.of();
    }

    protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
      return ImmutableMap.of();
    }

    /**
     * No before-start steps, so all ordering comes from the after-start steps.
     */
    @Override
    public ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsBeforeStart(DbService service) throws CmdWorkCreationException {
      return ImmutableMap.of();
    }

    @Override
    public ImmutableMap<CmdStepOrderInfo, CmdStep> getStepsAfterStart(DbService service) throws CmdWorkCreationException {
      return infoSupplier.get(service, sdpExt);
    }

    @Override
    public ServiceHandler.DependencyList getDependencies(CmfEntityManager cmfEM, DbService service, boolean crossCluster) {
      // Null for types with no entry (the leaves and G), which yields an empty dependency list.
      Set<String> dependencies = SERVICES_DEPENDENCIES.get(service.getServiceType());

      ImmutableList.Builder<DbService> result = ImmutableList.builder();
      if (dependencies != null) {
        for (String dependency : dependencies) {
          DbService dependentService = findService(cmfEM, dependency);
          // Dependencies not persisted in this test are dropped here rather than reported.
          if (dependentService == null) {
            continue;
          }
          result.add(dependentService);
        }
      }
      // Only the first list is filled; the other three parts are always empty.
      return new AbstractServiceHandler.DependencyListImpl(result.build(), ImmutableList.<String>of(),
          ImmutableList.<String>of(), ImmutableList.<DbService>of());
    }

    private DbService findService(final CmfEntityManager cmfEM, final String serviceType) {
      // Linear scan over all persisted services; returns the first one of that type, or null when
      // none matches.
      DbService dependentService = Iterables.find(cmfEM.findAllServices(), new Predicate<DbService>() {
        @Override
        public boolean apply(DbService input) {
          return serviceType.equals(input.getServiceType());
        }
      }, null);
      return dependentService;
    }

  }

  /**
   * Leaf work that only carries a name for the parser; its work methods do nothing and return
   * null, since these tests only build and inspect the work tree.
   */
  private static class CmdWorkTest implements CmdWork {

    private final String name;

    static CmdWorkTest of(String name) {
      return new CmdWorkTest(name);
    }

    CmdWorkTest(String name) {
      this.name = name;
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      return null;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return null;
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    }

    @Override
    public CmdWork retry(CmdWorkCtx ctx, boolean dryRun) {
      return null;
    }

    String getName() {
      return name;
    }
  }

  public class FirstRunCommandExt extends FirstRunCommand {
    public FirstRunCommandExt() {
      super(sdpExt);
    }

    /**
     * Returns true for any service list and release, so construction always takes the
     * faster-first-run branch.
     */
    protected boolean isFasterFirstRunEnabled(List<DbService> services, Release cdhVersion) {
      return true;
    }
  }
}
