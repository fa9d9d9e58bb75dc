/*
 * Holds a task title and its array of steps. The constructor and setters store the given
 * references as they are, and the getters return them, so callers share the same array object.
 */
package org.strongswan.android.puresight;

public class PS_SpecialSettingsTask {
    private String taskTitle = "";
    private PS_SpecialSettingsStep[] steps = new PS_SpecialSettingsStep[0];

    public PS_SpecialSettingsTask(String title, PS_SpecialSettingsStep[] st) {
        taskTitle = title;
        steps = st;
    }

    public String getTaskTitle() {
        return taskTitle;
    }

    public void setTaskTitle(String title) {
        taskTitle = title;
    }

    public PS_SpecialSettingsStep[] getSteps() {
        return steps;
    }

    public void setSteps(PS_SpecialSettingsStep[] steps) {
        this.steps = steps;
    }
}
