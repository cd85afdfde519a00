package unnamed;

import java.util.HashMap;

/**
 * A task: the group of child jobs that one job was split into. Its taskId is the id the children
 * carry, linkedJob the job they were split from. With a strong dependency the linked job may only
 * finish when every child did, and a failed child holds back the rest of the task.
 */
public class TaskJob extends TransferJob {
    public TransferJob linkedJob = null;
    public boolean strongDependency = false;

    @Override
    protected void applyOptions(HashMap optMap) {
        super.applyOptions(optMap);
        // A missing option leaves strongDependency false, matching toOptionsString, which writes
        // it only when true.
        if (optMap.containsKey(OPTION_TASK_STRONG_DEPENDENCY)) {
            this.strongDependency = OptionParser.parseBoolean((String) optMap.get(OPTION_TASK_STRONG_DEPENDENCY), false);
        }
    }

    @Override
    public String toOptionsString() {
        String s = super.toOptionsString();
        // The comma is added only after a non-empty base string.
        s += (s.length() > 0 ? "," : "") + OPTION_TASK_OPERATION + "=T";
        if (strongDependency) {
            s += "," + OPTION_TASK_STRONG_DEPENDENCY + "=T";
        }
        return s;
    }
}
