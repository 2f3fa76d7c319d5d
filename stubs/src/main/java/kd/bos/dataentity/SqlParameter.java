/* Stand-in for the host platform's SQL parameter: a named, typed value bound to one "?" of a statement. */
package kd.bos.dataentity;

public class SqlParameter {
    private final String name;
    private final int dbType;
    private final Object value;

    /** dbType is a java.sql.Types constant; the DB stand-in binds the value by its Java type. */
    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + "(" + dbType + ")=" + value;
    }
}
