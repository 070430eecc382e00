package calroza.interfaces;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import calroza.main.StackCalculator;
import calroza.utility.RuleParser;

/**
 * Interface for Green Hills Tools
 *
 */
public class GHSInterface {

	private static final Pattern findVariableContent = Pattern
			.compile("[0-9a-fA-F]+\\s+[0-9a-fA-F]+\\*?\\s+\\d+\\s+\\.word\\s+(?:\\w+\\d+\\()?_(\\w+)\\)?[\\.\\w]*");

	private static final Pattern findWCS = Pattern
			.compile("\\s*Max\\s+stack\\s+usage\\s+for\\s+\"([\\w\\d]+)\"\\s+\\(in bytes\\):\\s*(\\d+)?");

	private static final Pattern findVariableInLst = Pattern
			.compile("[0-9a-fA-F]+\\s+[0-9a-fA-F]+\\*?\\s+\\d+\\s+_(\\w+)[\\.\\w]*:\\s*(?:\\.word\\s+(?:\\w+\\d+\\()?_(\\w+)\\)?[\\.\\w]*)?.*");

	private static final Pattern findCodeLine = Pattern
			.compile("(?:[\\da-fA-F]+\\s+[\\da-fA-F]+)?\\*?\\s+\\d+\\s+([^-\\.<>]{2}.*)");

	private static final Pattern findLabels = Pattern
			.compile("\\s+\\d+\\s+_(\\w+):\\s*");

	private static final Pattern findSymbolTableFunctionEntry = Pattern
			.compile("\\d+\\.\\s+_(\\w+)(?:\\.\\.[^,]*)?,.*value=0x([0-9a-fA-F]+),.*");

	private static final Pattern findPointers = Pattern
			.compile("\\s+0*([\\da-fA-F]+):\\s+((?:[\\da-fA-F]{4}\\s+)+).*");

	private static final Pattern findVariables = Pattern
			.compile("\\s*_(\\w+)(?:\\.\\.[\\w\\.]*)?(?:-0x0*([\\da-fA-F]*))?:\\s*(?:\\(\\s*0x([\\da-fA-F]*)\\s*\\))?");

	private static final Pattern findNode = Pattern
			.compile("\\d+([\\s\\.]*)\\s*\\(?(<<address_taken>>|[a-zA-Z_][a-zA-Z_0-9]*)(?:\\s*\\*\\s*\\))?(?:\\b| |#)*.*");

	private static final Pattern findGraphStart = Pattern
			.compile("Call Graph Starting From Entry Points:");

	private static final Pattern findRoots = Pattern
			.compile("^\\d+\\s+(\\w+)\\s*");

	private static final Pattern findError = Pattern
			.compile("^gstack: error: could not locate specified entry point - \"(\\w+)\".$");

	private static final Pattern findVariableEnd = Pattern
			.compile("(?:[0-9a-fA-F]+\\s+[0-9a-fA-F]+\\*?)?\\s+\\d+\\s+\\.type\\s+.*");

	private TreeMap<String, TreeSet<String>> functionPointers = new TreeMap<String, TreeSet<String>>();

	private static GHSInterface singleton = null;

	public static GHSInterface getInstance() {
		// This lazy creation is not synchronized. It also reads the paths from StackCalculator at
		// first use, so those paths must be set before the first call.
		if (singleton == null) {
			singleton = new GHSInterface();
		}
		return singleton;
	}

	private GdumpInterface gdump = null;

	private GstackInterface gstack = null;

	private LisParser lisParser = null;

    /**
     * Constructor
     */
    private GHSInterface() {
        gdump = new GdumpInterface(StackCalculator.getElfFile());
        gstack = new GstackInterface(StackCalculator.getElfFile());
        lisParser = new LisParser(StackCalculator.getLisPath());
    }

    /**
     * Returns the contents of the listfile for a specific function.
     *
     * @param function
     *            The name of the function that will be looked for
     * @return The contents of the function, with markup
     */
    public String getFunctionContents(String function) {
        // This returns null for a function that has no list-file contents.
        return lisParser.functionContents.get(function);
    }

    /**
     * Returns instance of gstack interface.
     *
     * @return The gstack interface
     */
    public GstackInterface getGstackInstance() {
        return gstack;
    }

    public void processForEntryPoints(TreeSet<String> entryPoints) {
        gstack.callGstack(entryPoints);
        gdump.callGdump();
        for (String fptr : gdump.getFunctionPointers()) {
            // The map is keyed by pointer name rather than address.
            functionPointers.put(gdump.getPointerName(fptr), gdump.getTargetsOfPointer(fptr));
        }
        lisParser.parseLisFiles();
    } // end processForEntryPoints

    public void cleanUp() {
        gdump.cleanUp();
    }

    /**
     * Returns internal debug info
     *
     * @return Debug info
     */
    public String getDebugInfo() {
        StringBuffer retValue = new StringBuffer(lisParser.getDebugInfo());

        retValue.append("\nFunction Pointers:\n");
        for (String fctnPtr : gdump.getFunctionPointers()) {
            retValue.append(gdump.getFunctionAddress(fctnPtr)).append(" : [");
            for (String ptrTarget : gdump.getTargetsOfPointer(fctnPtr)) {
                retValue.append(ptrTarget).append(",");
            }
            // This removes the trailing comma. If a pointer has an empty target set, it removes
            // the "[" instead.
            retValue.deleteCharAt(retValue.length() - 1);
            retValue.append("]\n");
        }

        return retValue.toString();
    } // end getDebugInfo

    /**
     * Returns a set of function pointer names
     *
     * @return set of function pointer names
     */
    public Set<String> getFunctionPointers() {
        return functionPointers.keySet();
    } // end getFunctionPointers

