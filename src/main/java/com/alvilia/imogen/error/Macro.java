package com.alvilia.imogen.error;

import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.Constructible;
import com.alvilia.imogen.Described2;
import com.alvilia.imogen.Settings;
import com.alvilia.imogen.functions.LiteralValue;
import com.alvilia.imogen.eval.Variables;

import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * Xml macros are defined between a 'macro' element and used by
 * an element of the underlying project file. 
 * </p>
 */
public class Macro implements Constructible, Described2 {
    /**
     * Names from the "parameters" attribute, split on "," without trimming: "a, b" gives "a" and "
     * b".
     */
    private String[] parameters;
    private Settings settings;
    private XmlElement element;

    public void construct(DocumentParser processor, Object owner, XmlElement element)
    throws LocatedException {
        this.element = element;

        parameters = element.getAttribute("parameters", "").split(",");

        // Removed so it is not copied into instances.
        XmlElement child = element.findChild("macro-settings", null);
        if (child != null) {
            settings = (Settings) processor.createElement(Settings.class, this, child);
            element.removeChild(child);
        }
    }

    /** Create a copy of this macro's element, customize it
     * with attribute values specified in the macro's parameters, and add
     * the content to 'parent'.
     */
    public final void apply(DocumentParser processor,
                            XmlElement instance, XmlElement parent)
    throws LocatedException {
        // Each parameter becomes macro.<name>. An absent attribute is stored as null.
        Variables scope = new Variables();
        for (int i = 0; i < parameters.length; i++) {
            String name = parameters[i];
            String value = instance.getAttribute(name, null);
            scope.put("macro." + name, value != null ?
                      new LiteralValue(value) : null);
        }

        // Settings are applied after the parameters.
        if (settings != null) {
            settings.applyVariablesTo(processor, scope);
        }

        // Expands a fresh copy, so the definition stays unexpanded for the next use.
        XmlElement newElement = processor.copyElement(element);
        expandChildren(processor, scope, newElement);
        // Only the macro's text and children reach 'parent', never the <macro> element.
        parent.appendText(newElement.getText());
        parent.addChildren(newElement.getChildren());
    }

    /** Recursively process all 'element'; and all its children, replacing
     * "${...}" entries in the text and attribute values with the mappings
     * in scope.
     */
    private void expandChildren(DocumentParser processor, Variables scope,
                                XmlElement element)
    throws LocatedException {
        // Text, attribute values and all descendants of the copy are rewritten in place.
        String text = element.getText();
        element.setText(scope.expandKeepingUndefined(processor, "macro", text));

        Map map = element.getAttributes();
        if (map != null) {
            for (Iterator it = map.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                entry.setValue(scope.expandKeepingUndefined(processor, "macro",
                                                (String) entry.getValue()));
            }
        }

        for (Iterator it = element.getChildren().iterator(); it.hasNext();) {
            expandChildren(processor, scope,
                           (XmlElement) it.next());
        }
    }

    /**
     * The defining file, used in macro error messages.
     */
    public final String getName() {
        return element.getFile();
    }

    public final int getLine() {
        return element.getLine();
    }

    public final String describe2() {
        return "macro";
    }

}
