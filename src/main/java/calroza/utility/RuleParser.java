package calroza.utility;

import java.io.File;
import java.io.IOException;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import calroza.main.StackCalculator;

/**
 * This class takes the input from the calculationRules.xml file and and returns all found entries for the OS
 * scheduler and the described and calculated overall stack usage.
 */
public class RuleParser
{
    /** The sorted set of entry points found by parsing rules. ie ("main", "critical_system_task"). */
    private TreeSet<String> entryPoints = null;
    /** The calculation rules being parsed. */
    private Document rules = null;
    /** The safety buffer factor. Will be > 1 / 1 = no safety buffer. */
    private float factor = 1;
    /** The output of the different calculation steps. */
    private String calculation = "";
    /** A tree map storing the WCS for each entry point. Values will be retrieved and not modified. */
    private TreeMap<String, Long> wcsValues = null;
    /** This contains values from the defines tag in the calculateRules.xml for later retrieval. */
    private TreeMap<String, Long> defines = null;
    /** The one and only instance of this class. */
    private static RuleParser singleton = null;

    /**
     * This function returns the single stacked under the hood instance of this class.
     *
     * @return The single case instance of this class.
     */
    public static RuleParser getInstance ()
    {
        if (singleton == null)
            singleton = new RuleParser ();
        return singleton;
    }

    private RuleParser ()
    {
        entryPoints = new TreeSet<String> ();
        // Parsing happens on first getInstance, so the rule file location must already be set at
        // that point. If openFile fails it returns null and parse then fails on the null document.
        rules = openFile (StackCalculator.getCalculationRuleFile ());
        parse ();
    }

    /**
     * This function parses the calculationRules.xml file using the Document Object Model.
     *
     * @return The calculationRules.xml file as a Document Object Model
     */
    private Document openFile (File ruleFile)
    {
        Document calcRules = null;
        DocumentBuilderFactory factory = null;
        DocumentBuilder documentBuilder = null;

        try {
            factory = DocumentBuilderFactory.newInstance ();
            // do not resolve external entities
            factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setExpandEntityReferences (false);
            documentBuilder = factory.newDocumentBuilder ();
            calcRules = documentBuilder.parse (ruleFile);
        }
        catch (SAXException e)
        {
            StackCalculator.printErrorMessage ("CalculationRule file contains structural errors");
        }
        catch (IOException e)
        {
            StackCalculator.printErrorMessage ("Can not access calculationRule file \"" + 
                    ruleFile.getPath () + "\"");
        }
        catch (ParserConfigurationException e)
        {
            StackCalculator.printErrorMessage ("Can not create DocumentBuilder");
        }

        return calcRules;
    }

    /**
     * This function collects the names of all ENTRY_POINT elements that are not inside a SHOWONLY element.
     */
    private void parse ()
    {
        NodeList nList = rules.getElementsByTagName ("ENTRY_POINT");
        entryPoints.clear ();

        for (int i = 0; i < nList.getLength (); i++)
        {
            // ENTRY_POINTs placed directly in a SHOWONLY are only displayed and are not analysed;
            // ones nested deeper are still collected.
            if (!nList.item (i).getParentNode ().getNodeName ().equals ("SHOWONLY"))
                entryPoints.add (nList.item (i).getTextContent ().trim ());
        }
    }

    /**
     * @return The entry points found in calculationRules.xml, sorted by name
     */
    public TreeSet<String> getEntryPoints ()
    {
        return entryPoints;
    }