    /**
     * Returns a set of function names possibly called by this function pointer
     *
     * @param pointerName
     *            name of the pointer
     * @return set of function names possibly called by the function
     */
    public TreeSet<String> getTargetsOfPointer(String pointerName) {
        // This returns null for an unknown pointer name.
        return functionPointers.get(pointerName);
    } // end getTargetsOfPointer

    /**
     * Returns a set of function names that are uses at least one function
     * pointer.
     *
     * @return set of function names that are uses at least one function pointer
     */
    public TreeSet<String> getFunctionPointerUsers() {
        return gstack.getFunctionPointerUsers();
    } // end getFunctionPointerUsers

    /**
     * Returns all functions which are referenced by f
     *
     * @param function
     *            The function for which a list of candidates is compiled
     * @return The referenced functions
     */
    public TreeSet<String> getReferencedFunctions(String function) {
        TreeSet<String> referencedFunctions = lisParser.getReferencedFunctions(function);

        // Functions that were never seen in a list file get an empty set instead of null.
        if (referencedFunctions == null) {
            referencedFunctions = new TreeSet<String>();
        } // end if

        return referencedFunctions;
    } // end getReferencedFunctions

    /**
     * Gets the worst case stack usage starting from one entry point
     *
     * @param entryPoint
     *            The entry point
     * @return The worst case stack usage of the entry point
     */
    public long getWorstCaseStackOfEntryPoint(String entryPoint) {
        return gstack.getWorstCaseStackOfEntryPoint(entryPoint);
    }

    /**
     * Gets the individual stack used by a function (not including the stack
     * used downstream)
     *
     * @param functionName
     *            The name of the function
     * @return The individual stack used by the function
     */
    public long getIndividualStackUsage(String functionName) {
        return gstack.getIndividualStackUsage(functionName);
    }

    /**
     * Interface for GHS gstack Tool
     *
     */
    public class GstackInterface {

        private File elfFile = null;

        private final String commonOptions = " -g -j";

        private File tempOutputFile = null;

        private File tempOptionsFile = null;

        private TreeMap<String, TreeSet<String>> callGraph = null;

        private TreeSet<String> functionPointerUsers = null;

        TreeMap<String, Long> individualStackUsages = new TreeMap<String, Long>();

        TreeMap<String, Long> entryPointStackUsages = new TreeMap<String, Long>();

        private String[] gseFileContents = null;

        /**
         * Constructor
         */
        private GstackInterface(File elfFile) {
            // The default options file is placed under the temp path.
            if (StackCalculator.getTemporaryOptionsFileName() == null) {
                tempOptionsFile = new File(StackCalculator.getTempPath() + File.separator + "tempOptions.txt");
            } else {
                tempOptionsFile = new File(StackCalculator.getTemporaryOptionsFileName());
            }
            this.elfFile = elfFile;
            tempOutputFile = StackCalculator.getGstackOutputFile();
        }

        /**
         * Calculates and returns the stack usage for the specific function.
         *
         * @param function
         *            The name of the function
         * @return The individual stack usage
         */
        private long getIndividualStackUsage(String function) {
            long retValue = 0;

            if (!individualStackUsages.containsKey(function)) {
                // calculate the individual stack usage

                Pattern wcsFinder = Pattern.compile("\\s+(\\d+)\\s+\\d+\\s+" + function
                        + "\\b.*");

                Matcher m = null;

                String currentLine = null;

                int lineNumber = 0;

                while (lineNumber < gseFileContents.length) {
                    currentLine = gseFileContents[lineNumber++];

                    m = wcsFinder.matcher(currentLine);

                    if (m.matches()) {
                        retValue = Long.parseLong(m.group(1));
                    } // end if

                } // end while

                individualStackUsages.put(function, retValue);
            } else {
                retValue = individualStackUsages.get(function);
            }

            return retValue;
        } // end getIndividualStackUsage

        /**
         * Returns a set of function names that are uses at least one function
         * pointer.
         *
         * @return set of function names that are uses at least one function
         *         pointer
         */
        private TreeSet<String> getFunctionPointerUsers() {
            TreeSet<String> retValue = null;

            if (functionPointerUsers == null) {
                retValue = new TreeSet<String>();

                for (String possibleUser : callGraph.keySet()) {
                    // if the user directly calls <address_taken> then it's a
                    // possible user
                    if (callGraph.get(possibleUser).contains("<<address_taken>>")) {
                        retValue.add(possibleUser);
                    } // end if
                } // end for

                functionPointerUsers = retValue;
            } else {
                retValue = functionPointerUsers;
            } // end if

            return retValue;
        } // end getFunctionPointerUsers

        /**
         * Returns a list of functions that are indirectly called.
         *
         * @return a list of functions that are indirectly called
         */
        private TreeSet<String> getIndirectlyCalledFunctions() {
            TreeSet<String> retValue = callGraph.get("<<address_taken>>");

            if (retValue != null) {
                return retValue;
            }
            // An empty set is returned when gstack reported no address-taken node.
            return new TreeSet<String>(); // if there was no
                                          // Set<String> of address_takens

        }

        /**
         * Calls gstack with the given parameters.
         *
         * @param entryPoints
         * @param pointerInformation
         */
        private void callGstack(TreeSet<String> entryPoints,
                TreeMap<String, TreeSet<String>> pointerInformation) {
            callGstack(entryPoints, pointerInformation, elfFile);
        }

        /**
         * Calls gstack for the given entry points without pointer information.
         * 
         * @param entryPoints
         */
        private void callGstack(TreeSet<String> entryPoints) {
            callGstack(entryPoints, new TreeMap<String, TreeSet<String>>(), elfFile);
        }

