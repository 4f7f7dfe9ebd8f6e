/*
 * Checks the result code validateLogin gives for an empty or too-short name, names that start
 * lowercase or hold a space, an empty, short or symbol-bearing password, a zero second argument,
 * and a valid pair.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The login form check done before connecting. */
public class LoginSessionTest {

    /**
     * The helper always passes 1 and 0 as the middle arguments. Only the -6 case passes 0 as the
     * second argument.
     */
    private static byte check(String name, String password) {
        return new LoginSession(name, 1, (short) 0, password).validateLogin();
    }

    @Test
    public void validateLoginRules() {
        assertEquals(-1, check("", "secret1"));
        assertEquals(-2, check("A", "secret1"));
        assertEquals(-3, check("bob", "secret1"));
        assertEquals(-3, check("Bo b", "secret1"));
        assertEquals(-4, check("Bob", ""));
        assertEquals(-5, check("Bob", "abc12"));
        assertEquals(-7, check("Bob", "secret!"));
        assertEquals(-6, new LoginSession("Bob", 0, (short) 0, "secret1").validateLogin());
        assertEquals(0, check("Bob", "Secret1"));
    }
}
