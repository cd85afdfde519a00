package unnamed;

/**
 * The schedule, under the name the queue panel takes it by.
 */
public class Schedule extends TransferSchedule {
}