        /**
         * Calls gstack with the given parameters
         * 
         * @param entryPoints
         * @param pointerInformation
         * @param elf
         */
        public void callGstack(TreeSet<String> entryPoints,
                TreeMap<String, TreeSet<String>> pointerInformation, File elf) {

            PrintWriter p = null;

            ArrayList<String> gstackCall = new ArrayList<String>();
            gstackCall.add(StackCalculator.getGHSPath() + "gstack.exe");

            gstackCall.addAll(Arrays.asList(commonOptions.trim().split(" ")));

            // add output file
            gstackCall.add("-o");
            gstackCall.add(tempOutputFile.getPath());

            try {
                // enter information into tempOptions File
                p = new PrintWriter(tempOptionsFile);

                // enter entry point information into tempOptions File
                for (String entryPoint : entryPoints) {
                    p.println(" -e " + entryPoint);
                }

                // enter pointer info
                if (pointerInformation.size() > 0) {

                    p.print(" -d <<address_taken>>:");

                    // The key set is converted to an array on every iteration, which makes this
                    // quadratic. The order is still the sorted TreeMap order, so the commas fall
                    // between entries.
                    for (int i = 0; i < pointerInformation.keySet().size(); i++) {
                        String pointerUser = pointerInformation.keySet().toArray(
                                new String[pointerInformation.keySet().size()])[i];

                        p.print(pointerUser);
                        if (i < pointerInformation.keySet().size() - 1) {
                            p.print(",");
                        }
                    } // end for
                    p.print("\n");

                    for (int i = 0; i < pointerInformation.keySet().size(); i++) {
                        String pointerUser = pointerInformation.keySet().toArray(
                                new String[pointerInformation.keySet().size()])[i];

                        if (pointerInformation.get(pointerUser).size() > 0) {
                            p.print(" -a " + pointerUser + ":");
                            for (int j = 0; j < pointerInformation.get(pointerUser).size(); j++) {
                                String pointerTarget = pointerInformation.get(pointerUser)
                                        .toArray(
                                                new String[pointerInformation.get(pointerUser)
                                                        .size()])[j];
                                p.print(pointerTarget);
                                if (j < pointerInformation.get(pointerUser).size() - 1) {
                                    p.print(",");
                                } // end if
                            } // end for
                            p.print("\n");
                        } else {
                            // A pointer user with no known targets gets a fixed "-x" stack value
                            // instead of target list, and only when the rule file sets one. A
                            // value of -1 means no option is emitted.
                            if (RuleParser.getInstance().getUnknownPointerValue() != -1) {
                                p.print(" -x " + pointerUser + "="
                                        + RuleParser.getInstance().getUnknownPointerValue() + "\n");
                            }
                        }
                    } // end for
                } // end if
                p.close();

                gstackCall.add("@" + tempOptionsFile.getPath());
                // add additional options File
                if (StackCalculator.getAdditionalOptionsFile() != null) {
                    gstackCall.add("@" + StackCalculator.getAdditionalOptionsFile().getPath());
                } // end if

                // add elf file to command line
                gstackCall.add(elf.getPath());

                // all gstack .dla and .dnm files need to be in the same
                // directory as the .elf file.
                String elfBaseName = elf.getPath().substring(0, elf.getPath().lastIndexOf("."));
                File dlaFile = new File(elfBaseName + ".dla");
                File dnmFile = new File(elfBaseName + ".dnm");

                if (!dlaFile.exists() || !dlaFile.isFile()) {
                    StackCalculator.printErrorMessage(dlaFile.getPath() + " does not exist");
                } // end if

                if (!dnmFile.exists() || !dnmFile.isFile()) {
                    StackCalculator.printErrorMessage(dnmFile.getPath() + " does not exist");
                } // end if

                // call gstack; its stdout and stderr come through one pipe, which is read to the
                // end before waitFor so that gstack cannot block on a full pipe
                Process proc = new ProcessBuilder(gstackCall).redirectErrorStream(true).start();
                proc.getOutputStream().close();

                String l = null;

                StringBuffer b = new StringBuffer();
                BufferedReader output = new BufferedReader(new InputStreamReader(
                        proc.getInputStream()));

                while ((l = output.readLine()) != null) {
                    b.append(l + "\n");
                }
                output.close();
                proc.waitFor();

                if (proc.exitValue() != 0) {
                    output = new BufferedReader(new StringReader(b.toString()));
                    while ((l = output.readLine()) != null) {
                        Matcher m = findError.matcher(l);

                        if (m.matches() && entryPoints.contains(m.group(1))) {

                            // An entry point that gstack cannot locate is removed from the
                            // caller's set, which changes that set, and then gstack is run again
                            // on the remaining points. One missing point is dropped per rerun. The
                            // loop body is empty because TreeSet.remove returns false once the
                            // element is gone.
                            while (entryPoints.remove(m.group(1))) {
                            } // end while (there may be multiple instances)

                            output.close();

                            StackCalculator.printWarning("Entry point \"" + m.group(1)
                                    + "\" not found. This entry point will be skipped.");
                            // After the retry, the return skips deleting the options file and
                            // parsing the output here, because the recursive call has already done
                            // both.
                            callGstack(entryPoints, pointerInformation, elf);
                            return;
                        } // end if
                        System.out.println(l);
                    } // end while

                    StackCalculator.printErrorMessage("Gstack encountered an error.");
                } // end if
                // delete temporary options File
                if (!tempOptionsFile.delete()) {
                    StackCalculator.printWarning("Could not successfully delete a temporary file.");
                } // end if

                // read tempOutputFile and parse it

                BufferedReader r = new BufferedReader(new FileReader(tempOutputFile));
                b = new StringBuffer();

                String currentLine = null;

                while ((currentLine = r.readLine()) != null) {
                    b.append(currentLine + "\n");
                }
                // The file is joined with "\n" and then split again, so gseFileContents holds one
                // element per line. The same text is later rewritten to the output file with a
                // header added in front.
                gseFileContents = b.toString().split("\n");

                r.close();

                // rewrite tempOutputFile
                p = new PrintWriter(tempOutputFile);
                p.println(StackCalculator.getHeaderForOutputFiles());
                p.print("gstack output:\n\n");
                p.print(b.toString());
                p.close();

            } catch (IOException e) {
                StackCalculator.printErrorMessage("Could not run gstack.exe");
            } catch (InterruptedException e) {
                StackCalculator.printErrorMessage("gstack.exe was interrupted");
            } // end try

            // prepare call graph for getFunctionPointerUsers and
            // getIndirectlyCalledFunctions
            if (callGraph == null)
                callGraph = new CallGraph().getCallGraph();

        } // end callGstack

