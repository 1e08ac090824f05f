package com.wellerix.server.cmf;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 *
 * A base class for all Event Publishers. It has a common structure and common
 * functions for all publishers (like generating message or processing string lists)
 */

public abstract class AbstractEventPublisher {

    private static final Logger LOG = Logger.getLogger(AbstractEventPublisher.class);

    /**
     * Create a new publisher with the specified publication API.
     * @param publishAPI Publishing API to use
     */
    protected AbstractEventPublisher(EventStorePublishAPI publishAPI) {
        this.publishAPI = publishAPI;
    }

    /**
     * A helper function for constructing message arguments. This takes a list of string
     * arguments. It returns a new list, where all the null arguments are replaced
     * by "null" string.
     * @param args The args to be transformed for message generation.
     * @return Message arguments, where all nulls are replaced by an explicit "null" string.
     */
    protected List<String> argListToStringList(List<String> args) {
        // Returns a new list and leaves the input unchanged. Passing a null list throws; an empty
        // list gives an empty result.
        List<String> ret = Lists.newArrayListWithCapacity(args.size());
        for (String s : args) {
            ret.add(s == null ? "null" : s);
        }
        return ret;
    }

    /**
     * Try to publish an event. Log a warning if it cannot be published.
     * @param e The event to publish
     */
    protected void tryPublish(Event e) {
        // Publication failure is logged and swallowed, so a failed audit write never aborts the
        // caller. Only IOException is caught; runtime exceptions still propagate.
        try {
            publishAPI.publishEvent(e);
        } catch (IOException ex) {
            LOG.warn("Could not publish audit event", ex);
        }
    }

    /**
     * Holds the message code as a single-element list plus the already localized text.
     */
    protected static class EventMessage {
        public final List<String> codes;
        public final String message;

        public EventMessage(MessageCode c, String message) {
            this.codes = Lists.newArrayList(c.toString());
            this.message = message;
        }
    }

    /**
     * Translate an EventCode to an EventMessage
     * @param event2msg EventCode to MessageCode map
     * @param eventCode EventCode mapped to a message code
     * @param supporteEventCodes event codes supported for a message
     * @param defaultMessageCode in case eventCode is not supported
     * @param defaultArgCount in case eventCode is not supported
     * @param args The event args used for the message
     *
     * @return the EventMessage corresponding to the eventCode, or a message indicating an unexpected event code if there is no match
     */
    protected EventMessage eventToEventMessage(Map<EventCode, MessageCode> event2msg, EventCode eventCode,
            Set<EventCode> supporteEventCodes, MessageCode defaultMessageCode,
            int defaultArgCount, String ... args) {
        MessageCode c;
        String message;
        // Only codes in the supported set are looked up in the map. A supported code that has no
        // map entry leaves c null and fails on c.key.
        if (supporteEventCodes.contains(eventCode)) {
            c = event2msg.get(eventCode);
            message = I18n.t(c.key, args);
        } else {
            // An unknown code still produces a message instead of an exception, so the caller can
            // publish it.
            LOG.error("Unexpected event code " + eventCode);
            c = defaultMessageCode;
            // Take the first defaultArgCount arguments
            int defaultArgSize = (defaultArgCount <= args.length) ? defaultArgCount + 1 : args.length + 1;
            String[] defaultArgs = new String[defaultArgSize];
            System.arraycopy(args, 0, defaultArgs, 1, defaultArgSize - 1);
            defaultArgs[0] = eventCode.toString();
            message = I18n.t(c.key, defaultArgs);
        }
        return new EventMessage(c, message);
    }

    protected final EventStorePublishAPI publishAPI;

}
