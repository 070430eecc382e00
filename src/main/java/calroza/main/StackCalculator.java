/*
 * Reads command-line options into static fields and checks that the given files and folders exist.
 * It then recreates the result file with a header listing the arguments, empties the detailed log
 * file if it already exists, runs a Calculator and prints each core's reported stack size before
 * exiting. The public getters hand the parsed settings to the rest of the program, so their values
 * only mean something once main has finished parsing. Errors and warnings go into shared static
 * counters, and printErrorMessage ends the process through exitProgram.
 */
package calroza.main;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.TreeMap;

import calroza.utility.Calculator;

public class StackCalculator
{
	//standard values, some of them can be changed by the user
	private static final String std_outputFileName = "calroZaResult.txt";
	private static final String std_gstackOutFileName = "additionalStackInfo.txt";
	private static final String version = "1.3.0";
	
	/**
	 * The five fields tested for null after parsing (calculation rules, elf, lisPath, ghsToolPath,
	 * rbsysDyn) stay null unless their option appears.
	 */
	private static File calculationRules = null;
	private static File elf = null;
	private static File outFile = null;
	private static File lisPath = null;
	private static String outputFileName = std_outputFileName;
	private static String ghsToolPath = null;
	private static File rbsysDyn = null;
	private static File gstackOutputFile = null;
	private static String gstackOutFileName = std_gstackOutFileName;
	private static File additionalOptionsFile = null;
	/**
	 * Kept so getHeaderForOutputFiles can list the command line; it must be assigned before that
	 * method runs, because that method iterates over it.
	 */
	private static String[] arguments = null;
	/**
	 * Taken from the TEMP environment variable, so it is null when that variable is not set.
	 */
	private static String temporaryPath = null;
	private static String temporaryOptionsFileName = null;
	
	private static boolean debug = false;
	
	/**
	 * Both counters are reported by exitProgram, but only the error count decides the exit status.
	 */
	private static int warningCounter = 0;
	private static int errorCounter = 0;

	public static void main(String[] args)
	{
		// printErrorMessage exits the process, so the code below never runs with an empty argument
		// list.
		if(args.length == 0)
		{
			printHelp();
			printErrorMessage("No arguments specified");
		}
		
		arguments = args;
		
		temporaryPath = System.getenv("TEMP");
		
		//print out the version
		System.out.println("StackCalculator V" + getVersion());
		
		//parse command line arguments
		for(int i = 0; i < args.length; i++)
		{
			// Options that carry a value read it with args[++i], so the loop's own increment then
			// moves past that value.
			switch(args[i])
			{
			case "--help":
			case "-help":
				printHelp();
				exitProgram();
				break;
			case "-calculationRules":
				calculationRules = new File(args[++i]);
				
				if(!calculationRules.exists() || !calculationRules.isFile())
				{
					printErrorMessage("calculation file \"" + args[i] + "\" does not exists or is not a file");
				}
				break;
			case "-elfFile":
				elf = new File(args[++i]);
				
				if(!elf.exists() || !elf.isFile())
				{
					printErrorMessage(".elf-file \"" + args[i] + "\" does not exists or is not a file");
				}
				break;
				
			// Unlike the two file options above, lisPath must be an existing directory.
			case "-lisPath":
				lisPath = new File(args[++i]);
				
				if(!lisPath.exists() || !lisPath.isDirectory())
				{
					printErrorMessage("lisPath \"" + args[i] + "\" does not exists or is not a directory");
				}
				break;
				
			// Only the name is stored here; the file itself is created after the loop.
			case "-logfile":
				outputFileName = args[++i];
				break;
			case "-ghsToolsPath":
				ghsToolPath = args[++i];
				
				// The trailing separator lets callers append a tool name directly to getGHSPath().
				if(!ghsToolPath.endsWith(File.separator))
				{
					ghsToolPath = ghsToolPath + File.separator;
				}
				
				// The existence check runs after the separator is appended and does not require a
				// directory.
				if(!(new File(ghsToolPath).exists()))
				{
					printErrorMessage("Greenhills toolpath \"" + ghsToolPath + "\" does not exist");
				}
				
				break;
			case "-schedulingFile":
				rbsysDyn = new File(args[++i]);
				
				if(!(rbsysDyn.exists()) || !rbsysDyn.isFile())
				{
					printErrorMessage("\"" + rbsysDyn.getPath() + "\" - file not found");
				}
				break;
			case "-detailedLogfile":
				gstackOutFileName = args[++i];
				break;
				
			// No existence check is made for this file here.
			case "-additionalOptionsFile":
				additionalOptionsFile = new File(args[++i]);
				break;
				
			case "-D":
			case "-d":
				debug = true;
				break;
			// Stays null when the option is absent, and getTemporaryOptionsFileName then returns
			// null.
			case "-temporaryOptionsFile":
				temporaryOptionsFileName = args[++i];
				break;
			// Any token not matched above ends the program, including a stray value after an
			// option that takes none, e.g. "-d extra" fails on "extra".
			default:
				printHelp();
				printErrorMessage("Unknown parameter \"" + args[i] + "\"");
				break;
			}
		}
		
		
		//if the output-file already exists, delete it
		outFile = new File(outputFileName);
		// Deleting and recreating leaves an empty file, and it also makes later warnings and
		// errors appendable to outFile.
		if(outFile.exists())
		{
			outFile.delete();
		}
		
		//create the output file
		try 
		{
			outFile.createNewFile();
		} catch (IOException e) 
		{
			printErrorMessage("Could not create output file \"" + outFile.getPath() + "\"");
		}
		
		try
		{
			PrintWriter p = new PrintWriter(outFile);
			// println adds one more newline, so the header is followed by three line breaks.
			p.println(getHeaderForOutputFiles() + "\n\n");
			p.close();
		} catch (FileNotFoundException e)
		{
			printErrorMessage("Could not access output file \"" + outFile.getPath() + "\"");
		} 
		
		//Ensure the calculation rules file, the .elf-file, the lisPath, the Greenhills tool-path and the scheduling file were specified
		if(calculationRules == null || elf == null || lisPath == null || ghsToolPath == null || rbsysDyn == null)
		{
			printHelp();
			printErrorMessage("Mandatory parameter not specified");
		}
		
		//recreate the gstackOutputFile empty, if it exists
		gstackOutputFile = new File(gstackOutFileName);
		// An existing detailed log file is emptied; a missing one is not created here.
		if(gstackOutputFile.exists())
		{
			gstackOutputFile.delete();
			try
			{
				gstackOutputFile.createNewFile();
			} catch (IOException e)
			{
				printErrorMessage("Could not create output file \"" + gstackOutputFile.getPath() + "\"");
			}
		}
		
		// The printed duration divides the difference in milliseconds by 1000.
		long startTime = System.currentTimeMillis();
		// The map is a TreeMap, so the loop below prints cores in sorted name order.
		TreeMap<String, Long> wcs = startCalculation();
		System.out.println("The program took " + (((double)(System.currentTimeMillis() - startTime)) / 1000) + " seconds to complete");
		
		for(String coreName : wcs.keySet())
		{
			System.out.println(coreName + " uses " + wcs.get(coreName) + " bytes stack");
		}
		
		// Reached only when no fatal error has exited earlier; warnings alone still give exit
		// status 0.
		exitProgram();
	}
	
