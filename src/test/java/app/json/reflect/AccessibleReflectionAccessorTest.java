/*
 * Checks that AccessibleReflectionAccessor.makeAccessible lets reflection call a private
 * constructor and read a private final field of a top-level class in the same package.
 */
package app.json.reflect;

import org.junit.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;

/** Not nested in the test, so the test class has no private access to it. */
class Hidden {
    private final String secret;

    private Hidden() {
        secret = "kept";
    }
}

public class AccessibleReflectionAccessorTest {

    @Test
    public void makesPrivateMembersUsable() throws Exception {
        AccessibleReflectionAccessor accessor = new AccessibleReflectionAccessor();
        Constructor<Hidden> constructor = Hidden.class.getDeclaredConstructor();
        Field field = Hidden.class.getDeclaredField("secret");

        accessor.makeAccessible(constructor);
        accessor.makeAccessible(field);
        // Without both makeAccessible calls, newInstance and get would throw
        // IllegalAccessException, because Hidden's members are private to Hidden.
        assertEquals("kept", field.get(constructor.newInstance()));
    }
}