    /**
     * This function calculates the overall stack usage for each core if found in the calculationRules.xml
     * file.
     *
     * @param en The found entry points and their respective worst case stack usages 
     * @return A map of core names and their respective overall stack usages.
     */
    public TreeMap<String, Long> calculateOverallStack (TreeMap<String, Long> en)
    {
        // reset safety buffer handler
        factor = 1;
        // Held only while this call runs and cleared at the end, since the recursive helper reads
        // it through the field.
        wcsValues = en;

        // in key: name
        // in value: calculation
        defines = new TreeMap<String, Long> ();

        // calculate all found DEFINE values
        NodeList nList = rules.getElementsByTagName ("DEFINE");
        for (int i = 0; i < nList.getLength (); i++)
        {
            // DEFINEs are evaluated in document order. A DEFINE_REF to a later or missing name
            // fails with a NullPointerException.
            defines.put (nList.item (i).getAttributes ().getNamedItem (
                        "name").getTextContent ().trim (), 
                    Long.valueOf (calculateOverallStack (nList.item (i))));
        }

        // in key: core name
        // in value: stack usage
        nList = rules.getElementsByTagName ("CORE");
        NodeList children = null;
        TreeMap<String, Long> stackUsages = new TreeMap<String, Long> ();

        // calculate the stack usage for each core
        for (int i = 0; i < nList.getLength (); i++)
        {
            children = nList.item (i).getChildNodes ();

            for (int j = 0; j < children.getLength (); j++)
            {
                if (children.item (j).getNodeName ().equals ("SUM"))
                {
                    // The calculation text is appended to and never reset, so calling this again
                    // duplicates the trace.
                    calculation += "WCS for " + nList.item (i).getAttributes ().getNamedItem (
                                "name").getTextContent ().trim () + "\n";
                    // A CORE with several SUM children keeps only the value of the last one.
                    stackUsages.put (nList.item (i).getAttributes ().getNamedItem (
                                "name").getTextContent ().trim (), 
                            Long.valueOf (calculateOverallStack (children.item (j))));
                }
            }
        }

        wcsValues = null;
        defines = null;

        return stackUsages;
    }