        /**
         * Parses gstack output for the worst case stack usage of a particular
         * entry point.
         * 
         * @param entryPoint
         *            The entry point
         * @return The worst case stack usage, 0 if the entry point is unknown
         */
        private long getWorstCaseStackOfEntryPoint(String entryPoint) {

            long tempWCS;

            // if we have not yet processed the gseFile for worst case usages,
            // we will do so now.
            if (entryPointStackUsages.isEmpty()) {

                // parse gse file contents
                String currentLine = null;

                Matcher m = null;

                int lineNumber = 0;

                while (lineNumber < gseFileContents.length) {
                    currentLine = gseFileContents[lineNumber++];

                    m = findWCS.matcher(currentLine);

                    if (m.matches()) {
                        // When gstack wraps the line, the byte count is on the next line. That
                        // line is consumed here and skipped by the outer loop. If it is not
                        // numeric, a NumberFormatException propagates to the caller.
                        if (m.group(2) == null) {
                            tempWCS = Long.parseLong(gseFileContents[lineNumber++].trim());
                        } else {
                            tempWCS = Long.parseLong(m.group(2));
                        } // end if

                        entryPointStackUsages.put(m.group(1), tempWCS);
                    } // end if
                } // end while
            } // end if

            // now return the result
            if (!entryPointStackUsages.containsKey(entryPoint)) {
                tempWCS = 0; // entry point wasn't found (unknown)
            } else {
                tempWCS = entryPointStackUsages.get(entryPoint);
            } // end if

            return tempWCS;
        } // end getWorstCaseStackOfEntryPoint

        /**
         * Returns all functions gstack found on its way.
         * 
         * @return names of all functions
         */
        private Set<String> getFunctions() {
            return callGraph.keySet();
        } // end getFunctions

        /**
         * Call graph parsed from the gstack output.
         */
        private class CallGraph {
            TreeMap<String, TreeSet<String>> graph = new TreeMap<String, TreeSet<String>>();


            /**
             * Constructor.
             */
            private CallGraph() {
                Matcher m = null;

                String currentLine = null;

                int lineNumber = 0;

                // search for start of graph
                while (lineNumber < gseFileContents.length) {
                    currentLine = gseFileContents[lineNumber++];

                    m = findGraphStart.matcher(currentLine);

                    if (m.matches())
                        break;
                } // end while

                // add nodes found to callGraph (includes recursive calls)
                boolean processing = false; // indicates whether we're parsing
                // roots
                while (lineNumber < gseFileContents.length) {
                    currentLine = gseFileContents[lineNumber++];

                    m = findRoots.matcher(currentLine);

                    if (m.matches()) {
                        processing = true;
                        addNodeToCallGraph(m.group(1));
                    } else {
                        if (currentLine.isEmpty() && processing)
                            break;
                    } // end if
                } // end while

            } // end constructor

            /**
             * Adds a node to the call graph of gstack (internal)
             * 
             * @param nodeName
             */
            private void addNodeToCallGraph(String nodeName) {
                // check for duplicates
                TreeSet<String> childs = graph.get(nodeName);

                if (childs != null) {
                    return;
                } // end if

                // get childs of nodeName and add to graph
                childs = new TreeSet<String>();
                childs.addAll(getCallees(nodeName));
                graph.put(nodeName, childs);

                // recursively add all children

                for (String child : childs) {
                    addNodeToCallGraph(child);
                } // end for
            } // end addNodeToCallGraph

            /**
             * Returns the direct callees of a node and stores them in the
             * graph.
             * 
             * @param nodeName
             */
            private TreeSet<String> getCallees(String nodeName) {

                TreeSet<String> retValue = new TreeSet<String>();

                if (graph.containsKey(nodeName)) {
                    retValue = graph.get(nodeName);
                } else {
                    // The node name is used directly as regex text. The name "<<address_taken>>"
                    // contains no metacharacters, so it works, but names with regex symbols would
                    // not.
                    Pattern findCurrentNode = Pattern.compile("^\\d+([\\s\\.]*)\\s*" + nodeName
                            + "(?:\\b| |#).*");

                    Matcher m = null;

                    String currentLine = null;

                    int depth = 1;

                    int lineNumber = 0;

                    // search for start of graph
                    while (lineNumber < gseFileContents.length) {
                        currentLine = gseFileContents[lineNumber++];

                        m = findGraphStart.matcher(currentLine);

                        if (m.matches())
                            break;
                    } // end while

                    // search for node and find out depth
                    while (lineNumber < gseFileContents.length) {
                        currentLine = gseFileContents[lineNumber++];

                        m = findCurrentNode.matcher(currentLine);

                        if (m.matches()) {
                            int lastIndex = 0;
                            // Depth is one plus the number of dots after the first character of
                            // the indent, because the search starts at index 1. A dot at index 0
                            // is never counted, and the same counting is used for child lines, so
                            // the two stay consistent.
                            while ((lastIndex = m.group(1).indexOf('.', lastIndex + 1)) != -1) {
                                depth++;
                            } // end while
                            break;
                        } // end if
                    } // end while

                    // search for childs
                    while (lineNumber < gseFileContents.length) {
                        currentLine = gseFileContents[lineNumber++];

                        m = findNode.matcher(currentLine);

                        // search for end of tree
                        if (!m.matches())
                            break;

                        int lastIndex = 0;
                        int currentDepth = 0;

                        while ((lastIndex = m.group(1).indexOf('.', lastIndex + 1)) != -1) {
                            currentDepth++;
                        } // end while

                        // Only lines exactly one level deeper than the node are kept as direct
                        // callees. The first line at the node's level or shallower, or any line
                        // that does not match findNode, ends the subtree.
                        if (currentDepth == depth) {
                            retValue.add(m.group(2));
                        } else if (currentDepth < depth) {
                            break;
                        } // end if
                    } // end while

                    // save results
                    graph.put(nodeName, retValue);
                } // end if

                return retValue;
            } // end getCallees

