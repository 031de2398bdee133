/*
 * Abstract base declaring a set of place IDs and an open-now flag that defaults to false, with
 * static helpers that turn collections into lists or read-only sets.
 */
package com.google.android.gms.location.places;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class zza {
    public abstract Set<String> getPlaceIds();

    public boolean isRestrictedToPlacesOpenNow() {
        return false;
    }

    static <E> List<E> zzf(Collection<E> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(source);
    }

    static <E> Set<E> zzw(List<E> source) {
        if (source == null || source.isEmpty()) {
            return Collections.emptySet();
        }
        // Duplicates in the list collapse into a single set entry, and the returned set cannot be
        // modified.
        return Collections.unmodifiableSet(new HashSet<>(source));
    }
}
