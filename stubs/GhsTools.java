/*
 * Stand-in for the Green Hills tools gstack.exe and gdump.exe, which can't be had here; started by
 * the scripts stubs/gstack.exe and stubs/gdump.exe with the JDK's single-file launcher.
 *
 * The elf file handed to it is a plain text description of a linked program, one item a line:
 *   function NAME ADDRESS FRAME CALLEE...   ADDRESS in hex, FRAME the function's own stack bytes,
 *                                           a callee "*" is a call through a function pointer
 *   table NAME ADDRESS FUNCTION...          a constant table of function addresses in .rodata
 * Other lines are ignored. From it, the stand-ins compute what GHSInterface reads of the real tools.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GhsTools {

    private static final String ADDRESS_TAKEN = "<<address_taken>>";

    /** Functions and tables, in the order of the description. */
    private final Map<String, Long> addresses = new LinkedHashMap<String, Long>();

    /** Own stack bytes of each described function. */
    private final Map<String, Long> frames = new HashMap<String, Long>();

    private final Map<String, List<String>> callees = new HashMap<String, List<String>>();

    private final Map<String, List<String>> tables = new LinkedHashMap<String, List<String>>();

    public static void main(String[] args) throws IOException {
        // the words of the command line, each @FILE replaced by the words of that file
        List<String> words = new ArrayList<String>();
        for (String arg : Arrays.asList(args).subList(1, args.length)) {
            if (arg.startsWith("@")) {
                for (String word : new String(Files.readAllBytes(Paths.get(arg.substring(1)))).split("\\s+")) {
                    if (!word.isEmpty()) {
                        words.add(word);
                    }
                }
            } else {
                words.add(arg);
            }
        }
        GhsTools program = new GhsTools(words.get(words.size() - 1));
        if (args[0].equals("gstack")) {
            System.exit(program.gstack(words));
        }
        program.gdump();
    }

    private GhsTools(String elf) throws IOException {
        List<String> indirectlyCalled = new ArrayList<String>();
        for (String line : Files.readAllLines(Paths.get(elf))) {
            String[] item = line.trim().split("\\s+");
            if (item[0].equals("function")) {
                addresses.put(item[1], Long.parseLong(item[2], 16));
                frames.put(item[1], Long.parseLong(item[3]));
                List<String> calls = new ArrayList<String>();
                for (String callee : Arrays.asList(item).subList(4, item.length)) {
                    calls.add(callee.equals("*") ? ADDRESS_TAKEN : callee);
                }
                callees.put(item[1], calls);
            } else if (item[0].equals("table")) {
                addresses.put(item[1], Long.parseLong(item[2], 16));
                tables.put(item[1], Arrays.asList(item).subList(3, item.length));
                for (String function : tables.get(item[1])) {
                    if (!indirectlyCalled.contains(function)) {
                        indirectlyCalled.add(function);
                    }
                }
            }
        }
        // a call through a pointer may reach every function that stands in a table
        callees.put(ADDRESS_TAKEN, indirectlyCalled);
    }

    /**
     * Options: -e NAME (entry point), -o FILE (output), -d X:U1,U2 (remove the calls U to X),
     * -a U:T1,T2 (add the calls U to T); others are accepted and ignored. The last word is the elf file.
     *
     * @return the exit code
     */
    private int gstack(List<String> words) throws IOException {
        List<String> entryPoints = new ArrayList<String>();
        String output = null;
        for (int i = 0; i < words.size() - 1; i++) {
            String option = words.get(i);
            if (option.equals("-e")) {
                entryPoints.add(words.get(++i));
            } else if (option.equals("-o")) {
                output = words.get(++i);
            } else if (option.equals("-d") || option.equals("-a")) {
                String[] calls = words.get(++i).split(":");
                for (String name : calls[1].split(",")) {
                    if (option.equals("-d")) {
                        callees.get(name).remove(calls[0]);
                    } else {
                        callees.get(calls[0]).add(name);
                    }
                }
            }
        }
        for (String entryPoint : entryPoints) {
            if (!frames.containsKey(entryPoint)) {
                System.err.println("gstack: error: could not locate specified entry point - \"" + entryPoint + "\".");
                return 1;
            }
        }
        StringBuilder graph = new StringBuilder();
        try (PrintWriter out = new PrintWriter(output)) {
            for (String entryPoint : entryPoints) {
                out.println("Max stack usage for \"" + entryPoint + "\" (in bytes): "
                        + walk(graph, entryPoint, new ArrayList<String>(), 0));
            }
            out.println("Call Graph Starting From Entry Points:");
            out.println(graph);
        }
        return 0;
    }

    /**
     * Writes the call tree of a function to graph, one line a call: the stack used down to it, one
     * " ." per level and its name. A call back into the path is written and warned of on stderr, but
     * not followed.
     *
     * @return the largest stack used along a call path through the function
     */
    private long walk(StringBuilder graph, String function, List<String> path, long stack) {
        boolean recursive = path.contains(function);
        long deepest = recursive ? stack : stack + frames.getOrDefault(function, 0L);
        graph.append(deepest).append(String.join("", Collections.nCopies(path.size(), " ."))).append(" ")
                .append(function).append(function.equals(ADDRESS_TAKEN) ? " (through function pointers)" : "")
                .append(recursive ? " (recursive, not followed)" : "").append("\n");
        if (recursive) {
            System.err.println("gstack: warning: recursive call to \"" + function + "\" is not followed");
        } else {
            long own = deepest;
            path.add(function);
            for (String callee : callees.getOrDefault(function, Collections.<String>emptyList())) {
                deepest = Math.max(deepest, walk(graph, callee, path, own));
            }
            path.remove(path.size() - 1);
        }
        return deepest;
    }

    /**
     * Prints the symbol table and the contents of each table: 4 bytes an entry, little-endian,
     * in groups of 2 bytes, 16 bytes a line.
     */
    private void gdump() {
        System.out.println("Symbol Table: .symtab");
        System.out.println("  Num. Name, type, value, bind");
        int number = 1;
        for (Map.Entry<String, Long> symbol : addresses.entrySet()) {
            System.out.println(String.format("%d. _%s, type=%s, value=0x%x, bind=global", number++, symbol.getKey(),
                    tables.containsKey(symbol.getKey()) ? "object" : "func", symbol.getValue()));
        }
        System.out.println();
        number = 1;
        for (Map.Entry<String, List<String>> table : tables.entrySet()) {
            System.out.println(String.format("Section contents # %d (.rodata, %d bytes)", number++,
                    4 * table.getValue().size()));
            System.out.print("_" + table.getKey() + ":");
            for (int i = 0; i < table.getValue().size(); i++) {
                if (i % 4 == 0) {
                    System.out.print(String.format("%n  %08x: ", addresses.get(table.getKey()) + 4 * i));
                }
                long value = addresses.get(table.getValue().get(i));
                System.out.print(String.format("%02x%02x %02x%02x ", value & 0xff, value >> 8 & 0xff,
                        value >> 16 & 0xff, value >> 24 & 0xff));
            }
            System.out.println();
            System.out.println();
        }
    }
}
