/*
 * Offers two sequence helpers: one builds a generated sequence from a seed and a next-value
 * function, and the other copies any sequence into a list.
 */
package kotlin.sequences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;

import okhttp3.internal.Tags;

import okio.internal.ResourceFileSystem$$ExternalSyntheticLambda0;

public abstract class SequencesKt extends Tags {
    public static Sequence generateSequence(Function1 function1, Object obj) {
        // A null seed gives the empty sequence without ever calling function1.
        return obj == null ? EmptySequence.INSTANCE : new GeneratorSequence(new ResourceFileSystem$$ExternalSyntheticLambda0(obj, (byte) 7), function1, (byte) 0);
    }

    /**
     * Returns the shared EmptyList when there are no elements, a single-element list for one, and
     * a new ArrayList otherwise. For example, the sequence 1, 2, 3 yields an ArrayList holding 1,
     * 2 and 3.
     */
    public static List toList(Sequence sequence) {
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return EmptyList.INSTANCE;
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return RangesKt.listOf(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }
}
