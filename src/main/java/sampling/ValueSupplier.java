/*
 * Single method the sampling sources implement, yielding one Value per call.
 */
package sampling;

import value.Value;

public interface ValueSupplier {
  Value<?> next();
}