	/**
	 * Prints usage text to stdout only; callers that follow it with printErrorMessage make it
	 * precede the fatal message.
	 */
	private static void printHelp()
	{
		System.out.println("StackCalculator - V" + getVersion());
		System.out.println();
		System.out.println("Calculates the worst case stack of a given program. The program to have its\n" + 
				"worst case stack calculated must be compiled with the Green Hills Renesas\n" + 
				"compiler. This tool looks up the global-constant function pointers to get a\n" + 
				"more accurate result than just a gstack call would give.");
		System.out.println();
		System.out.println("Parameter:");
		System.out.println("\t-calculationRules < file>\t" + 
				"The path to the file, that contains the\n" + 
				"\t\t\t\t\trules on how to calculate the overall\n" + 
				"\t\t\t\t\tworst case stack usage for the\n" + 
				"\t\t\t\t\tspecified programm.");
		System.out.println("\t-elfFile < file>\t\t\tThe path to the executable file \n" + 
				"\t\t\t\t\twhich the worst case stack usage shall\n" + 
				"\t\t\t\t\tbe calculated.");
		System.out.println("\t-ghsToolsPath <folder>\t\tThe path where the Greenhills tools are\n" + 
				"\t\t\t\t\tlocated.");
		System.out.println("\t-schedulingFile < file>\t\tThe rbsys_dyn_mp.c file.");
		System.out.println("\t-lisPath <folder>\t\tThe path to the .lis files.");
		System.out.println("\t-logfile < file>\t\t\tOPTIONAL. The file to which the output\n" + 
				"\t\t\t\t\tshall be written. If this parameter is\n" + 
				"\t\t\t\t\tnot present the output will be written\n" + 
				"\t\t\t\t\tto a file with the standard name\n" + 
				"\t\t\t\t        \"calroZaResult.txt\".");
		System.out.println("\t-detailedLogfile < file>\tOPTIONAL. An additional output file\n" + 
				"\t\t\t\t\tthat contains information about the\n" + 
				"\t\t\t\t\tstack, such as a call tree etc. If this\n" + 
				"\t\t\t\t\tparameter is not present, the output\n" + 
				"\t\t\t\t\twill be written to a file with the\n" + 
				"\t\t\t\t\tstandard name \"additionalStackInfo.txt\"");
		System.out.println("\t-additionalOptionsFile < file>\tOPTIONAL. A file to specify additional options for the gstack call.");
		System.out.println("\t-temporaryOptionsFile < file>\tOPTIONAL. The file that is being used to store temporary options. Should not exist already or at least be empty as its contents are overwritten and not restored.");
		System.out.println("\t-D\t\t\tOPTIONAL. Activates the debug output.");
		System.out.println();
		System.out.println("Example:");
		System.out.println("java -jar StackCalculator.jar -elfFile .\\testprogramm.elf \n\t-calculationRules .\\stackCalcExample.xml\n\t-lisPath .\\obj\\ \n\t-ghsToolsPath C:\\MTC10Tools\\Compiler_GHS\\comp_201455_1fp\\ \n\t-schedulingFile \\src_out\\appl-contain\\RBSYS_DYN_MP.c");
	}
	
