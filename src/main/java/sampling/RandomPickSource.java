/*
 * Wraps a uniformly chosen element of the list, kept by reference; an empty list makes nextInt
 * throw IllegalArgumentException.
 */
package sampling;

import java.util.List;
import java.util.Random;
import value.Value;

public class RandomPickSource implements ValueSupplier {
  private List<?> items;
  private Random random;

  public RandomPickSource(List<?> items) {
    this.items = items;
    this.random = new Random();
  }

  @Override
  public Value<?> next() {
    return new Value<>(items.get(this.random.nextInt(items.size())));
  }
}
