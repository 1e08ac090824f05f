/*
 * Returns typeahead suggestions for one event attribute named in the URL path. A fixed map selects
 * a completion generator for each supported attribute. The chosen generator receives the service
 * handler registry, an entity manager in a read-only transaction and the user's partial text, and
 * its list is returned as JSON. Only the eight attributes put into the map get completions.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.cmf.events.typeahead.ClusterNameCompletionGenerator;
import com.wellerix.server.web.cmf.events.typeahead.CompletionGenerator;
import com.wellerix.server.web.cmf.events.typeahead.HostIDCompletionGenerator;
import com.wellerix.server.web.cmf.events.typeahead.HostNameCompletionGenerator;
import com.wellerix.server.web.cmf.events.typeahead.NameserviceCompletionGenerator;
import com.wellerix.server.web.cmf.events.typeahead.RackIDCompletionGenerator;
import com.wellerix.server.web.cmf.events.typeahead.RoleNameCompletionGenerator;
import com.wellerix.server.web.cmf.events.typeahead.ServiceNameCompletionGenerator;
import com.wellerix.server.web.cmf.events.typeahead.UserNameCompletionGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller providing typeahead completions for event attributes.
 */
@Controller
@RequestMapping("/*")
public class EventsTypeaheadController extends WebController {
  /**
   * Any EventAttribute not put here has no generator, and getCompletions rejects it with an
   * exception.
   */
  @VisibleForTesting
  public static final ImmutableMap<EventAttribute, CompletionGenerator>
    GENERATORS =
    new ImmutableMap.Builder<EventAttribute, CompletionGenerator>()
      .put(EventAttribute.CLUSTER, new ClusterNameCompletionGenerator())
      .put(EventAttribute.HOSTS, new HostNameCompletionGenerator())
      .put(EventAttribute.HOST_IDS, new HostIDCompletionGenerator())
      .put(EventAttribute.NAMESERVICE, new NameserviceCompletionGenerator())
      .put(EventAttribute.RACK_ID, new RackIDCompletionGenerator())
      .put(EventAttribute.ROLE, new RoleNameCompletionGenerator())
      .put(EventAttribute.SERVICE, new ServiceNameCompletionGenerator())
      .put(EventAttribute.USER, new UserNameCompletionGenerator())
      .build();

  @RequestMapping("events/typeahead/{attribute}")
  @ResponseBody
  public List<String> getCompletions(@PathVariable String attribute,
    @RequestParam(value="q", required=true) String query) {

    // valueOf needs the exact enum constant name, such as "HOSTS". A name that matches no
    // constant, such as "hosts", throws IllegalArgumentException from valueOf itself. A valid
    // constant missing from the map reaches the null check below instead.
    CompletionGenerator generator =
      GENERATORS.get(EventAttribute.valueOf(attribute));
    if (generator == null) {
      throw new IllegalArgumentException("Invalid event attribute: " +
        attribute);
    }

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // The transaction is only read, and the manager is closed in finally even when the generator
      // throws.
      cmfEM.beginForRollbackAndReadonly();
      return generator.getCompletions(getServiceHandlerRegistry(), cmfEM,
        query);
    } finally {
      cmfEM.close();
    }
  }
}
