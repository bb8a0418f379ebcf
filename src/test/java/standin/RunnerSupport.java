/*
 * Runs script lines through Runner on an empty store and a reset host, reading data files from
 * src/test/resources/jobs. Output is captured as UTF-8, echoed to standard output so test logs
 * show it, and returned for the assertions.
 */
package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

/** Runs a runner script on a fresh store, with data files taken from src/test/resources/jobs. */
public final class RunnerSupport {
    private RunnerSupport() {
    }

    public static String run(String... lines) throws Exception {
        // Clearing the store and the host first keeps data and open forms from earlier runs out of
        // this one.
        Store.get().clear();
        Host.reset();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed is in the buffer before it is read.
        PrintStream out = new PrintStream(bytes, true, "UTF-8");
        // The lines are joined with newlines and read back one line at a time.
        new Runner(out, new File("src/test/resources/jobs")).run(new BufferedReader(new StringReader(String.join("\n", lines))));
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        System.out.println(text);
        return text;
    }
}
