/*
 * Starts StackCalculator in its own process, each time in a fresh folder, and checks the exit code
 * and the messages for the help option, an empty command line and three kinds of bad arguments.
 */
package calroza.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import calroza.ProgramRun;

public class StackCalculatorTest
{
    @Test
    public void helpPrintsTheUsage () throws Exception
    {
        ProgramRun run = new ProgramRun ().start ("-help");

        assertEquals (0, run.exitCode);
        // Only fragments of the usage text are matched, so the wording around them may change.
        assertTrue (run.output.contains ("Parameter:\n\t-calculationRules < file>"));
        assertTrue (run.output.contains ("java -jar StackCalculator.jar -elfFile "));
        assertTrue (run.output.contains ("\n\t-ghsToolsPath C:") && run.output.contains ("\n\t-schedulingFile \\"));
    }

    @Test
    public void noArgumentsIsAnError () throws Exception
    {
        ProgramRun run = new ProgramRun ().start ();

        assertEquals (1, run.exitCode);
        assertTrue (run.output.contains ("FATAL ERROR: No arguments specified"));
    }

    @Test
    public void argumentErrorsStopTheProgram () throws Exception
    {
        ProgramRun run = new ProgramRun ().start ("-bogus");
        assertEquals (1, run.exitCode);
        assertTrue (run.output.contains ("FATAL ERROR: Unknown parameter \"-bogus\""));

        // With -logfile, the fatal error goes into that file instead of the output; it is read
        // from the run's folder because the process runs there.
        run = new ProgramRun ().start ("-logfile", "log.txt");
        assertEquals (1, run.exitCode);
        assertTrue (run.read ("log.txt").contains ("FATAL ERROR: Mandatory parameter not specified"));

        // A missing elf file is rejected before any calculation, with exit code 1.
        run = new ProgramRun ().start ("-elfFile", "missing.elf");
        assertEquals (1, run.exitCode);
        assertTrue (run.output.contains ("FATAL ERROR: .elf-file \"missing.elf\" does not exists or is not a file"));
    }
}
