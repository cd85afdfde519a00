package unnamed;

/**
 * A listing or transfer step failed.
 */
public class ListingException extends Exception {

	public ListingException(String message) {
		super(message);
	}
}
