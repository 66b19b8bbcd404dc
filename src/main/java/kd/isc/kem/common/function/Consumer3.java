/*
 * A callback taking three arguments and returning nothing.
 */
package kd.isc.kem.common.function;

@FunctionalInterface
public interface Consumer3<A, B, C> {

    void accept(A a, B b, C c);
}
