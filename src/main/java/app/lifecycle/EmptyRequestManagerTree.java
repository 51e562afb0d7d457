/*
 * A request-manager tree node with no descendants: getDescendants always returns an immutable
 * empty set.
 */
package app.lifecycle;

import com.bumptech.glide.RequestManager;

import java.util.Collections;
import java.util.Set;

final class EmptyRequestManagerTree implements RequestManagerTreeNode {
    @Override
    public Set<RequestManager> getDescendants() {
        return Collections.emptySet();
    }
}
