/*
 * Immutable pairing of a name with a list of ErrorReport entries, made through
 * NamedEntriesBuilder; the name starts empty and the entries start as a new ArrayList.
 */
package messages2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class NamedEntries {

    public static NamedEntriesBuilder newBuilder()  {
        return new NamedEntriesBuilder();
    }

    private static final NamedEntries DEFAULT_INSTANCE = new NamedEntriesBuilder().build();

    NamedEntries(final String name, final List<messages2.ErrorReport> entries) {
        this.name = name;
        this.entries = entries;
    }

    private final String name;

    private final List<messages2.ErrorReport> entries;

    @p6.d_2(
            tag = 2
    )
    public List<messages2.ErrorReport> getEntries() {
        return entries;
    }

    @p6.d_2(
            tag = 1
    )
    public String getName() {
        return name;
    }

    public static final class NamedEntriesBuilder {
        NamedEntriesBuilder() {
        }
        /**
         * unmodifiableList wraps rather than copies, so getEntries rejects changes yet still
         * reflects later edits to the list handed to setEntries; a null list makes build throw
         * NullPointerException.
         */
        public NamedEntries build() {
            return new NamedEntries(name,
                    Collections.unmodifiableList(entries));
        }
        private List<ErrorReport> entries = new ArrayList<>();

        private String name = "";

        /**
         * Stores the caller's list itself, not a copy.
         */
        public NamedEntriesBuilder setEntries(final List<messages2.ErrorReport> entries) {
            this.entries = entries;
            return this;
        }

        public NamedEntriesBuilder setName(final String name) {
            this.name = name;
            return this;
        }
    }
}
