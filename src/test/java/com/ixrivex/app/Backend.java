/*
 * Test helper: starts the stand-in backend (stubs/, stubs.StubBackend) and reads what a user would
 * read from it. Robolectric loads each test class's classes in its own sandbox class loader, so the
 * backend is always reached through the system class loader: one server, on port 443, per JVM.
 */
package com.ixrivex.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public final class Backend {

    /** Starts the stand-in backend unless it already runs in this JVM. */
    public static void start() {
        call("start");
    }

    /** The digits drawn into the last captcha image that was fetched. */
    public static String lastCaptchaAnswer() {
        return (String) call("lastCaptchaAnswer");
    }

    /** The last code mailed to the address, from the mail log (stubs.mail.log), or null. */
    public static String mailedCode(String email) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("stubs.mail.log")), StandardCharsets.UTF_8);
        for (int i = lines.size() - 1; i >= 0; i--) {
            String line = lines.get(i);
            if (line.contains(" To: " + email + " ")) return line.substring(line.lastIndexOf("Code: ") + 6);
        }
        return null;
    }

    private static Object call(String method) {
        try {
            return Class.forName("stubs.StubBackend", true, ClassLoader.getSystemClassLoader())
                    .getMethod(method).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("stand-in backend: " + method, e);
        }
    }
}