            /**
             * Returns the parsed call graph.
             * 
             * @return
             */
            private TreeMap<String, TreeSet<String>> getCallGraph() {
                return graph;
            } // end getCallGraph
        } // end CallGraph
    } // end GstackInterface

    /**
     * Returns a set possible candidate functions
     * 
     * @return set of possible candidate functions
     */
    public TreeSet<String> getIndirectlyCalledFunctions() {
        return gstack.getIndirectlyCalledFunctions();
    } // end getIndirectlyCalledFunctions

    /**
     * Interface for GHS gdump Tool
     * 
     */
    private class GdumpInterface {

        private File elfFile = null;

        private TreeMap<String, TreeSet<String>> functionPointers = new TreeMap<String, TreeSet<String>>();

        private TreeMap<String, String> addressNameMap = new TreeMap<String, String>();

        private String commonOptions = " -map -section=.text -section=.rozdata"
                + " -section=.rodata -section=.rosdata -ylabfunc -ys";

        private String[] constantsContent = null;

        private String[] symbolTable = null;

        /**
         * Constructor.
         */
        private GdumpInterface(File elfFile) {
            this.elfFile = elfFile;
        } // end constructor

        /**
         * Calls gdump using the information that was given on startup
         */
        private void callGdump() {
            callGdump(elfFile);
        } // end callGdump

        /**
         * Calls gdump using the elf file
         * 
         * @param elf
         *            .elf file to run gdump on
         */
        private void callGdump(File elf) {

            ArrayList<String> gdumpCall = new ArrayList<String>();
            gdumpCall.add(StackCalculator.getGHSPath() + "gdump.exe");
            gdumpCall.addAll(Arrays.asList(commonOptions.trim().split(" ")));
            gdumpCall.add(elf.getAbsolutePath());

            BufferedReader stdout = null;

            String currentLine = null;

            try {
                Process proc = Runtime.getRuntime().exec(gdumpCall.toArray(new String[0]));

                stdout = new BufferedReader(new InputStreamReader(proc.getInputStream()));

                // stderr is closed straight away so that gdump cannot block on a full error pipe
                // while stdout is being drained. stdout is read to the end before waitFor, for the
                // same reason.
                proc.getErrorStream().close();

                StringBuffer temp_constantsContent = new StringBuffer();

                StringBuffer temp_symTable = new StringBuffer();

                boolean inConstantTable = false;

                boolean inSymTable = false;

                Pattern constantStartPattern = Pattern
                        .compile("\\s*Section\\s+contents\\s+#\\s+\\d*\\s*"
                                + "\\(\\.(?:rosdata|rodata|rozdata), \\d+ bytes\\)");

                Pattern symTableStartPattern = Pattern
                        .compile("Symbol\\s+Table:\\s+\\.symtab.*");
                // parse stdout
                while ((currentLine = stdout.readLine()) != null) {
                    // A blank line ends the current section. Constants and symbol-table sections
                    // are collected one at a time, and several constants sections can be
                    // concatenated together.
                    if (inConstantTable) {
                        if (!currentLine.trim().isEmpty()) {
                            temp_constantsContent.append(currentLine + "\n");
                        } else {
                            inConstantTable = false;
                        } // end if
                    } else if (inSymTable) {
                        if (!currentLine.trim().isEmpty()) {
                            temp_symTable.append(currentLine + "\n");
                        } else {
                            inSymTable = false;
                        } // end if
                    } else {

                        Matcher m = constantStartPattern.matcher(currentLine);

                        if (m.matches()) {
                            inConstantTable = true;
                            temp_constantsContent.append(currentLine + "\n");
                        } else {
                            m = symTableStartPattern.matcher(currentLine);
                            if (m.matches()) {
                                inSymTable = true;
                                // Unlike the constants header, no newline is appended after this
                                // header. The header therefore runs into the first table line, and
                                // that merged first line will normally not match a symbol entry.
                                temp_symTable.append(currentLine);
                            } // end if
                        } // end if
                    } // end if
                } // end while

                constantsContent = temp_constantsContent.toString().split("\n");

                symbolTable = temp_symTable.toString().split("\n");

                proc.waitFor();

                if (proc.exitValue() != 0) {
                    StackCalculator.printErrorMessage("gdump.exe encountered an error");
                } // end if

            } catch (IOException e) {
                StackCalculator.printErrorMessage("Could not run gdump.exe");
            } catch (InterruptedException e) {
                StackCalculator.printErrorMessage("gdump.exe was interrupted");
            } // end try

            // Parsing runs even when gdump failed. In that case constantsContent and symbolTable
            // may still be null, and the loops in these methods would throw a
            // NullPointerException.
            parseSymTable();
            parseFunctionPointers();
        } // end callGdump

