package com.alvilia.imogen.error;

import com.alvilia.imogen.xml.DocumentParser;
/**
 * Registered per tag name in DocumentParser and called at the element's end tag.
 */
public abstract class ElementHandler {

    /** Handle 'element' in 'context'. Return true if 'element' has been
     * consumed and must not be appended to its parent.
     *
     * @throws LocatedException if there is a processing error.
     */
    abstract boolean handle(DocumentParser context, XmlElement element)
    throws LocatedException;

}
