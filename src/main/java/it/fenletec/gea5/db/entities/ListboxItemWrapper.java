package it.fenletec.gea5.db.entities;

/**
 * One row of a filter list: the value's id, its description, how many readings have it, and
 * whether the row is checked.
 */
public class ListboxItemWrapper {

    private final String id;
    private final String description;
    private final int countRows;
    /**
     * The only mutable field. Every item starts unchecked.
     */
    private boolean checked;

    /**
     * countRows is stored as given and does not change if the readings change later.
     */
    public ListboxItemWrapper(String id, String description, int countRows) {
        this.id = id;
        this.description = description;
        this.countRows = countRows;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public int getCountRows() {
        return countRows;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggleChecked() {
        checked = !checked;
    }
}
