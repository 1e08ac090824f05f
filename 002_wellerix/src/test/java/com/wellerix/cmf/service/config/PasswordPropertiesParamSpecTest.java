/*
 * Checks which password-policy settings PasswordPropertiesParamSpec accepts. Each case builds a
 * spec whose default value is the encoded policy, and a PasswordProperties from the same seven
 * arguments. It then has ParamSpecTestUtils accept or reject that value.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.security.PasswordProperties;
import com.wellerix.cmf.service.ServiceHandlerRegistry;

import org.junit.Test;

public class PasswordPropertiesParamSpecTest {
    private final static ServiceHandlerRegistry SHR = new ServiceHandlerRegistry();

    /**
     * Arguments are length, then minimum lower-case, upper-case, digit, space and special counts,
     * then the allowed specials. getValue and the constructor get them in the same order, so the
     * spec default and the checked value describe one policy.
     */
    private void testValidHelper(int length, int minLower, int minUpper, int minDigits,
                                int minSpaces, int minSpecial, char[] specials) {
        PasswordPropertiesParamSpec p = PasswordPropertiesParamSpec.builder()
                .displayNameKey("display name")
                .templateName("template name")
                .descriptionKey("description")
                .defaultValue(PasswordProperties.getValue(length, minLower, minUpper, minDigits,
                        minSpaces, minSpecial, specials))
                .build();

        PasswordProperties d = new PasswordProperties(length, minLower, minUpper, minDigits,
                minSpaces, minSpecial, specials);

        ParamSpecTestUtils.assertValid(SHR, p, d);
    }

    /**
     * Same setup as the valid helper; only the final assertion differs.
     */
    private void testInvalidHelper(int length, int minLower, int minUpper, int minDigits,
                                   int minSpaces, int minSpecial, char[] specials) {
        PasswordPropertiesParamSpec p = PasswordPropertiesParamSpec.builder()
                .displayNameKey("display name")
                .templateName("template name")
                .descriptionKey("description")
                .defaultValue(PasswordProperties.getValue(length, minLower, minUpper, minDigits,
                        minSpaces, minSpecial, specials))
                .build();

        PasswordProperties d = new PasswordProperties(length, minLower, minUpper, minDigits,
                minSpaces, minSpecial, specials);

        ParamSpecTestUtils.assertInvalid(SHR, p, d);
    }

    @Test
    public void testValid() {
        // Minimums add up to 2+2+3+1+1 = 9, within the length of 15; the next case needs 5+5+3+1+3
        // = 17 against a length of 14.
        testValidHelper(15, 2, 2, 3, 1, 1, "?.!$%^*()-_+=~".toCharArray());
        //Length properties don't add up
        testInvalidHelper(14, 5, 5, 3, 1, 3, "%^&*$".toCharArray());
        //Length < 3
        testInvalidHelper(1, 2, 1, 2, 0, 0, "@#%^*".toCharArray());
        //Negative number of spaces
        testInvalidHelper(14, 0, 5, 0, -1, -1, "%^$()".toCharArray());
        //Minimum special char length 1 with only two specials
        testValidHelper(15, 2, 2, 3, 1, 1, "()".toCharArray());
        //Minimum special char length 0 but specials are not 0
        testValidHelper(15, 2, 2, 2, 0, 0, "-^*%(".toCharArray());
        //Minimum special char length 0 with brackets as specials
        testInvalidHelper(15, 2, 2, 2, 0, 0, "{}[]".toCharArray());
        //Specials contain letters and digits
        testInvalidHelper(15, 2, 2, 2, 0, 0, "23fgFG".toCharArray());
    }
}
