package xjava.utilities;

import java.util.ArrayList;

/**
* Command line options: each put adds one option, and getArgs returns their values in put order.
*/
public class xArgs {

private final ArrayList<String> usages = new ArrayList<String>();
private final ArrayList<String> helps = new ArrayList<String>();
private final ArrayList<Integer> minValues = new ArrayList<Integer>();
private final StringBuilder types = new StringBuilder();

/**
* Adds an option that takes one value, or none for a switch.
*
* @param usage option name, then the names of its values, e.g. "-uo  <upsclOff>"
* @param type 's' string, 'i' integer, 'd' double, 'b' switch
* @param help help text
* @return this, for chained calls
*/
public xArgs put(String usage, char type, String help) {
	return put(usage, type, help, -1);
}

/**
* Adds an option that takes all the integers that follow it.
*
* @param usage option name, then the names of its values
* @param type type of the values ('i')
* @param help help text
* @param minValues least number of integers that must follow, or -1 for an option of one value
* @return this, for chained calls
*/
public xArgs put(String usage, char type, String help, int minValues) {
	usages.add(usage);
	types.append(type);
	helps.add(help);
	this.minValues.add(minValues);
	return this;
}

/**
* Reads the options in argv.  -u prints the usage and ends the program; an unknown option or a
* value that does not parse is named, and ends the program too.
*
* @param argv command line
* @param className class name for the usage
* @param description description for the usage
* @param args the options
* @return one entry per put, in put order: null where the option was not given, else a String,
* Integer, Double, Boolean.TRUE for a switch, or an int[] for an option of several integers
*/
public static Object[] getArgs(String[] argv, String className, String description, xArgs args) {
	Object[] res = new Object[args.usages.size()];
	for (int i = 0; i < argv.length; i++) {
		if (argv[i].equals("-u")) {
			System.out.println("Usage: java " + className + " [options]\n\n" + description + "\n");
			for (int k = 0; k < res.length; k++)
				System.out.println(args.usages.get(k) + "\n\t" + args.helps.get(k));
			System.out.println("-u\n\tPrints this usage.");
			System.exit(0);
		}
		int k = 0;
		while (k < res.length && !args.usages.get(k).split("\\s+")[0].equals(argv[i])) k++;
		if (k == res.length) fail("unknown option " + argv[i]);
		String opt = argv[i];
		try {
			if (args.minValues.get(k) >= 0) {
				int n = 0;
				while (i + 1 + n < argv.length && argv[i + 1 + n].matches("-?\\d+")) n++;
				if (n < args.minValues.get(k)) fail("option " + opt + " needs " + args.minValues.get(k) + " values");
				int[] vals = new int[n];
				for (int j = 0; j < n; j++) vals[j] = Integer.parseInt(argv[++i]);
				res[k] = vals;
			}
			else if (args.types.charAt(k) == 'b') res[k] = Boolean.TRUE;
			else if (args.types.charAt(k) == 'i') res[k] = Integer.valueOf(argv[++i]);
			else if (args.types.charAt(k) == 'd') res[k] = Double.valueOf(argv[++i]);
			else res[k] = argv[++i];
		}
		catch (RuntimeException e) {
			fail("option " + opt + ": missing or unreadable value");
		}
	}
	return res;
}

private static void fail(String message) {
	System.err.println(message + " (-u prints the usage)");
	System.exit(1);
}

}
