/*
 * Checks that options and campaign survive a restart by running the game twice in separate JVMs
 * that share a temporary user.home, with the record store kept in files. The first run turns the
 * first option off and enters the street through Play. The second run only reaches the main menu
 * and prints the loaded state on a line starting with "lights", which the test compares.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

public class RestartTest {
    /** One run of the MIDlet in a JVM of its own, on a record store kept in files under user.home. */
    public static void main(String[] args) {
        // Must be set before Phone.start runs, which passes it as the --rms argument.
        Phone.recordStore = "file";
        try {
            play(args[0]);
        } catch (Throwable failure) {
            failure.printStackTrace();
            // A nonzero exit code carries the failure back to run, which asserts on it.
            System.exit(1);
        }
        System.exit(0);
    }

    private static void play(String which) {
        if (which.equals("first")) {
            Phone.toMainMenu();
            Phone.press(Phone.DOWN);
            // FIRE opens the options page and the second FIRE turns its first option, and with it
            // the lights, to 0.
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitFor("the main menu again", new Phone.Condition() {
                public boolean holds() {
                    return Phone.page() == 0 && "Play".equals(Phone.focusedLabel());
                }
            });
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(1);
        } else {
            Phone.toMainMenu();
            // Prints the loaded first option, the first-run byte, and whether the focused main
            // menu label is texts[73].
            System.out.println("lights " + MainCanvas.recordOptions[0] + " first run " + MainCanvas.saveData[339]
                + " continue " + Phone.focusedLabel().equals(MainCanvas.texts[73]));
        }
    }

    /**
     * Starts this class's main in a child JVM with the same class path and the given user.home,
     * merges its error stream into its output, and returns the last line starting with "lights",
     * or an empty string if none came.
     */
    private static String run(File home, String which) throws Exception {
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
            "RestartTest", which).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String last = "";
        StringBuffer all = new StringBuffer();
        for (String line; (line = output.readLine()) != null; ) {
            last = line.startsWith("lights") ? line : last;
            all.append(line).append('\n');
        }
        // The child's whole output is the failure message, so its stack trace shows when it exits
        // nonzero.
        assertEquals(all.toString(), 0, process.waitFor());
        return last;
    }

    @Test
    public void aRestartReadsTheSavedOptionsAndCampaignBack() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        run(home, "first");
        assertEquals("lights 0 first run 1 continue true", run(home, "second"));
    }
}
