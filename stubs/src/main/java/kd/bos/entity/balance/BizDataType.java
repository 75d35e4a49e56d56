// Stand-in of the platform: only what the balance module calls.
package kd.bos.entity.balance;

/**
 * The role a balance model column plays: key (main or other dimension), quantity (occurred,
 * initial, in, out, year in/out, balance), assigned value, period range, modify time and so on.
 * The number is how a balance model's field list names the role.
 */
public enum BizDataType {
    MAIN("main", "Main dimension"),
    DIM("dim", "Dimension"),
    OCC("occ", "Occurred quantity"),
    COVER("cover", "Assigned value"),
    RDD("rdd", "Redundant value"),
    AUX("aux", "Auxiliary value"),
    INIT("init", "Initial quantity"),
    IN("in", "In quantity"),
    OUT("out", "Out quantity"),
    YEAR_IN("year_in", "Year in quantity"),
    YEAR_OUT("year_out", "Year out quantity"),
    BAL("bal", "Balance quantity"),
    PER("per", "Period"),
    ENDPER("endper", "End period"),
    MT("mt", "Modify time");

    private final String number;
    private final String name;

    BizDataType(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    /**
     * The type whose number is given (case is ignored); an unknown number is an error.
     */
    public static BizDataType getType(String number) {
        for (BizDataType type : values()) {
            if (type.number.equalsIgnoreCase(number)) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown balance data type: " + number);
    }
}
