/*
 * Holds one process-wide, read-only list of universities. The list starts as null and is replaced
 * as a whole by setCachedUniversities, which sorts it by name before storing it; getUniversities
 * reads it. Both methods are synchronized on the single enum instance, so a reader sees either the
 * old list or the new one.
 */
package com.valtetro.android.rest.api;

import com.valtetro.android.data.University;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public enum VenueApiCache {
    INSTANCE;

    private List<University> cachedUniversities = null;

    public synchronized List<University> getUniversities() {
        // Returns null until the first list has been stored.
        return cachedUniversities;
    }

    synchronized void setCachedUniversities(List<University> cachedUniversities) {

        // Sorts the caller's list in place, so the list that was passed in is itself reordered.
        Collections.sort(cachedUniversities, new Comparator<University>()
        {

            /**
             * Orders universities by name.
             * Null universities and universities without a name are placed first.
             */
            @Override
            public int compare(University lhs, University rhs) {
                // Stays 0 when both universities are null or both names are null, so such entries
                // count as equal. Example: (null, university named "Alpha") gives -1, and the
                // reverse gives 1.
                int result = 0;
                if (lhs != null)
                {
                    if (rhs != null)
                    {
                        if (lhs.getName() != null)
                        {
                            if (rhs.getName() != null)
                            {
                                result = lhs.getName().compareTo(rhs.getName());
                            }
                            else
                            {
                                result = 1;
                            }
                        }
                        else if (rhs.getName() != null)
                        {
                            result = -1;
                        }
                    }
                    else
                    {
                        result = 1;
                    }
                }
                else
                {
                    if (rhs != null)
                    {
                        result = -1;
                    }
                }
                return result;

            }
        });

        // The unmodifiable view still reads the sorted list underneath, so callers of
        // getUniversities cannot change it.
        this.cachedUniversities = Collections.unmodifiableList(cachedUniversities);
    }
}
