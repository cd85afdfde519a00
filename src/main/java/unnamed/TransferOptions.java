package unnamed;

/**
 * Options of one transfer or new folder: the name to give and the ACL.
 */
public class TransferOptions {

	/**
	 * Both fields start as null.
	 */
	public String name = null;
	public AccessControl acl = null;
}
