package calroza.utility;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calroza.interfaces.GHSInterface;
import calroza.main.StackCalculator;

/**
 * This class analyzes the rbsys*.c scheduling file, which contains the entry vectors.
 */
public class Analyzer
{
    /**
     * Lazily created on first call and shared by every caller; the class keeps state across calls,
     * so there is only one set of entry vectors per run.
     */
    private static Analyzer singleton = null;

    public static Analyzer getInstance ()
    {
        if (singleton == null)
            singleton = new Analyzer ();
        return singleton;
    }

    /** Entry vectors and the processes in them. */
    private TreeMap<String, TreeSet<String>> entryVectors = null;
    /** A list of functions using function pointers none of which could be associated with a function. */
    private TreeSet<String> targetlessPointerUsers = new TreeSet<String> ();

    /**
     * Resolved entry points from the last analyzeEntryPoints call; null until then, and
     * getWCSForEntryPoints passes it on to callGstack.
     */
    private TreeSet<String> entryPoints = null;
    /** Entry vectors and entry points. */
    private TreeSet<String> rawEntryPoints = null;

    private Analyzer ()
    {
        entryVectors = new TreeMap<String, TreeSet<String>> ();
    }

    /**
     * @return  A set of functions found to be using fucntion pointers without any defined target
     */
    public TreeSet<String> getTargetlessPointerUsers ()
    {
        return targetlessPointerUsers;
    }

    /**
     * Resolves the entry vectors to the entry points.
     *
     * @param rawPoints    The set of entry points and entry vectors as read from the calculationRules.xml file
     * @return             The entry points resolved from their entry vector(s)
     */
    public TreeSet<String> analyzeEntryPoints (TreeSet<String> rawPoints)
    {
        TreeSet<String> en = new TreeSet<String> ();
        // Kept because getWCSForEntryPoints reports per raw name, so an entry vector is reported
        // under its own name rather than under its processes.
        rawEntryPoints = rawPoints;

        // create a list of all entry points and a list of all prcvects
        for (String e : rawPoints)
        {
            // Names starting with "c_" are taken as entry vectors and get an empty process set
            // that parseEntryVectors fills; every other name is a plain entry point.
            if (e.startsWith ("c_"))
                entryVectors.put (e, new TreeSet<String> ());
            else
                en.add (e);
        }

        // Has to run after the vector keys exist, since it warns about every key that the
        // scheduling file never defines.
        parseEntryVectors ();

        // all "loose" entry points (those not referenced by an entry vector) are in the en
        // set and all points found in the matching entry vectors are added to this list
        for (String enPts : entryVectors.keySet ())
            en.addAll (entryVectors.get (enPts));

        entryPoints = en;
        return en;
    }

    /**
     * This function parses all found entry points in gstack for their worst case stack usage and returns
     * their respective worst case stack usages
     *
     * @return              A TreeMap with entry point names and the respective WCS usages
     */
    public TreeMap<String, Long> getWCSForEntryPoints()
    {
        // a tree map where all entry point names and worst case stack usages will be stored
        TreeMap<String, Long> worstCaseStack = new TreeMap<String, Long> ();
        long tempWCS = 0;
        GHSInterface ghs = GHSInterface.getInstance();

        TreeMap<String, TreeSet<String>> fptrInfo = new TreeMap<String, TreeSet<String>> ();

        System.out.println ("Calculating overall worst case stack usage");

        // get all functions using function pointers
        for (String fptrUser : ghs.getFunctionPointerUsers ())
        {
            // If the pointer has a defined value or the function is being called with a function pointer 
            // but the function handling unknown pointer values is set, add it to the list of function pointers
            if (RuleParser.getInstance ().getUnknownPointerValue () != -1 || 
                    !ghs.getReferencedFunctions (fptrUser).isEmpty())
                fptrInfo.put (fptrUser, ghs.getReferencedFunctions (fptrUser));

            // If the pointer does not have a defined value, add it to the list of not defined pointers
            if (ghs.getReferencedFunctions (fptrUser).isEmpty ())
            {
                // Users with no targets are still put in fptrInfo with their empty set, so
                // callGstack sees every pointer user.
                targetlessPointerUsers.add (fptrUser);
                fptrInfo.put (fptrUser, ghs.getReferencedFunctions (fptrUser));
            }
        }

        // Must run before the per-entry-point lookups below, which read results produced by this
        // call; analyzeEntryPoints must already have set entryPoints.
        ghs.getGstackInstance ().callGstack (entryPoints, fptrInfo, 
                StackCalculator.getElfFile ());

        // Iterates the raw names so the result is keyed by vector name, not by the processes
        // inside it.
        for (String e : rawEntryPoints)
        {
            // if e is an entry vector name
            if (e.startsWith ("c_"))
            {
                // A vector with no parsed processes produces no entry in the result at all, rather
                // than a value of 0.
                for (String ep : entryVectors.get (e))
                {
                    // keep the largest WCS of all processes in the entry vector
                    tempWCS = GHSInterface.getInstance ().getWorstCaseStackOfEntryPoint (ep);
                    if (worstCaseStack.containsKey (e))
                    {
                        if (worstCaseStack.get (e).longValue () < tempWCS)
                            worstCaseStack.put (e, tempWCS);
                    }
                    else
                        worstCaseStack.put (e, tempWCS);
                }
            }
            else
            {
                tempWCS = GHSInterface.getInstance ().getWorstCaseStackOfEntryPoint (e);
                worstCaseStack.put (e, tempWCS);
            }
        }

        return worstCaseStack;
    }

