/*
 * Keeps a one-to-one mapping between two value types in two hash maps, one per direction, so a
 * pair can be looked up or removed from either side. Every mutating method changes both maps
 * together, so each stays a mirror of the other. The throwing methods reject duplicate or missing
 * keys with IllegalArgumentException, while the Try variants report the same cases as false.
 */
package BradeRio.Infrastructure;

import BradeRio.onSyncCommands.RefObject;

import java.util.HashMap;
import java.util.Map;

// TFirst Must be unique and immutable
// If not immutable use add and remove only to make mutable change
public class BiDictionaryOneToOne<TFirst, TSecond>
{
    /**
     * These are the forward and reverse maps; a pair is in one exactly when its swapped form is in
     * the other.
     */
    private Map<TFirst, TSecond> firstToSecond = new HashMap<TFirst, TSecond>();
    private Map<TSecond, TFirst> secondToFirst = new HashMap<TSecond, TFirst>();

    public final void Add(TFirst first, TSecond second)
    {
        // Both sides are checked because a plain put would overwrite an existing pair and leave a
        // stale entry in the opposite map.
        if (firstToSecond.containsKey(first) || secondToFirst.containsKey(second))
        {
            throw new IllegalArgumentException("Duplicate first or second");
        }

        firstToSecond.put(first, second);
        secondToFirst.put(second, first);
    }

    public final TSecond GetByFirst(TFirst first)
    {
        if (firstToSecond.containsKey(first))
        {
            return firstToSecond.get(first);
        }
        else
        {
            throw new IllegalArgumentException("first");
        }
    }

    public final TFirst GetBySecond(TSecond second)
    {
        if (secondToFirst.containsKey(second))
        {
            return secondToFirst.get(second);
        }
        else
        {
            throw new IllegalArgumentException("second");
        }
    }

    public final void RemoveByFirst(TFirst first)
    {
        if (firstToSecond.containsKey(first))
        {
            // The partner value is read before removing so that the matching reverse entry can be
            // found and removed too.
            TSecond second = firstToSecond.get(first);
            firstToSecond.remove(first);
            secondToFirst.remove(second);
        }
        else
        {
            throw new IllegalArgumentException("first");
        }
    }

    public final void RemoveBySecond(TSecond second)
    {
        if (secondToFirst.containsKey(second))
        {
            TFirst first = secondToFirst.get(second);
            secondToFirst.remove(second);
            firstToSecond.remove(first);
        }
        else
        {
            throw new IllegalArgumentException("second");
        }
    }

    public final boolean TryAdd(TFirst first, TSecond second)
    {
    	boolean result = false;
        if (!firstToSecond.containsKey(first) && !secondToFirst.containsKey(second))
        {
            firstToSecond.put(first, second);
            secondToFirst.put(second, first);
            result = true;
        }
        return result;
    }

    public final boolean TryGetByFirst(TFirst first, RefObject<TSecond> second)
    {
        // The assignment stores the found value in the holder, and the comparison then compares
        // that value with itself, so the result equals containsKey; on a miss the holder is left
        // untouched.
        return firstToSecond.containsKey(first) && (second.argvalue = firstToSecond.get(first)) == second.argvalue;
    }

    public final boolean TryGetBySecond(TSecond second, RefObject<TFirst> first)
    {
        return secondToFirst.containsKey(second) && (first.argvalue = secondToFirst.get(second)) == first.argvalue;
    }

    public final boolean TryRemoveByFirst(TFirst first)
    {
        if (firstToSecond.containsKey(first))
        {
            TSecond second = firstToSecond.get(first);
            firstToSecond.remove(first);
            secondToFirst.remove(second);
            return true;
        }
        return false;
    }

    public final boolean TryRemoveBySecond(TSecond second)
    {
        if (secondToFirst.containsKey(second))
        {
            TFirst first = secondToFirst.get(second);
            secondToFirst.remove(second);
            firstToSecond.remove(first);
            return true;
        }
        return false;
    }

    /**
     * Either map gives the count, since both hold the same number of pairs.
     */
    public final int getCount()
    {
        return firstToSecond.size();
    }

    public final void Clear()
    {
        firstToSecond.clear();
        secondToFirst.clear();
    }

}
