package unnamed;

/**
 * The metadata job, under the name the job factory creates it by.
 */
public class MetadataJob extends MetadataTransferJob {
}
