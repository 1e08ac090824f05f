/*
 * Checks that diagnostics events keep their name, type, time and details through persistence, both
 * for plain string details and for typed detail objects. It also checks that oversized details are
 * replaced by a message giving the length and the limit. Each case writes one event through
 * runInTransaction and then reads it back by its event time through runInRollbackTransaction.
 * randomUuid is regenerated before every test and is used both to build the stored details and to
 * rebuild the expected replacement, so the two match.
 */
package com.wellerix.cmf.model;

import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;

import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class DbDiagnosticsEventTest extends DbBaseTest {
  private static final String FROM_VERSION = "5.11.0";
  private static final String TO_VERSION = "5.14.0";

  /**
   * 1024 characters: "foobar" left-padded with asterisks, well within the limit.
   */
  private static final String DETAILS_BELOW_MAX_LIMIT = StringUtils.leftPad("foobar", 1024, "*");
  /**
   * 17825792 characters, which is more than the 16777215 that the assertions quote as the
   * permitted limit, so storing it must trigger the replacement message.
   */
  private static final String DETAILS_EXCEEDS_MAX_LIMIT =
      StringUtils.leftPad("foobar", 17825792, "*");

  private static String randomUuid;

  @Before
  public void initialize() {
    randomUuid = UUID.randomUUID().toString();
  }

  /**
   * Events are found by their exact time. getSingleResult throws if no row or more than one row
   * has that time, so each test relies on its own Instant being unique in the table.
   */
  private DbDiagnosticsEvent getEventWithTime(EntityManager em, Instant time) {
    TypedQuery<DbDiagnosticsEvent> query = em.createQuery(
        "SELECT u FROM " + DbDiagnosticsEvent.class.getName() + " u WHERE u.eventTime = :time",
        DbDiagnosticsEvent.class);
    query.setParameter("time", time);
    return query.getSingleResult();
  }

  /**
   * String details come back either unchanged or, when over the limit, as a message carrying the
   * original length. With DETAILS_EXCEEDS_MAX_LIMIT that message reads length 17825792 exceeds
   * permitted limit of 16777215.
   */
  public void validateV1Event(final String details, final boolean detailsExceedsMaxLimit)
      throws Exception {
    final String eventName = "OLD_CDH_UPGRADE";
    final String eventType = "START";
    final Instant eventTime = new Instant();

    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbDiagnosticsEvent event = DbDiagnosticsEvent.builder().
            eventName(eventName).
            eventType(eventType).
            eventTime(eventTime).
            detailsString(details).
            build();

        em.persist(event);
      }
    });

    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbDiagnosticsEvent event = getEventWithTime(em, eventTime);
        Assert.assertEquals(eventName, event.getEventName());
        Assert.assertEquals(eventType, event.getEventType());
        Assert.assertEquals(eventTime, event.getEventTime());
        if (!detailsExceedsMaxLimit) {
          Assert.assertEquals(details, event.getDetailsInternal());
        } else {
          Assert.assertEquals(String.format("Details property length %s exceeds permitted limit of %s.",
              details.length(), 16777215L),
              event.getDetailsInternal());
        }
      }
    });
  }

  private void validateV2Event(final Enums.DiagnosticsEventType type,
      final Enums.DiagnosticsEventPhase phase, final Instant eventTime,
      final AbstractDiagnosticsEventDetails details, final boolean detailsExceedsMaxLimit)
          throws Exception {
    // The expected replacement message quotes the length of the JSON form of the whole details
    // object, not of the padded message alone, so that length is measured here before the event is
    // written.
    final int detailsLength = JsonUtil2.valueAsString(details).length();
    runInTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbDiagnosticsEvent event = DbDiagnosticsEvent.builder().
            eventName(type, phase).
            eventTime(eventTime).
            detailsEvent(details).
            build();
        em.persist(event);
      }
    });

    runInRollbackTransaction(new RunnableWithEM() {
      @Override
      public void run(EntityManager em) {
        DbDiagnosticsEvent event = getEventWithTime(em, eventTime);
        // The stored name must equal what DiagnosticsUtils builds from the same type and phase.
        Assert.assertEquals(DiagnosticsUtils.constructDiagnosticsEventName(type, phase),
            event.getEventName());
        // All v2 events have eventType set as NONE
        Assert.assertEquals("NONE",
            event.getEventType());
        Assert.assertEquals(eventTime, event.getEventTime());
        if (!detailsExceedsMaxLimit) {
          Assert.assertEquals(details, event.getDetailsInternal());
        } else {
          // The expected object is always rebuilt as CM data upgrade details with the same phase,
          // versions and uuid. The oversized branch therefore fits only callers that pass that
          // details type, as testV2EventExceedsMaxLimit does.
          AbstractDiagnosticsEventDetails expectedDetails =
              CmDataUpgradeDiagnosticsEventDetails.of(phase, FROM_VERSION, TO_VERSION,
                  randomUuid,
                  Lists.newArrayList(
                      MessageWithArgs.of(String.format("Details property length %s exceeds permitted limit of %s.",
                          detailsLength, 16777215L))));
          Assert.assertEquals(expectedDetails, event.getDetailsInternal());
        }
      }
    });
  }

  @Test
  public void testV1Event() throws Exception {
    validateV1Event(DETAILS_BELOW_MAX_LIMIT, false);
  }

  @Test
  public void testV1EventExceedsMaxLimit() throws Exception {
    validateV1Event(DETAILS_EXCEEDS_MAX_LIMIT, true);
  }

  @Test
  public void testV2CmDataUpgradeEvent() throws Exception {
    CmDataUpgradeDiagnosticsEventDetails event = CmDataUpgradeDiagnosticsEventDetails.of(
        Enums.DiagnosticsEventPhase.START, FROM_VERSION, TO_VERSION, randomUuid,
        MessageWithArgs.of(DETAILS_BELOW_MAX_LIMIT));
    // When within the limit, the details object must come back equal to the one that was stored.
    validateV2Event(Enums.DiagnosticsEventType.CM_DATA_UPGRADE, Enums.DiagnosticsEventPhase.START,
        new Instant(), event, false);
  }

  @Test
  public void testV2CdhUpgradeEvent() throws Exception {
    CdhUpgradeDiagnosticsEventDetails event =
        CdhUpgradeDiagnosticsEventDetails.of(Enums.DiagnosticsEventPhase.SUCCESS, FROM_VERSION,
            TO_VERSION, randomUuid, MessageWithArgs.of(DETAILS_BELOW_MAX_LIMIT));
    validateV2Event(Enums.DiagnosticsEventType.CDH_UPGRADE, Enums.DiagnosticsEventPhase.SUCCESS,
        new Instant(), event, false);
  }

  @Test
  public void testV2EventExceedsMaxLimit() throws Exception {
    CmDataUpgradeDiagnosticsEventDetails event =
        CmDataUpgradeDiagnosticsEventDetails.of(Enums.DiagnosticsEventPhase.START, FROM_VERSION,
            TO_VERSION, randomUuid, MessageWithArgs.of(DETAILS_EXCEEDS_MAX_LIMIT));
    validateV2Event(Enums.DiagnosticsEventType.CM_DATA_UPGRADE, Enums.DiagnosticsEventPhase.START,
        new Instant(), event, true);
  }
}