    /**
     * This function takes a node and, based on its name value, calculates the stack from it onwards and returns the
     * calculated value.
     *
     * @param n The node the calculation is to be started at.
     */
    private long calculateOverallStack (Node n)
    {
        Node tempN = n.getParentNode ();
        long ret = 0;
        long comp = 0;
        long factors[] = null;
        // Saved and reset so that a SAFETY_BUFFER takes effect only within the node that contains
        // it, and not in the nodes beside it; the outer factor is restored on exit.
        float factorBackup = factor;
        factor = 1;
        int j = 0;
        int depth = 0;

        // Depth is counted up to the CORES or DEFINES ancestor and used only for indenting the
        // trace. A node outside both runs up to the document root and fails there.
        while (!(tempN.getNodeName ().equals ("CORES") || tempN.getNodeName (). equals ("DEFINES")))
        {
            tempN = tempN.getParentNode ();
            depth++;
        }

        NodeList nList = null;

        switch (n.getNodeName ())
        {
            // format: MUL 
            case "MUL":
                nList = n.getChildNodes ();
                // Exactly two FACTOR children are expected; a third overflows the array, and a
                // missing one counts as 0.
                factors = new long[2];
                j = 0;

                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += "MUL{\n";

                for (int i = 0; i < nList.getLength (); i++)
                {
                    if (nList.item (i).getNodeName ().equals ("FACTOR"))
                        factors[j++] = calculateOverallStack (nList.item (i));
                }

                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += "} " + factors[0] + " * " + factors[1] + " = " + (ret =
                        factors[0] * factors[1]) + "\n";
                break;

            // format: SUM
            case "SUM":
                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += "SUM of \"";
                try
                {
                    calculation += n.getAttributes ().getNamedItem ("name").getTextContent ();
                }
                catch (NullPointerException e)
                {
                    calculation += "unnamed";
                }
                calculation += "\" {\n";
                nList = n.getChildNodes ();

                for (int i = 0; i < nList.getLength (); i++)
                    ret += calculateOverallStack (nList.item (i));

                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += "} = " + ret + "\n";
                break;

            // special format: SHOWONLY
            // nothing is calculated here as it is only used to give an insight into the 
            // calculation
            case "SHOWONLY":
                nList = n.getChildNodes ();

                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += "SHOWONLY entry points {\n";

                for (int i = 0; i < nList.getLength (); i++)
                    calculateOverallStack (nList.item (i));

                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += "}\n";
                factor = factorBackup;
                // 0 is returned here because nothing is supposed
                // to be calculated in the SHOWONLY branch
                return 0;

            // format: MAX
            case "MAX":
                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += "MAX of \"";

                try
                {
                    calculation += n.getAttributes ().getNamedItem ("name").getTextContent ();
                }
                catch (NullPointerException e)
                {
                    calculation += "unnamed";
                }
                calculation += "\" {\n";
                nList = n.getChildNodes ();

                for (int i = 0; i < nList.getLength (); i++)
                {
                    comp = calculateOverallStack (nList.item (i));

                    if (ret < comp)
                        ret = comp;
                }

                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += "} = " + ret + "\n";

                break;

            // format: FACTOR
            case "FACTOR":
                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += "FACTOR {\n";

                try
                {
                    // A plain number is used as is; any non-numeric content, including nested
                    // elements, is evaluated as a sum of the children instead.
                    ret = Integer.parseInt (n.getTextContent ().trim ());
                }
                catch (NumberFormatException ne)
                {
                    nList = n.getChildNodes ();

                    for (int i = 0; i < nList.getLength (); i++)
                        ret += calculateOverallStack (nList.item (i));
                }

                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += "} = " + ret + "\n";
                break;

            // format: ENTRY_POINT name
            case "ENTRY_POINT":
                // An entry point with no computed value counts as 0.
                ret = wcsValues.get (n.getTextContent ().trim ()) != null? 
                    wcsValues.get (n.getTextContent ().trim ()).longValue () : 0;

                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += n.getTextContent () + ":" + ret + "\n";
                break;

            // format: SUB
            case "SUB":
                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += "Difference of \"";

                try
                {
                    calculation += n.getAttributes ().getNamedItem ("name").getTextContent ();
                }
                catch (NullPointerException e)
                {
                    calculation += "unnamed";
                }

                calculation += "\" {\n";
                nList = n.getChildNodes ();

                // The first element child is taken, the others are subtracted from it (e.g.
                // children 10 and 3 give 7).
                for (int i = 0; i < nList.getLength (); i++)
                    if (nList.item (i).getNodeType () == Node.ELEMENT_NODE && ++j == 1)
                        ret += calculateOverallStack (nList.item (i));
                    else
                        ret -= calculateOverallStack (nList.item (i));

                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += "} = " + ret + "\n";
                break;

            // format: DEFINE name
            case "DEFINE" :
                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += "DEFINE \"";
                calculation += n.getAttributes ().getNamedItem ("name").getTextContent ();
                calculation += "\" {\n";

                nList = n.getChildNodes ();

                for (int i = 0; i < nList.getLength (); i++)
                    ret += calculateOverallStack (nList.item (i));

                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += "} = " + ret + "\n";
                break;

            case "DEFINE_REF" :
                ret = defines.get (n.getTextContent ().trim ()).longValue ();

                for (int i = 0; i < depth; i++)
                    calculation += "  ";
                calculation += "DEFINE_REF to \"" + n.getTextContent () + "\" : " + ret + "\n";
                break;
                // format: SAFETY_BUFFER
                // the given percentage is converted into a factor that can directly be used in a
                // multiplication; it stays active for the enclosing node
            case "SAFETY_BUFFER":
                // A percentage becomes a multiplier, e.g. 20 gives 1.2. The early return leaves it
                // set in the field for the enclosing node's end.
                factor = 1 + Float.parseFloat (n.getTextContent ())/100;
                return 0;

            // Text and whitespace nodes end up here and add 0.
            default:
                break;
        }

        // if a safety buffer factor is defined this is calculated here
        if (factor != 1)
        {
            for (int i = 0; i < depth; i++)
                calculation += "  ";
            calculation += "Safety Buffer:" + Math.round ((factor - 1) * 100) + "%\n";

            for (int i = 0; i < depth; i++)
                calculation += "  ";
            calculation += ret;
            // Example: 100 with a 1.2 factor gives 120. A result of 121 would be rounded up to 124
            // by the loop below.
            ret = (long)Math.ceil (ret * factor);

            // round the calculated value up to the next 32bit boundary
            while (ret % 4 != 0)
                ret++;

            calculation += " * " + factor + " = " + ret + "\n";
        }

        // SHOWONLY restores the factor too; SAFETY_BUFFER leaves it set on purpose.
        factor = factorBackup;
        return ret;
    }

    /**
     * @return The value used for function pointers with unknown targets (currently always -1)
     */
    public int getUnknownPointerValue ()
    {
        // The -1 returned always means the "unknown pointer" option is off in Analyzer.
        return -1;
    }

    /**
     * @return The calculation progress and summary.
     */
    public String getCalculationOutput ()
    {
        return calculation;
    }
}