    /**
     * This function parses the given rbsys file and extracts the names of all prc vects and the names of the
     * processes found in them.
     */
    private void parseEntryVectors ()
    {
        BufferedReader reader = null;
        TreeSet<String> foundEntryVectors = new TreeSet<String> ();

        try {
            // A read failure only prints an error and returns, so every vector keeps an empty set
            // and no "not found" warning is printed.
            reader = new BufferedReader (new FileReader (StackCalculator.getSchedulingFile ()));
        }
        catch (IOException e)
        {
            StackCalculator.printErrorMessage ("\"" + 
                StackCalculator.getSchedulingFile ().getAbsolutePath () + "\" " + "could not be read");
            return;
        }

        // Matches a whole line such as "static const PRC_PTR name[4] =", capturing the array name.
        // At least one qualifier is required, so a bare "PRC_PTR x[] =" line is not recognised.
        Pattern taskBeginPattern = Pattern.compile (
            "\\s*(?:(?:static|const|signed|unsigned|volatile|extern)\\s*)+\\s*" + 
            "PRC_PTR\\s*([a-zA-Z_][a-zA-Z_0-9]*)\\s*\\[\\s*\\d*\\s*\\]\\s*=\\s*");
        // Terminator line "(PRC_PTR)0" closes the current vector; until it is seen, following
        // lines are read as members.
        Pattern taskEndPattern = Pattern.compile ("\\s*\\(\\s*PRC_PTR\\s*\\)\\s*0\\s*");
        // One member per line, with an optional "&" and a required trailing comma, e.g. "&proc_a,"
        // gives proc_a. A line without the comma is not taken as a member.
        Pattern processPattern = Pattern.compile ("\\s*&?\\s*([a-zA-Z_][a-zA-Z0-9_]*)\\s*,\\s*");

        String currentLine;
        // An empty name means the reader is outside any vector definition.
        String vectorName = "";
        Matcher m;
        try
        {
            while ((currentLine = reader.readLine ()) != null)
            {
                // if currently not in an entry vector definition look for vector begin
                if (vectorName.equals (""))
                {
                    m = taskBeginPattern.matcher (currentLine);
                    if (m.matches ())
                    {
                        vectorName = m.group (1);
                        foundEntryVectors.add (vectorName);
                    }
                }
                // if currently inside an entry vector definition look for entry point names
                else
                {
                    m = processPattern.matcher (currentLine);
                    if (m.matches ())
                    {
                        // Arrays defined in the file but not requested are added here too, so
                        // entryVectors can end up with more keys than the rule file named.
                        if (entryVectors.get (vectorName) == null)
                            entryVectors.put (vectorName, new TreeSet<String> ());
                        entryVectors.get (vectorName).add (m.group (1));
                    }
                    // otherwise look for the end of the entry vector definition
                    else
                    {
                        m = taskEndPattern.matcher (currentLine);
                        if (m.matches ())
                            vectorName = "";
                    }
                }
            }
            for (String vector : entryVectors.keySet ())
                if (!foundEntryVectors.contains (vector))
                    StackCalculator.printWarning ("\"" + vector + "\" - The entry vector was not found in " +
                            "the rbsys file.");
            // Close is only reached on success; an exception while reading skips it.
            reader.close ();
        }
        catch (IOException ex)
        {
            StackCalculator.printErrorMessage ("\"" + 
                StackCalculator.getSchedulingFile ().getAbsolutePath () + "\" " + "could not be read");
        }
    }

    /**
     * Compiles a list of the entry vectors, their containing entry points and their respective worst case
     * stack usages.
     */
    public String getEntryVectors ()
    {
        String retValue = "";
        // Reset after each vector so every vector reports only the maximum of its own processes.
        // Values are never negative, since 0 is the floor.
        long wcs = 0;
        long tempWcs = 0;

        for (String vector : entryVectors.keySet ())
        {
            retValue += vector + "{\n";
            for (String entryPoint : entryVectors.get (vector))
            {
                tempWcs = GHSInterface.getInstance ().getWorstCaseStackOfEntryPoint (entryPoint);
                if (tempWcs > wcs)
                    wcs = tempWcs;
                retValue += "\t" + entryPoint + ":" + tempWcs + ",\n";
            }
            retValue += "} : " + wcs + "\n";
            wcs = 0;
        }
        return retValue;
    }
}
