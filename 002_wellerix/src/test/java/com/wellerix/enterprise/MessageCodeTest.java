package com.wellerix.enterprise;

import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests the enumeration of messages, MessageCode.
 */
public class MessageCodeTest {

    @BeforeClass
    public static void setup() {
        // Sets up the locale state shared by tests; the matching afterClass call in tearDown
        // restores it.
        LocaleTestBase.beforeClass();
        // Ensure that we load the default locale.
        Translator.initializeMessages(SupportedLocale.ENGLISH);
    }

    @AfterClass
    public static void tearDown() {
        LocaleTestBase.afterClass();
    }

    /**
     * Tests the validity of the MessageCode i18n keys. There are two types: the
     * newer ones are in Translator and the older ones are in I18n. The checks are
     * implemented to closely match the checks in those classes.
     */
    @Test
    public void testAllMessageCodeKeysExist() {
        List<MessageCode> codesWithoutTranslations = Lists.newArrayList();
        for (MessageCode code : MessageCode.values()) {
            // Keys can be found in I18n OR Translator. See I18n.t and Translator.t.
            boolean keyExistsInI18nBundle = !I18n.t(code.key).equals(code.key);
            // A code passes if either bundle has its key, because each t returns the key unchanged
            // when it finds no message.
            boolean keyExistsInTranslatorBundle = !Translator.t(code.key).equals(code.key);
            if (!keyExistsInI18nBundle && !keyExistsInTranslatorBundle) {
                // This key is not in either message bundle. This is clearly a problem.
                codesWithoutTranslations.add(code);
            }
        }

        StringBuilder failureMessage = new StringBuilder(
                "The following keys do not have translations: ");
        for (MessageCode code : codesWithoutTranslations) {
            failureMessage.append(code.key);
            failureMessage.append("\n");
        }
        // All missing keys are collected first so that one run reports every failure, not just the
        // first.
        Assert.assertTrue(failureMessage.toString(),
                codesWithoutTranslations.isEmpty());
    }

}
