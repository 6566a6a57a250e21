/*
 * Drives handle through a PlainMessageHandler that has one command object registered under type
 * "t". The test checks the status and error code thrown for each failure and the text returned on
 * success. The test commands cover the three outcomes of a resolved call: a domain exception, an
 * unexpected exception and a null result.
 */
package com.jalnelix.vcommand.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.jalnelix.vcommand.common.VCommandException;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BaseHandlerTest {

    public static class TestCommands implements CommandHandler {
        public String refuse(String what) {
            throw new VCommandException(418, 42, "refused " + what);
        }

        public String crash() {
            throw new IllegalStateException("crashed");
        }

        public String nothing() {
            return null;
        }
    }

    private static void assertError(BaseHandler handler, String command, int status, int errorcode) {
        VCommandException e = assertThrows(VCommandException.class, () -> handler.handle(command));
        assertEquals(status, e.getStatus());
        assertEquals(errorcode, e.getErrorcode());
    }

    @Test
    public void commandRules() {
        Map<String, CommandHandler> context = new HashMap<String, CommandHandler>();
        context.put("t", new TestCommands());
        BaseHandler handler = new PlainMessageHandler(context);

        assertError(handler, "", 500, 10000);
        assertError(handler, "nothing", 501, 20000);
        // A bare "use" is rejected with 20002, while "use" with an unregistered type gets 20001.
        assertError(handler, "use", 501, 20002);
        assertError(handler, "use other", 501, 20001);
        // This selection stays with the handler, so every later command resolves against
        // TestCommands.
        assertEquals("Handler type changed", handler.handle("use t"));
        assertError(handler, "nosuch", 502, 30000);
        // A VCommandException thrown by a command keeps its own status and code (418/42). The
        // IllegalStateException from crash is reported as 502/30001.
        assertError(handler, "refuse x", 418, 42);
        assertError(handler, "crash", 502, 30001);
        assertEquals("Execute method success but no response. Method: nothing", handler.handle("nothing"));
    }
}
