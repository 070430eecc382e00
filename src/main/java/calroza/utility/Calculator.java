package calroza.utility;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.TreeMap;
import java.util.TreeSet;

import calroza.interfaces.GHSInterface;
import calroza.main.StackCalculator;

/**
 * This class calculates the overall stack usage of all cores by using the calculation rules found in the
 * calculationRules.xml file and returns the result to its instantiating class.
 */
public class Calculator
{
    /** An instance of the single Analyzer under the hood. */
    private Analyzer analyzer = null;
    /** An instance of the single RuleParser under the hood. */
    private RuleParser parser = null;
    /** The result of all calculations performed. */
    private TreeMap<String, Long> wcs = new TreeMap<String, Long> ();

    public Calculator ()
    {
        parser = RuleParser.getInstance ();
        analyzer = Analyzer.getInstance ();

        // Order matters: entry points must be resolved before GHSInterface processes them, and
        // getWCSForEntryPoints relies on analyzeEntryPoints having run.
        TreeSet<String> en = analyzer.analyzeEntryPoints (parser.getEntryPoints ());
        GHSInterface.getInstance ().processForEntryPoints (en);

        // The rules need the per-entry-point worst case values, so this runs after the analysis.
        wcs = parser.calculateOverallStack (analyzer.getWCSForEntryPoints ());

        BufferedWriter printer = null;

        try
        {
            // Opened in append mode, so results are added after any existing content of the output
            // file.
            printer = new BufferedWriter (new FileWriter (StackCalculator.getOutFile (), true));

            for (String coreName : wcs.keySet ())
            {
                printer.write (coreName + " uses " + wcs.get (coreName) + " bytes stack\n");
            }

            printer.write ("\n\n");

            if (!analyzer.getTargetlessPointerUsers ().isEmpty ())
            {
                printer.write ("These functions use function pointers for which no targets could be " +
                        "located\n");

                for (String functName : analyzer.getTargetlessPointerUsers ())
                    printer.write ("\t- " + functName + "\n");
            }

            // The calculation trace is only complete here because calculateOverallStack has
            // already run in this constructor.
            printer.write ("\n\n" + parser.getCalculationOutput ());
            printer.write ("Entry vectors:\n");
            printer.write (analyzer.getEntryVectors ());

            if (StackCalculator.getDebug () &&
                !GHSInterface.getInstance ().getDebugInfo ().isEmpty ())
            {
                printer.write ("\n\nDebug Information:\n");
                printer.write (GHSInterface.getInstance ().getDebugInfo ());
            }

            printer.close ();
        }
        catch (IOException e)
        {
            System.out.println ("FATAL ERROR: Could not access output file \"" + 
                    StackCalculator.getOutFile ().getName () + "\"");
            // An output failure ends the process, so cleanUp below is never reached in that case.
            System.exit (1);
        }

        // Runs only after all GHSInterface results have been written out.
        GHSInterface.getInstance ().cleanUp ();
    }

    /**
     * @return A tree map connecting core names to their respective worst cast stack usage.
     */
    public TreeMap<String, Long> getWCS ()
    {
        return wcs;
    }
}
