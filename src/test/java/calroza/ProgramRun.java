package calroza;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs StackCalculator as a user does: its own java process on the built classes, in a new folder
 * under target/ that is also its TEMP folder.
 */
public class ProgramRun
{
    /** The sample program and the stand-ins of the Green Hills tools. */
    public static final String SAMPLE = new File ("src/test/resources/sample").getAbsolutePath ();
    public static final String STUBS = new File ("stubs").getAbsolutePath ();

    public final File folder;
    public int exitCode;
    /** Standard output and standard error. */
    public String output;

    public ProgramRun () throws IOException
    {
        // Each run gets a new folder, so output files of different runs never mix. The relative
        // path needs the project root as working directory and an existing target folder.
        folder = Files.createTempDirectory (Paths.get ("target"), "run").toFile ().getAbsoluteFile ();
    }

    public ProgramRun start (String... args) throws IOException, InterruptedException
    {
        List<String> command = new ArrayList<String> (Arrays.asList (
                new File (System.getProperty ("java.home"), "bin/java").getPath (), "-cp",
                new File ("target/classes").getAbsolutePath (), "calroza.main.StackCalculator"));
        command.addAll (Arrays.asList (args));
        // Output goes to a file rather than a pipe, so a child that prints much never blocks on a
        // pipe nobody reads.
        ProcessBuilder builder = new ProcessBuilder (command).directory (folder).redirectErrorStream (true)
                .redirectOutput (new File (folder, "stdout.txt"));
        // Whatever the program puts in TEMP stays with this run.
        builder.environment ().put ("TEMP", folder.getPath ());
        exitCode = builder.start ().waitFor ();
        output = read ("stdout.txt");
        return this;
    }

    /** Calculates the sample program with the given rule file and further arguments. */
    public ProgramRun calculate (String rules, String... args) throws IOException, InterruptedException
    {
        // Paths are absolute because the child runs in folder. Further arguments come after these,
        // so a repeated option such as -elfFile appears twice, the sample's value first.
        List<String> command = new ArrayList<String> (Arrays.asList ("-calculationRules", rules,
                "-elfFile", SAMPLE + "/program.elf", "-lisPath", SAMPLE + "/obj", "-ghsToolsPath", STUBS,
                "-schedulingFile", SAMPLE + "/rbsys_dyn_mp.c"));
        command.addAll (Arrays.asList (args));
        return start (command.toArray (new String[0]));
    }

    public String read (String fileName) throws IOException
    {
        return new String (Files.readAllBytes (new File (folder, fileName).toPath ()));
    }
}