        /**
         * Parses function pointers from the constant sections until no new
         * ones are found. Relies on gstack having been run before.
         */
        private void parseFunctionPointers() {

            TreeMap<String, TreeSet<String>> oldFunctionPointers = null;

            // findPointers is repeated until the map stops changing. This is needed because a
            // pointer is only recognised once its target is already a known pointer key, so chains
            // of pointer-to-pointer take one pass per level to resolve.
            do {
                oldFunctionPointers = new TreeMap<String, TreeSet<String>>(functionPointers);
                findPointers();
            } while (!oldFunctionPointers.equals(functionPointers));

            // gstack may give clues that we may be missing here. We will add the clues to our data
            // structure.
            for (String indirectlyCalledFunction : gstack.getIndirectlyCalledFunctions()) {

                if (getFunctionAddress(indirectlyCalledFunction) != null) {
                    TreeSet<String> s = new TreeSet<String>();
                    s.add(indirectlyCalledFunction);
                    functionPointers.put(getFunctionAddress(indirectlyCalledFunction), s);
                } // end if
            } // end for
        } // end parseFunctionPointers

        private void findPointers() {
            Matcher m = null;

            int counter = 0;

            TreeMap<Integer, String> variables = new TreeMap<Integer, String>();

            String currentLine = "";

            while (counter != constantsContent.length) {

                currentLine = constantsContent[counter++];

                m = findPointers.matcher(currentLine);

                // it's a constantEntry
                if (m.matches()) {
                    // a pending variable without an address gets the address of this entry
                    if (variables.get(0) != null && variables.get(0).equals("")) {
                        variables.put(0, m.group(1));
                        addressNameMap.put(m.group(1), addressNameMap.get(""));
                        addressNameMap.remove("");
                    } // end if

                    String[] data = m.group(2).split(" ");

                    // detect function pointers
                    String currentData = "";

                    // The loop starts at i = 1 and steps by 2, so it only reads complete pairs of
                    // groups. A trailing odd group is ignored, and a line with a single group
                    // produces no candidate at all.
                    for (int i = 1; i < data.length; i += 2) {

                        // Each value is assembled from two consecutive 4-hex-digit groups taken in
                        // reverse order, the second group first, and each group has its byte pairs
                        // swapped. For the groups "3412 7856" this yields "5678" followed by
                        // "1234", giving "56781234".
                        for (int j = i; j >= i - 1; j--) {

                            // swap the bytes of each 16-bit word
                            char[] toBeSwapped = data[j].trim().toCharArray();
                            // Each group is assumed to hold exactly four hex digits, which the
                            // findPointers pattern enforces with [\da-fA-F]{4}. A shorter token,
                            // such as the empty string left by a double space in split(" "), would
                            // throw ArrayIndexOutOfBoundsException here.
                            char temp = toBeSwapped[0];
                            toBeSwapped[0] = toBeSwapped[2];
                            toBeSwapped[2] = temp;

                            temp = toBeSwapped[1];
                            toBeSwapped[1] = toBeSwapped[3];
                            toBeSwapped[3] = temp;

                            currentData += String.valueOf(toBeSwapped);

                        } // end for

                        // Leading zeros are stripped because addressNameMap keys come from the
                        // symbol table's "value=0x..." text, and only the unpadded form would
                        // match them. An all-zero value becomes the empty string, which is also
                        // the placeholder key for a variable that has no address yet.
                        while (currentData.startsWith("0")) {
                            currentData = currentData.substring(1);
                        } // end while

                        if (getFunctionAddress(currentData) != null

                                // if this pointed address was indirectly called it
                                // does not matter whether it is pointed to by something
                                && (gstack.getIndirectlyCalledFunctions().contains(
                                        getFunctionAddress(currentData))

                                // if this pointed address is pointed to by something then
                                // it does not matter whether it was indirectly called
                                || functionPointers.keySet().contains(currentData))) {

                            // This picks the variable whose key is the highest one below i, that
                            // is, the nearest variable starting before this data. Keys are
                            // half-word offsets (byte offset / 2), so they line up with i, which
                            // counts 16-bit groups. If no key qualifies, currentVariable stays -1
                            // and variableAddress is null, as it is for data before any variable
                            // label: such data belongs to no variable and is skipped.
                            int currentVariable = -1;
                            for (int variable : variables.keySet()) {
                                if (variable > currentVariable && variable < i) {
                                    currentVariable = variable;
                                } // end if
                            } // end for
                            String variableAddress = variables.get(currentVariable);

                            if (variableAddress == null) {
                                currentData = "";
                                continue;
                            } // end if

                            // take indirectly called function into account
                            if (gstack.getIndirectlyCalledFunctions().contains(
                                    getFunctionAddress(currentData))) {
                                if (functionPointers.get(variableAddress) == null) {
                                    functionPointers.put(variableAddress, new TreeSet<String>());
                                } // end if
                                functionPointers.get(variableAddress).add(
                                        getFunctionAddress(currentData));

                            } else // take function pointers into account
                            {
                                if (functionPointers.get(variableAddress) == null) {
                                    functionPointers.put(variableAddress, new TreeSet<String>());
                                } // end if
                                functionPointers.get(variableAddress).addAll(
                                        functionPointers.get(currentData));

                            } // end if
                        } // end if

                        currentData = "";
                    } // end for

                    // look for the most recent part of a variable entry that would have
                    // been
                    // earlier in the symbol listing than this constant data

                    int highest = -1;
                    String highestAddress = null;

                    for (int i : variables.keySet()) {
                        if (i > highest) {
                            highest = i;
                            highestAddress = variables.get(i);
                        } // end if
                    } // end for

                    variables.clear();
                    variables.put(0, highestAddress);
                } else // it's a variableEntry
                {
                    m = findVariables.matcher(currentLine);

                    if (m.matches()) {
                        // A label with neither an offset nor an address starts a new variable
                        // whose address is not known yet. It is parked under key 0 and the
                        // addressNameMap key "", and the next constant line supplies the address.
                        if (m.group(2) == null || m.group(3) == null) // not part of another
                                                                      // variable
                        {
                            variables.put(0, "");
                            addressNameMap.put("", m.group(1));
                        } else {
                            // The label offset is divided by 2 to turn a byte offset into a 16-bit
                            // group index. For example, "-0x8" maps to key 4, which is compared
                            // against the group index i during the search above.
                            variables.put(Integer.parseInt(m.group(2), 16) / 2, m.group(3));
                            addressNameMap.put(m.group(3), m.group(1));
                        }
                    }
                } // end if
            } // end while
        }

