package calroza.utility;

import static calroza.ProgramRun.SAMPLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

import calroza.ProgramRun;

/**
 * Calculations of the sample program (src/test/resources/sample) through the stand-ins of gstack.exe
 * and gdump.exe. main: 16 + dispatch 24 + handler_slow 48 = 88 through handler_table, which dispatch
 * names (handler_spare's 200 bytes stand only in spare_table); proc_timer: 40 + notify 8 +
 * handler_slow 48 = 96 through the variable timer_hook; proc_idle: 8.
 */
public class CalculatorTest
{
    /** The sample as the README starts it, with debug output. */
    private static ProgramRun sample;
    /** ruleLanguage.xml, which also names an unknown entry point and a missing entry vector. */
    private static ProgramRun rules;

    /**
     * Runs once for the whole class; the tests that use these runs only read their results, so
     * test order doesn't matter.
     */
    @BeforeClass
    public static void calculate () throws Exception
    {
        sample = new ProgramRun ().calculate (SAMPLE + "/calculationRules.xml", "-D");
        rules = new ProgramRun ().calculate (new File ("src/test/resources/ruleLanguage.xml").getAbsolutePath ());
    }

    @Test
    public void calculatesTheCoresAndWritesTheLogFiles () throws Exception
    {
        assertEquals (0, sample.exitCode);
        assertTrue (sample.output.contains ("Core0 uses 204 bytes stack"));

        String log = sample.read ("calroZaResult.txt");
        assertTrue (log.contains ("Core0 uses 204 bytes stack"));
        // 184 is main's 88 plus c_tasks' 96; with the 10% buffer, 184 * 1.1 = 202.4 is reported as
        // 204.
        assertTrue (log.contains ("WCS for Core0\n  SUM of \"core0\" {\n    main:88\n    c_tasks:96\n  } = 184\n"
                + "  Safety Buffer:10%\n  184 * 1.1 = 204\nEntry vectors:\n"));

        String detail = sample.read ("additionalStackInfo.txt");
        assertTrue (detail.startsWith ("Stack calculation done with StackCalculator (Version 1.3.0)"));
        assertTrue (detail.contains ("gstack output:\n\nMax stack usage for \"main\" (in bytes): 88\n"));
    }

    @Test
    public void followsOnlyTheFunctionPointersThatAFunctionNames () throws Exception
    {
        String log = sample.read ("calroZaResult.txt");
        assertTrue (log.contains ("    main:88\n"));
        assertTrue (log.contains ("\tproc_timer:96,\n"));
        assertTrue (log.contains ("These functions use function pointers for which no targets could be located\n"
                + "\t- callback_user\n\n"));
    }

    @Test
    public void anEntryVectorCountsItsDeepestProcess () throws Exception
    {
        // c_tasks counts as its deepest process: max(8, 96) = 96.
        assertTrue (sample.read ("calroZaResult.txt").contains ("c_tasks{\n\tproc_idle:8,\n\tproc_timer:96,\n} : 96\n"));
        // The rule-language file names c_missing, which the scheduling file lacks; this gives only
        // a warning.
        assertTrue (rules.output.contains ("WARNING: \"c_missing\" - The entry vector was not found in the rbsys file."));
    }

    @Test
    public void skipsAnEntryPointThatGstackDoesNotKnow ()
    {
        assertEquals (0, rules.exitCode);
        assertTrue (rules.output.contains ("WARNING: Entry point \"ghost\" not found. This entry point will be skipped."));
        assertTrue (rules.output.contains ("Core1 uses 8 bytes stack"));
    }

    @Test
    public void appliesTheRuleLanguage ()
    {
        // the buffer, given first, counts once: MAX(88, 96) + DEFINE_REF(3 * 8) + SUB(88 - 8) + SHOWONLY(main)
        // = 200; * 1.05 = 210, up to 212
        assertTrue (rules.output.contains ("Core0 uses 212 bytes stack"));
    }

