package xjava.utilities;

import java.util.ArrayList;

/**
* Parsing of value lists given on the command line.
*/
public class xInputArgs {

/**
* Parses a list in Matlab notation: comma separated numbers and ranges, where 'a:b' means a to b
* and 'a:s:b' a to b in steps of s.  Example: '5:3:14,1:2:4,10' gives 5,8,11,14,1,3,10.
*
* @param vals the list
* @return the numbers, in the order given
*/
public static int[] parseNvariablesInt(String vals) {
	ArrayList<Integer> list = new ArrayList<Integer>();
	for (String part : vals.split(",")) {
		String[] r = part.trim().split(":");
		int from = Integer.parseInt(r[0]), to = Integer.parseInt(r[r.length - 1]);
		int step = r.length == 3 ? Integer.parseInt(r[1]) : 1;
		for (int v = from; v <= to; v += step) list.add(v);
	}
	return list.stream().mapToInt(Integer::intValue).toArray();
}

}
