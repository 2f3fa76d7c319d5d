/* Stand-in for the host platform's setting listener: told the new value of a setting it observes. */
package kd.bos.util;

public interface ConfigurationChangeListener {

    void onChange(Object key, Object newValue);
}
