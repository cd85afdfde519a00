package unnamed;

/**
 * Gathers what a MetadataCopier leaves on the objects it changes.
 */
public final class MetadataCollector {
}
