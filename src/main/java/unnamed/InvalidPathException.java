package unnamed;

/**
 * An entry has no path.
 */
public class InvalidPathException extends RuntimeException {
}
