package unnamed;

/**
 * The canned ACL a new bucket or folder gets, e.g. private or public-read.
 */
public final class AccessControl {

	public final String cannedAcl;

	public AccessControl(String cannedAcl) {
		this.cannedAcl = cannedAcl;
	}

	/**
	 * The acl=NAME entry of a site's properties text, or null.
	 */
	public static AccessControl parse(String properties) {
		// Entries may be separated by newlines or by ';'. The first acl= entry wins, and its line
		// is trimmed before the name is cut off. A null text throws.
		for (String line : properties.split("[\\n;]")) {
			if (line.trim().startsWith("acl="))
				return new AccessControl(line.trim().substring(4));
		}
		return null;
	}
}
