/*
 * Wraps an int id so that objects sort in ascending id order.
 */
package app.belneria.componant;

public class ComparatorNumber implements Comparable<ComparatorNumber> {
    private int id;


    public ComparatorNumber(int id) {
        this.id = id;

    }

    @Override
    public int compareTo(ComparatorNumber other) {
        // Ids 3 and 7 give -4, so 3 sorts first.
        return this.id - other.getId();
    }

    // Getters and toString method
    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "Data{" + id + "}";
    }
}
