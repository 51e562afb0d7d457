/*
 * Static facade whose methods pass their arguments unchanged to other classes. asSequence
 * delegates to LastUpdateDao and fromIterator to MachHwLte1DriversDao. Every other method calls
 * SequenceOps, the class TextKt extends.
 */
package app.text;

import java.util.Iterator;
import java.util.List;

import functions.Predicate;
import functions.Source;

public final class TextKt extends SequenceOps {
    public static ItemSequence asSequence(Source source) {
        return LastUpdateDao.asSequence(source);
    }



    public static Iterable asIterable(ItemSequence sequence) {
        return SequenceOps.asIterable(sequence);
    }

    public static ItemSequence limit(ItemSequence sequence, int count) {
        return SequenceOps.limit(sequence, count);
    }

    public static ItemSequence fromIterator(Iterator itr) {
        return MachHwLte1DriversDao.fromIterator(itr);
    }

    /**
     * All nine arguments, including limit, mask and obj, are forwarded as given; their meaning is
     * decided by SequenceOps.joinToString.
     */
    public static String joinToString(ItemSequence sequence, CharSequence charSequence, CharSequence charSequence2, CharSequence charSequence3, int limit, CharSequence charSequence4, Predicate predicate, int mask, Object obj) {
        return SequenceOps.joinToString(sequence, charSequence, charSequence2, charSequence3, limit, charSequence4, predicate, mask, obj);
    }

    public static ItemSequence filter(ItemSequence sequence, Predicate predicate) {
        return SequenceOps.filter(sequence, predicate);
    }

    public static List toList(ItemSequence sequence) {
        return SequenceOps.toList(sequence);
    }
}
