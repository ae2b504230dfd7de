/*
 * Copies every element of a Kotlin Sequence into a list, consuming the sequence once. The result
 * depends on the count: zero gives Kotlin's shared EmptyList, one gives an immutable singleton
 * list, and two or more give the mutable ArrayList that was filled.
 */
package app.util;

import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class ListUtils extends app.util.CollectionBase {
    public static final List toList(Sequence receiver) {
        ArrayList destination = new ArrayList();
        for (Iterator iterator = receiver.iterator(); iterator.hasNext(); ) {
            Object item = iterator.next();
            destination.add(item);
        }
        ArrayList arrayList = destination;
        int size = arrayList.size();
        if (size != 0) {
            if (size != 1) {
                return arrayList;
            }
            List singletonList = Collections.singletonList(arrayList.get(0));
            Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(element)");
            return singletonList;
        }
        return EmptyList.INSTANCE;
    }
}
