/*
 * Wraps a list of ProgramItem, keeping and returning the reference it was given.
 */
package app.list.adapter;

import java.util.List;

public class ProgramListHolder {
    private List<ProgramItem> programs;

    public ProgramListHolder(List<ProgramItem> programs) {
        this.programs = programs;
    }

    public List<ProgramItem> getPrograms() {
        return programs;
    }
}
