/* Stand-in for the host platform's remote dispatch service: calls a method of a service by name. */
package kd.bos.service;

public interface DispatchService {

    /** Calls methodName with args on the service serviceName made by factoryName; gives the method's result. */
    Object invoke(String factoryName, String serviceName, String methodName, Object... args);
}