    /**
     * The timeout turns a run that hangs on gstack's long output into a failure.
     */
    @Test(timeout = 60000)
    public void readsAllThatGstackPrints () throws Exception
    {
        // main calls the recursive function rec 2000 times, and gstack warns of each call on stderr
        ProgramRun run = new ProgramRun ();
        // Adds 2000 calls to rec after "init dispatch" and describes rec as an 8-byte function
        // that calls itself; 16 + 8 = 24 bytes stays below 88, so Core0 still comes to 204.
        String elf = new String (Files.readAllBytes (Paths.get (SAMPLE, "program.elf"))).replace ("init dispatch",
                "init dispatch " + String.join (" ", Collections.nCopies (2000, "rec"))) + "function rec 10b0 8 rec\n";
        // The changed description goes into the run's folder with the .dla and .dnm files beside
        // it, as aMissingDlaFileIsAnError shows the .dla file must be there.
        Files.write (new File (run.folder, "program.elf").toPath (), elf.getBytes ());
        for (String file : new String[] {"program.dla", "program.dnm"})
            Files.copy (Paths.get (SAMPLE, file), new File (run.folder, file).toPath ());

        // The relative elf name resolves against the run's folder, the process's working
        // directory.
        run.calculate (SAMPLE + "/calculationRules.xml", "-elfFile", "program.elf");

        assertEquals (0, run.exitCode);
        assertTrue (run.output.contains ("Core0 uses 204 bytes stack"));
    }

    @Test
    public void debugOutputShowsThePointersFound () throws Exception
    {
        String log = sample.read ("calroZaResult.txt");
        assertTrue (log.contains ("\n\nDebug Information:\n"));
        assertTrue (log.contains ("Function Pointer \"handler_table\" found in function \"dispatch\"\n"));
        assertTrue (log.contains ("Function Pointer \"timer_hook\" found in function \"notify\"\n"));
        assertFalse (log.contains ("eofn"));
        assertTrue (log.contains ("\nhandler_table : [handler_fast,handler_slow]\nspare_table : [handler_spare]\n"));
    }

    @Test
    public void usesTheOptionsForGstackAndTheFileNames () throws Exception
    {
        ProgramRun run = new ProgramRun ();
        for (String file : new String[] {"program.elf", "program.dla", "program.dnm"})
            Files.copy (Paths.get (SAMPLE, file), new File (run.folder, file).toPath ());
        // Through the additional options file, gstack gets a call from proc_idle to handler_spare.
        Files.write (new File (run.folder, "gstack.txt").toPath (), "-a proc_idle:handler_spare\n".getBytes ());
        // The temporary options file exists beforehand, and the run must delete it.
        Files.write (new File (run.folder, "options.txt").toPath (), "left over\n".getBytes ());

        // the elf file given without a folder
        run.calculate (SAMPLE + "/calculationRules.xml", "-elfFile", "program.elf", "-additionalOptionsFile",
                "gstack.txt", "-temporaryOptionsFile", "options.txt", "-logfile", "result.txt",
                "-detailedLogfile", "detail.txt");

        // proc_idle now calls handler_spare: (88 + 208) * 1.1 = 325.6, up to 328
        assertTrue (run.read ("result.txt").contains ("Core0 uses 328 bytes stack"));
        // proc_idle: its own 8 + handler_spare 200 = 208.
        assertTrue (run.read ("detail.txt").contains ("Max stack usage for \"proc_idle\" (in bytes): 208"));
        assertFalse (new File (run.folder, "options.txt").exists ());
        // With -logfile and -detailedLogfile given, the default file names are not written.
        assertFalse (new File (run.folder, "calroZaResult.txt").exists ());
        assertFalse (new File (run.folder, "additionalStackInfo.txt").exists ());
    }

    @Test
    public void aMissingDlaFileIsAnError () throws Exception
    {
        ProgramRun run = new ProgramRun ();
        // Only the elf file is copied, so program.dla is missing next to it.
        Files.copy (Paths.get (SAMPLE, "program.elf"), new File (run.folder, "program.elf").toPath ());

        run.calculate (SAMPLE + "/calculationRules.xml", "-elfFile", "program.elf");

        assertEquals (1, run.exitCode);
        assertTrue (run.output.contains ("FATAL ERROR: program.dla does not exist"));
    }
}