        private String getFunctionAddress(String functionName) {
            return addressNameMap.get(functionName);
        }

        /**
         * Returns a set of function pointer names
         * 
         * @return set of function pointer names
         */
        private Set<String> getFunctionPointers() {
            return functionPointers.keySet();
        } // end getFunctionPointers

        /**
         * Looks up a function pointer for a given function pointer address.
         * 
         * @param pointerAddress
         * @return
         */
        private String getPointerName(String pointerAddress) {
            return addressNameMap.get(pointerAddress);
        } // end getPointerName

        /**
         * Returns a set of function names possibly called by this function
         * pointer
         * 
         * @param pointerAddress
         *            address of the pointer
         * @return set of function names possibly called by the function
         */
        private TreeSet<String> getTargetsOfPointer(String pointerAddress) {
            // This returns null for an address that is not a pointer key.
            return functionPointers.get(pointerAddress);
        } // end getTargetsOfPointer

        private void cleanUp() {
        } // end cleanUp

        /**
         * Parses the symbol table for function names and their corresponding
         * addresses.
         */
        private void parseSymTable() {
            String currentLine = "";

            Matcher m = null;

            int counter = 0;

            while (counter != symbolTable.length) {
                currentLine = symbolTable[counter++];

                m = findSymbolTableFunctionEntry.matcher(currentLine);

                if (m.matches()) {
                    String functionName = m.group(1);
                    String functionAddress = m.group(2);

                    // The first address seen for a name is mapped in both directions, name to
                    // address and address to name. When the same name appears again, both
                    // addresses are renamed to a zero-padded 8-digit "0x..." label so the clashing
                    // name no longer resolves from either address. The name itself still maps to
                    // its first address.
                    if (!addressNameMap.keySet().contains(functionName)) {
                        addressNameMap.put(functionAddress, functionName);
                        addressNameMap.put(functionName, functionAddress);
                    } else {
                        String firstAddress = addressNameMap.get(functionName);
                        String newName = "0x";
                        // For example, an address "4a0" is padded with five zeros to give the
                        // label "0x000004a0". An address longer than 8 digits gets no padding at
                        // all.
                        for (int i = 0; i < 8 - firstAddress.length(); i++) {
                            newName += "0";
                        } // end for
                        newName += firstAddress;
                        addressNameMap.put(firstAddress, newName);

                        newName = "0x";
                        for (int i = 0; i < 8 - functionAddress.length(); i++) {
                            newName += "0";
                        } // end for
                        newName += functionAddress;
                        addressNameMap.put(functionAddress, newName);

                    } // end if
                } // end if
            } // end while
        } // end parseSymTable
    }

    private class LisParser {

        private File lisPath = null;

        private TreeMap<String, TreeSet<String>> pointerTargetsOfFunction = new TreeMap<String, TreeSet<String>>();

        private TreeMap<String, TreeSet<String>> globalVariableFunctionPointers = new TreeMap<String, TreeSet<String>>();

        private TreeMap<String, String> functionContents = new TreeMap<String, String>();

        private StringBuffer debugInfo = new StringBuffer("");

        private LisParser(File lisPath) {
            this.lisPath = lisPath;
        } // end constructor

        private String getDebugInfo() {
            return debugInfo.toString();
        } // end getDebugInfo

