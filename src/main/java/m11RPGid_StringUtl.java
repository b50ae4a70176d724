/**
 * Splits text on a literal delimiter and rebuilds it with every occurrence swapped, so replace
 * treats its regex argument as plain text, not a pattern.
 */
public class m11RPGid_StringUtl {
	
	/** String Split */
	public static String[] split(String text, String delimiter) {
		if(text == null || text.length() < 1) return null;
		int count = 0, index = 0;
		
		// count the pieces; the loop ends when indexOf returns -1
		do {
			index = text.indexOf(delimiter, index);
			count++;
			// Moves past the match so the next search starts after it; at -1 the pre-increment
			// gives 0 and ends the loop, so "a,b" counts 2.
			if(index >= 0) index += delimiter.length() - 1;
		} while(++index > 0);
		
		String[] results = new String[count];
		count = 0;
		
		if(results.length < 2) {
			results[count] = text;
			return results;
		}
		
		int n = 0;
		int m = 0;
		while(count < results.length) {
			m = text.indexOf(delimiter, n);
			// A smaller m means no delimiter is left, so the rest becomes the last piece; "a,"
			// yields "a" and "".
			if(m < n) {
				results[count++] = text.substring(n);
			}else { 
				results[count++] = text.substring(n, m);
				n = m + delimiter.length();
			}
		}
		return results;
	}

	/** String Replace */
	public static String replace(String text, String regex, String replacement) {
		if (text == null || text.length() < 1)
			return null;
		if (regex == null || regex.length() < 1)
			return null;
		String[] results = split(text, regex);
		if (results.length == 1)
			return results[0];

		String returnStr = new String();

		for (int i = 0; i < results.length; i++) {
			if (results[i] != null)
				returnStr += results[i];
			if (i < (results.length - 1))
				returnStr += replacement;
		}
		return returnStr;
	}
}
