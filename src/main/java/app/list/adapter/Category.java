/*
 * Immutable value holder for one category, set once through the constructor and read back through
 * the getters.
 */
package app.list.adapter;

/**
 * A channel category.
 */
public class Category {
    /**
     * Kept as a String like the other fields; nothing here parses or checks it.
     */
    private final String number;
    private final String name;
    private final String description;
    private final String logo;

    public Category(String number, String name, String description, String logo) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.logo = logo;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLogo() {
        return logo;
    }
}
