/*
 * Holds a namespace and a list of imported targets. The list constructor takes the configuration
 * of each ConfigurationRef under the namespace "included". construct instead parses the project
 * file named by each "import" child element.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.BuildRuleException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Represents a group of imports affiliated with a namespace.
 */
public class NamespaceImport implements Constructible, Browsable {
   private String namespace;
   private List targets;

   public NamespaceImport() {
   }

   public NamespaceImport(List targets) {
      this.namespace = "included";
      // Stores configurations, not the refs themselves, in the same order.
      this.targets = new ArrayList(targets.size());
      for (Iterator ii=targets.iterator(); ii.hasNext(); ) {
         ConfigurationRef ref = (ConfigurationRef) ii.next();
         this.targets.add(ref.getConfiguration());
      }
   }

   public void browse(BuildManager session, Collection out) {
      out.add("Namespace: " + namespace);
      out.add(new NamedCollection("Targets", targets));
   }

   public final List getTargets() {
      return targets;
   }

   public final String getNamespace() {
      return namespace;
   }

   public void construct(DocumentParser proc, Object parent, XmlElement me) throws LocatedException {
      // The parent must be a Target, or the cast throws ClassCastException. The configuration
      // attribute defaults to the parser's current configuration name, and each import child may
      // override it.
      Target context = (Target) parent;
      this.namespace = proc.evaluate(me.getAttribute("namespace", "included"));
      String def = proc.evaluate(me.getAttribute("configuration",proc.getConfigName()));
      List kids = me.getChildrenNamed("import");
      targets = new ArrayList(kids.size());
      for (Iterator ii=kids.iterator(); ii.hasNext(); ) {
         XmlElement kid = (XmlElement) ii.next();
         try {
            String config = proc.evaluate(kid.getAttribute("configuration",def));
            // Child text is resolved to a file through the parser. The first BuildRuleException
            // stops the loop and is wrapped with the failing child.
            targets.add(proc.getProject().parseProject(
               proc.resolveFile(kid.getText()), config, context, false));
         } catch (BuildRuleException e) {
            throw new LocatedException(e, kid);
         }
      }
   }
}
