/*
 * Returns the value set through setValue, or while it is null a fresh random Double in [46.0569,
 * 46.0669).
 */
package sampling;

import value.Value;

public class FallbackSource implements ValueSupplier {

  private Double value = null;

  @Override
  public Value<?> next() {
    if (this.value != null) {
      return new Value<>(this.value);
    } else {
      return new Value<>(46.0569 + (Math.random() * .01));
    }
  }

  public void setValue(Double value) {
    this.value = value;
  }
}
