package sampling;

import app.config.ValueConfigs;
import config.ConfigMap;
import value.Value;

public class CyclingSource implements ValueSupplier {
  private int count = 0;
  private final ConfigMap source;

  public CyclingSource(ConfigMap source) {
    this.source = source;
  }

  @Override
  public Value<?> next() {
    // Every fourth call yields zero instead of a configured value.
    if (count++ % 4 == 0) {
      return new Value<>(0);
    }
    return ValueConfigs.getRandomValue(source);
  }
}
