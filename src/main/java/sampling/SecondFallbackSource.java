/*
 * Returns the value set through setValue, or while it is null a fresh random Double in [14.5058,
 * 14.5158).
 */
package sampling;

import value.Value;

public class SecondFallbackSource implements ValueSupplier {

  private Double value = null;

  @Override
  public Value<?> next() {
    if (this.value != null) {
      return new Value<>(this.value);
    } else {
      return new Value<>(14.5058 + (Math.random() * 0.01));
    }
  }

  public void setValue(Double value) {
    this.value = value;
  }
}
