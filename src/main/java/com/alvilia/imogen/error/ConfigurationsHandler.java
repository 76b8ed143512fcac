/*
 * Turns a finished configurations element into the registry's global configuration map, then
 * builds the entry named at construction into the parsing context. The map must be stored first,
 * because the lookup on the following line reads it back from the registry.
 */
package com.alvilia.imogen.error;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.xml.ParserRegistry;
import com.alvilia.imogen.Configuration;
import com.alvilia.imogen.ConfigurationMap;

/* The ConfigurationsHandler creates the global configuration map from
 * a <configurations> element and builds the selected configuration
 * into the current processor.
 */
final class ConfigurationsHandler extends ElementHandler {

    private final String name;

    ConfigurationsHandler(String name) {
        this.name = name;
    }

    @Override
    final boolean handle(DocumentParser context, XmlElement element)
    throws LocatedException {
        ParserRegistry.getInstance().setGlobalConfigurations((ConfigurationMap)
                                     context.createElement(ConfigurationMap.class, null, element));
        Configuration c = (Configuration) ParserRegistry.getInstance().getGlobalConfigurations().get(name);
        // A name missing from the map fails here, with the element's location attached.
        if (c == null) {
            throw new LocatedException("The configuration '" + name +
                                       "' was not found", element);
        }
        c.build(context);
        return true;
    }

}
