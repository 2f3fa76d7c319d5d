/* Stand-in for the host platform's type container: creates instances of classes by name or class through their no-arg constructors. */
package kd.bos.dataentity;

public final class TypesContainer {

    private TypesContainer() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Class<?> type = Class.forName(className, true, loader != null ? loader : TypesContainer.class.getClassLoader());
            return (T) createInstance(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class not found: " + className, e);
        }
    }

    public static <T> T createInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create an instance of " + type.getName(), e);
        }
    }
}