	/**
	 * The Calculator is created only after all settings are parsed and checked.
	 */
	private static TreeMap<String, Long> startCalculation()
	{
		Calculator calc = new Calculator();
		
		return calc.getWCS();
	}
	
	public static File getLisPath()
	{
		return lisPath;
	}
	
	public static File getOutFile() 
	{
		return outFile;
	}
	
	public static File getSchedulingFile()
	{
		return rbsysDyn;
	}
	
	public static String getVersion()
	{
		return version;
	}
	
	public static File getElfFile()
	{
		return elf;
	}
	
	public static String getGHSPath()
	{
		return ghsToolPath;
	}
	
	public static File getCalculationRuleFile()
	{
		return calculationRules;
	}
	
	public static File getGstackOutputFile()
	{
		return gstackOutputFile;
	}
	
	public static File getAdditionalOptionsFile()
	{
		return additionalOptionsFile;
	}
	
	/**
	 * Pairs each option with the following argument when that argument does not start with "-".
	 * For example, {"-elfFile","a.elf","-d","-logfile","out.txt"} gives the lines "\t-elfFile
	 * a.elf", "\t-d" and "\t-logfile out.txt". A value that itself starts with "-" is listed on
	 * its own line.
	 */
	public static String getHeaderForOutputFiles()
	{
		String retValue = "";
		
		retValue += "Stack calculation done with StackCalculator (Version " + getVersion() + ")\n";
		retValue += "Command line arguments: \n";
		
		for(int i =0; i < arguments.length; i++)
		{
			retValue += "\t" + arguments[i];
			
			// The length test keeps the look-ahead inside the array when the last argument is
			// reached.
			if(arguments.length > (i + 1) && ! arguments[i + 1].startsWith("-"))
			{
				retValue += " " + arguments[++i];
			}
			
			retValue += "\n";
		}
		
		return retValue;
	}
	
	/**
	 * Never returns: both branches call System.exit, status 0 with no counted errors and 1
	 * otherwise.
	 */
	private static void exitProgram()
	{
		System.out.println("\n" + warningCounter + " warning(s) and " + errorCounter + " error(s) detected");
		
		if(errorCounter == 0)
		{
			System.out.println("StackCalculator finished successfully");
			System.exit(0);
		}
		else
		{
			System.out.println("StackCalculator failed");
			System.exit(1);
		}
	}
	
	/**
	 * Print an errormessage (to Stdout and the logFile) and quit the programm
	 * @param msg - the error message to print
	 */
	public static void printErrorMessage(String msg)
	{
		// Incremented before exitProgram so the exit status is 1.
		errorCounter++;
		System.out.println("FATAL ERROR: " + msg);
		
		try
		{
			FileWriter p = new FileWriter(outFile, true);
			p.write("FATAL ERROR: " + msg + "\n");
			p.close();
		} catch (IOException e)
		{
			// A write failure here is only printed, because the program is about to exit anyway.
			System.out.println("FATAL ERROR: Could not write to output file");
		}  catch (NullPointerException e)
		{ 
			//do nothing
			//this is the case when the output file has not been set yet, e.g. while parsing the arguments
		}
		
		exitProgram();
	}
	
	/**
	 * Print a warning message to stdout and the output file and increase the warning counter. This does not quit the program. 
	 * @param msg - warning message to print
	 */
	public static void printWarning(String msg)
	{
		// Counted even when the file write below is skipped because outFile is still null.
		warningCounter++;
		System.out.println("WARNING: " + msg);
		
		try
		{
			FileWriter p = new FileWriter(outFile, true);
			p.write("WARNING: " + msg + "\n\n");
			p.close();
		} catch (IOException e)
		{
			// A failed write turns the warning into a fatal error, which ends the program.
			printErrorMessage("Could not write to output file");
		} catch (NullPointerException e)
		{
			//do nothing
			//this is the case when the output file has not been set yet, e.g. while parsing the arguments
		}
	}
	
	/**
	 * Returns the value read at the start of main.
	 */
	public static String getTempPath()
	{
		return temporaryPath;
	}
	
	public static String getTemporaryOptionsFileName()
	{
		return temporaryOptionsFileName;
	}
	
	/**
	 * True only when -d or -D was given.
	 */
	public static boolean getDebug()
	{
		return debug;
	}
	
}
