package com.alvilia.imogen.xml;

import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.Configuration;
import com.alvilia.imogen.ConfigurationMap;

/**
 * Temporary handler for the <configurations> element of a top-level document: it creates the
 * global configuration map of the registry and builds the named configuration into the parser.
 */
final class ConfigurationTask extends ElementHandler {
  private final ParserRegistry registry;
  private final String configName;

  ConfigurationTask(ParserRegistry registry, String configName) {
    this.registry = registry;
    this.configName = configName;
  }

  /**
   * The element is consumed; the named configuration must exist in the new map.
   */
  @Override
  final boolean handle(DocumentParser parser, XmlElement element) throws LocatedException {
    this.registry.globalConfigurations =
      (ConfigurationMap) parser.createElement(ConfigurationMap.class, null, element);
    Configuration configuration = (Configuration) this.registry.globalConfigurations.get(this.configName);

    if (configuration == null) {
      throw new LocatedException("The configuration '" + this.configName + "' was not found", element);
    }
    configuration.build(parser);
    return true;
  }
}