        /**
         * Parses lisFiles in lisPath
         */
        private void parseLisFiles() {

            HashSet<LisFile> lisFiles = new HashSet<LisFile>();

            File[] lisFileList = lisPath.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // Only files ending in ".lst" are parsed, and only at the top level of the
                    // directory.
                    if (name.endsWith(".lst"))
                        return true;
                    return false;
                } // end accept
            });

            System.out.println("Parsing lis files");
            int i = 1;
            for (File f : lisFileList) {
                // Progress is printed every 10 files. The value i has already been incremented
                // when it is printed, so the percentage runs one file ahead. Note that listFiles
                // returns null if lisPath is not a directory.
                if (i++ % 10 == 0)
                    System.out.print("\r" + Math.round(((float) i / lisFileList.length) * 1000.0)
                            / 10.0 + "%");
                lisFiles.add(new LisFile(f));
            } // end for
            System.out.println("\r100.0%");
            System.out.println();

            // for each file's for each function, compare it against the functionPointers found by
            // gdump and then move the set of internal function pointers into pointerTargetsOfFunction
            for (LisFile currentLis : lisFiles) {
                for (String fctn : currentLis.getFunctions()) {
                    String contents = currentLis.getFunctionContent(fctn);
                    functionContents.put(fctn, contents);

                    pointerTargetsOfFunction.put(fctn, new TreeSet<String>());
                    // The keys here come from GHSInterface.functionPointers, so
                    // processForEntryPoints must fill that map before the list files are parsed.
                    for (String globalConstantPointer : getFunctionPointers()) {
                        // A pointer counts as used when its name appears anywhere in the function
                        // text, as a plain substring. A name that is a prefix of another
                        // identifier therefore also matches.
                        if (contents.contains(globalConstantPointer)) {
                            pointerTargetsOfFunction.get(fctn).addAll(
                                    getTargetsOfPointer(globalConstantPointer));

                            if (StackCalculator.getDebug())
                                debugInfo.append("Function Pointer \"" + globalConstantPointer
                                        + "\" found in function \"" + fctn + "\"\n");

                        } // end if
                    } // end for

                    // globalVariableFunctionPointers fills up as files are parsed. A variable
                    // defined in a file is only checked against functions after all files have
                    // been loaded, because this loop runs once they are all read.
                    for (String globalVariablePointer : globalVariableFunctionPointers.keySet()) {
                        if (!getFunctionPointers().contains(globalVariablePointer)
                                && contents.contains(globalVariablePointer))
                        // pointers already counted as constant pointers are skipped
                        {
                            pointerTargetsOfFunction.get(fctn).addAll(
                                    globalVariableFunctionPointers.get(globalVariablePointer));
                            if (StackCalculator.getDebug())
                                debugInfo.append("Function Pointer \"" + globalVariablePointer
                                        + "\" found in function \"" + fctn + "\"\n");
                        } // end if
                    } // end for
                } // end for
            } // end for

        } // end parseLisFiles

        /**
         * Returns all functions that a function might point to
         * 
         * @param function
         *            The function to be investigated
         * @return Functions which might be pointed to by function
         */
        private TreeSet<String> getReferencedFunctions(String function) {
            return pointerTargetsOfFunction.get(function);
        }

        /**
         * Interface to work with lis files.
         * 
         */
        private class LisFile {

            private File lisFile = null;

            private TreeMap<String, String> fileFunctionContents = new TreeMap<String, String>();

            private TreeMap<String, TreeSet<String>> variableContents = new TreeMap<String, TreeSet<String>>();

            private LisFile(File file) {
                lisFile = file;
                parseLisFile();
            } // end constructor

            private void parseLisFile() {
                try {
                    BufferedReader reader = new BufferedReader(new FileReader(lisFile));

                    String currentFunction = "";
                    String currentVariable = "";
                    String currentLine = null;

                    while ((currentLine = reader.readLine()) != null) {
                        // possibility of new variable assignment
                        Matcher m = findVariableInLst.matcher(currentLine);

                        if (m.matches()) {
                            currentVariable = m.group(1);
                            variableContents.put(m.group(1), new TreeSet<String>());

                            // If the label line itself carries a .word reference, the targets of
                            // that referenced pointer or variable become the variable's initial
                            // contents.
                            if (m.group(2) != null) {
                                if (getFunctionPointers().contains(m.group(2))) {
                                    variableContents.get(m.group(1)).addAll(
                                            getTargetsOfPointer(m.group(2)));
                                } else if (globalVariableFunctionPointers.keySet().contains(
                                        m.group(2))) {
                                    variableContents.get(m.group(1)).addAll(
                                            globalVariableFunctionPointers.get(m.group(2)));
                                } // end if
                            } // end if
                        } // end if

                        // find labels
                        m = findLabels.matcher(currentLine);

                        if (m.matches()) {
                            // A label starting with "__ghs_eofn" (group 1 lacks its first
                            // underscore) marks the end of the current function, so code lines
                            // after it are not attributed to any function.
                            if (m.group(1).startsWith("_ghs_eofn")) {
                                currentFunction = "";
                            } else {
                                currentFunction = m.group(1);
                            } // end if
                        } // end if

                        // add contents if a function was switched to or has been running for
                        // a while.
                        if (!currentFunction.equals("")) {
                            m = findCodeLine.matcher(currentLine);

                            if (m.matches()) {
                                // The first code line of a function only creates an empty entry
                                // and is not stored itself. Only later lines are appended, one
                                // trimmed line per "\n".
                                if (fileFunctionContents.get(currentFunction) == null) {
                                    fileFunctionContents.put(currentFunction, "");
                                } else {
                                    fileFunctionContents.put(currentFunction,
                                            fileFunctionContents.get(currentFunction)
                                                    + m.group(1).trim() + "\n");
                                } // end if
                            } // end if

                        } // end if

                        // add contents if a variable has been running for a while.
                        if (!currentVariable.equals("")) {
                            m = findVariableContent.matcher(currentLine);
                            if (m.matches()) {
                                if (getFunctionPointers().contains(m.group(1))) {
                                    variableContents.get(currentVariable).addAll(
                                            getTargetsOfPointer(m.group(1)));
                                } else if (globalVariableFunctionPointers.keySet().contains(  // other  variable
                                        m.group(1))) {
                                    variableContents.get(currentVariable).addAll(
                                            globalVariableFunctionPointers.get(m.group(1)));
                                } // end if
                                // end of variable entry
                            } else if (findVariableEnd.matcher(currentLine).matches()) {
                                // The end of a variable's data is marked by a ".type" directive.
                                // The variable is kept only if it collected at least one pointer
                                // target, and its name is then cleared so later lines are not
                                // attributed to it.
                                if (variableContents.get(currentVariable).size() > 0) {
                                    globalVariableFunctionPointers.put(currentVariable,
                                            variableContents.get(currentVariable));
                                } // end if
                                currentVariable = "";
                            } // end if

                        } // end if
                    } // end while
                    reader.close();

                } catch (IOException e) {
                    StackCalculator.printErrorMessage("Could not read from listfile \""
                            + lisFile.getName() + "\"");
                } // end try
            } // end parseLisFile

            /**
             * Returns the name of the list file.
             * 
             * @return
             */
            @Override
            public String toString() {
                return lisFile.getName();
            } // end toString

            /**
             * Gets all functions available to this particular file.
             * 
             * @return
             */
            private Set<String> getFunctions() {
                return fileFunctionContents.keySet();
            } // end getFunctions

            private String getFunctionContent(String functionName) {
                return fileFunctionContents.get(functionName);
            } // end getFunctionContent
        } // end LisFile
    }
}
