/*
 * Supplies values by delegating each next call to ValueConfigs.getRandomValue on the ConfigMap
 * given at construction.
 */
package sampling;

import app.config.ValueConfigs;
import config.ConfigMap;
import value.Value;

public class ConfigBackedSource implements ValueSupplier {
  private final ConfigMap source;

  public ConfigBackedSource(ConfigMap source) {
    this.source = source;
  }

  @Override
  public Value<?> next() {
    return ValueConfigs.getRandomValue(source);
  }
}
