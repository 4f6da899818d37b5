/*
 * Runs the command-line Main as a separate JVM in a fresh temporary folder holding a copy of the
 * example model and data, and checks its standard output, exit status and the results file it
 * leaves there. Each test calls run, which records the exit code in status and the child in
 * process; results then reads a file named from the arguments. The stubs directory is put first on
 * PATH for the child.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {

    /**
     * Taken from the test JVM's working directory, so example, stubs and target/classes must sit
     * under the directory the tests are started from.
     */
    private static final Path ROOT = Path.of(System.getProperty("user.dir"));

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Path dir;
    private int status;
    /**
     * Kept after run returns so that stopRun can kill a child left running.
     */
    private Process process;

    @Before
    public void copyExample() throws IOException {
        dir = folder.getRoot().toPath();
        // Files.copy does not create parent directories, so XML must exist before the data file is
        // copied into it.
        Files.createDirectory(dir.resolve("XML"));
        for(String name : new String[] {"model.mzn", "XML/xml_in_minizinc.dzn"}){
            Files.copy(ROOT.resolve("example").resolve(name), dir.resolve(name));
        }
    }

    // Starts Main as the user does, with stubs/ first on PATH, and returns its printed lines.
    private List<String> run(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<String>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp",
                ROOT.resolve("target/classes").toString(), "Main"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir.toFile());
        pb.environment().put("PATH", ROOT.resolve("stubs") + File.pathSeparator + System.getenv("PATH"));
        // Only standard output is captured, so error text goes to the build log and never into the
        // returned lines.
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        process = pb.start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        status = process.waitFor();
        // split drops trailing empty strings, so a final newline adds no empty element.
        return Arrays.asList(out.split("\n"));
    }

    // A run that timed out is stopped, so that it does not hold the build.
    @After
    public void stopRun() {
        if(process != null){
            process.destroyForcibly();
        }
    }

    private List<String> results(String name) throws IOException {
        return Files.readAllLines(dir.resolve(name));
    }

    @Test
    public void benchmarkPrintsTimesAndWritesTheirAverage() throws Exception {
        List<String> printed = run("2", "gecode", "2.0.1", "p");
        assertEquals(0, status);
        assertEquals(3, printed.size());
        assertEquals("2", printed.get(0));
        List<String> file = results("2xgecode_2.0.1_p");
        assertEquals(printed.subList(1, 3), file.subList(0, 2));
        // Integer division: times 5 and 8 give "Average: 6".
        long first = Long.parseLong(file.get(0).substring("0: ".length()));
        long second = Long.parseLong(file.get(1).substring("1: ".length()));
        assertEquals(Arrays.asList("Average: " + (first + second) / 2), file.subList(2, file.size()));
    }

    /**
     * Two minutes; if the child hangs, the test fails and stopRun kills it.
     */
    @Test(timeout = 120000)
    public void everySolverRuns() throws Exception {
        // All solutions of 11 queens print more than a pipe holds, so an unread child would block.
        Files.writeString(dir.resolve("XML/xml_in_minizinc.dzn"), "n = 11;\n");
        for(String solver : new String[] {"jacop", "gecode", "or", "cpx"}){
            run("1", solver, "2.0.1", "p");
            assertEquals(solver, 0, status);
            // One "0: " time line and one "Average: " line.
            assertEquals(solver, 2, results("1x" + solver + "_2.0.1_p").size());
            if(solver.equals("jacop")){
                assertTrue(Files.exists(dir.resolve("model.fzn")));
            }
        }
    }

    @Test
    public void extrasNameTheFileAndRunsAppendToIt() throws Exception {
        // The extra argument is added to the file name after an underscore.
        run("1", "cpx", "2.0.1", "p", "x");
        run("1", "cpx", "2.0.1", "p", "x");
        List<String> file = results("1xcpx_2.0.1_p_x");
        // The second run appends, so each run's time and average lines appear once.
        assertEquals(4, file.size());
        assertTrue(file.get(0).startsWith("0: ") && file.get(2).startsWith("0: "));
        assertTrue(file.get(1).startsWith("Average: ") && file.get(3).startsWith("Average: "));
    }

    @Test
    public void tooFewArgumentsExitWithStatusOne() throws Exception {
        assertEquals(Arrays.asList("Too few arguments", "Usage"), run("1", "gecode"));
        assertEquals(1, status);
    }
}
