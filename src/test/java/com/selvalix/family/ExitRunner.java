/*
 * Adds a System.exit interceptor to Robolectric's sandbox and instruments the app's package, so
 * exit calls in app code are routed to ExitRunner.exit instead of stopping the JVM running the
 * tests.
 */
package com.selvalix.family;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Robolectric runner that stops the app's System.exit calls where they stand: each throws a
 * SecurityException naming its status, so a test can check what happened before.
 */
public class ExitRunner extends RobolectricTestRunner {

    public ExitRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    /**
     * Always throws. The message is what tests compare, e.g. status 1 gives "System.exit(1)".
     */
    public static void exit(int status) {
        throw new SecurityException("System.exit(" + status + ")");
    }

    @Override
    protected Collection<Interceptor> findInterceptors() {
        // The default interceptors stay in place; this one is only appended to them.
        Collection<Interceptor> interceptors = new ArrayList<>(super.findInterceptors());
        interceptors.add(new ExitInterceptor());
        return interceptors;
    }

    /** Made again inside the sandbox by its no-argument constructor. */
    public static class ExitInterceptor extends Interceptor {
        public ExitInterceptor() {
            // Matches calls by the class System and the method name exit.
            super(new MethodRef(System.class, "exit"));
        }

        @Override
        public Function<Object, Object> handle(MethodSignature signature) {
            // Used when a call is dispatched through a signature: the first argument is the
            // status, unboxed and passed on. Because exit always throws, the null return is never
            // reached.
            return (theClass, value, params) -> {
                exit((Integer) params[0]);
                return null;
            };
        }

        @Override
        public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
            // Used for directly linked calls: binds the static exit with the call site's own type,
            // which for System.exit takes an int and returns nothing.
            return MethodHandles.lookup().findStatic(ExitRunner.class, "exit", type);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Only instrumented classes have their System.exit calls rerouted, hence the app package
        // is added.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("com.selvalix.family")
                // Retrofit takes no interface that extends another, as instrumenting would make it.
                .doNotInstrumentClass("com.selvalix.family.WebService").build();
    }
}
