/*
 * Picks the main-thread coroutine dispatcher once, during class initialization. It reads an
 * optional system property, then loads every MainDispatcherFactory that ServiceLoader finds
 * through the factory class's class loader. It keeps the factory with the highest load priority
 * and passes it, along with the full list, to MainDispatchersKt.tryCreateDispatcher. The result is
 * published in the static dispatcher field.
 */
package concurrent;

import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import kotlinx.coroutines.internal.MainDispatcherFactory;
import kotlinx.coroutines.internal.MainDispatchersKt;

import app.util.ListUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.ConstrainedOnceSequence;
import kotlin.sequences.Sequence;
import kotlinx.coroutines.MainCoroutineDispatcher;

public final class MainDispatcherLoader {
    public static final MainCoroutineDispatcher dispatcher;

    static {
        // makes sure CoroutineConstants is initialized first
        int availableProcessors = CoroutineConstants.availableProcessors;
        MainCoroutineDispatcher created = null;
        String propertyValue = null;
        try {
            // Reading a system property can throw SecurityException under a security manager; the
            // empty catch leaves the value null.
            propertyValue = System.getProperty("kotlinx.coroutines.fast.service.loader");
        } catch (SecurityException securityException) {
        }

        if (propertyValue != null) {
            Boolean.parseBoolean(propertyValue);
        }

        try {
            Iterator<MainDispatcherFactory> iterator = ServiceLoader.load(MainDispatcherFactory.class, MainDispatcherFactory.class.getClassLoader()).iterator();
            Intrinsics.checkNotNullParameter(iterator, "<this>");
            Sequence<MainDispatcherFactory> iteratorList = () -> iterator;
            Sequence<MainDispatcherFactory> listSource = iteratorList;
            // ConstrainedOnceSequence allows the iterator-backed sequence to be iterated only once
            // and throws on a second attempt, so the factories are collected into a list that can
            // be walked and passed on.
            List<MainDispatcherFactory> factories = ListUtils.toList(!(listSource instanceof ConstrainedOnceSequence) ? new ConstrainedOnceSequence<MainDispatcherFactory>(iteratorList) : listSource);

            Iterator<MainDispatcherFactory> factoryIterator = factories.iterator();
            MainDispatcherFactory bestFactory;

            // pick the factory with the highest load priority
            if (!factoryIterator.hasNext()) {
                bestFactory = null;
            } else {
                bestFactory = factoryIterator.next();
                if (factoryIterator.hasNext()) {
                    int maxPriority = bestFactory.getLoadPriority();
                    do {
                        MainDispatcherFactory candidate = factoryIterator.next();
                        int priority = candidate.getLoadPriority();
                        // The strict comparison keeps the earlier factory on a tie; with
                        // priorities 0, 2 and 2, the second factory wins.
                        if (maxPriority < priority) {
                            bestFactory = candidate;
                            maxPriority = priority;
                        }
                        if (!factoryIterator.hasNext()) {
                            break;
                        }
                    } while (true);
                }
            }

            MainDispatcherFactory factory = bestFactory;
            if (factory == null) {
                // Throwing here fails class initialization, so the first access raises
                // ExceptionInInitializerError and later accesses raise NoClassDefFoundError.
                throw new IllegalStateException(
                        "Module with the Main dispatcher is missing. Add dependency providing the Main dispatcher, e.g. 'kotlinx-coroutines-android' and ensure it has the same version as 'kotlinx-coroutines-core'"
                );
            } else {
                // A failing factory gives a dispatcher that throws, with the factory's hint, when used.
                created = MainDispatchersKt.tryCreateDispatcher(factory, factories);
            }

        } finally {
        }
        dispatcher = created;
    }
}
