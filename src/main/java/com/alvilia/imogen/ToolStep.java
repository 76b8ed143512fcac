/*
 * Describes one rule step: a named tool that turns input files into output files for some target
 * types. construct reads the step, tool and target-types children and the in and out lists, naming
 * unnamed inputs "in" and outputs "out" and rejecting crossed names. The static helpers match and
 * split paths around a single wildcard, ignoring case. equals compares input and output paths
 * ignoring case and order, while compareTo orders steps by name alone.
 */
package com.alvilia.imogen;

import com.alvilia.imogen.builder.BuildManager;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.error.XmlElement;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.BuildException;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ToolStep extends TargetTypedItem implements Constructible, Browsable, Serializable, Comparable {
   public String stepName;

   public String tool;

   public List inputs; // <SourceFile>

   public List outputs; // <SourceFile>

   // One character
   final static boolean containsSingleChar(String name) {
      return name.indexOf("?") != -1;
   }

   final static boolean containsStar(String name) {
      return name.indexOf("*") != -1;
   }

   // === Asterisk helper functions ===
   public final static boolean matchesSplit(char splitChar, String pattern, String location) {
      int index = pattern.indexOf(splitChar);

      if (index == -1)
         return false;

      if (location.length() < pattern.length() - 1)
         return false;

      if (regionMatchesIgnoreCase(location, 0, pattern, 0, index) == false)
         return false;

      int remainingLength = pattern.length() - (index + 1);

      if (regionMatchesIgnoreCase(location, location.length() - remainingLength, pattern, index + 1,
            remainingLength) == false)
         return false;

      return true;
   }

   /**
    * Bounds are checked in long arithmetic and give false instead of an exception when a region
    * falls outside either string; characters are then compared after lowercasing.
    */
   private static boolean regionMatchesIgnoreCase(String a, int toffset, String b, int ooffset, int len) {
      int to = toffset;
      int po = ooffset;
      if ((ooffset < 0) || (toffset < 0) || (toffset > (long) a.length() - len) || (ooffset > (long) b.length() - len)) {
         return false;
      }

      while (len-- > 0) {
         char c1 = a.charAt(to++);
         char c2 = b.charAt(po++);

         if (Character.toLowerCase(c1) != Character.toLowerCase(c2)) {
            return false;
         }
      }
      return true;
   }

   public String toString() {
      return stepName + " using " + tool;
   }

   public final SourceFile getInput(int index) {
      return (SourceFile) inputs.get(index);
   }

   final String getOutputName(int i) {
      return ((SourceFile) outputs.get(i)).getPath();
   }

   // ======= Asterisk helper functionality ========
   // e.g. pattern=*, actual=C:\test -> middle = 'C:\test'
   // e.g. pattern=source/parser/*.h, actual=source/parser/threadingTest.h -> middle = 'threadingTest'
   final static String extractMiddle(char asteriskChar, String pattern, String actual) {
      int starIndex = pattern.indexOf(asteriskChar);
      String actualLower = actual.toLowerCase();
      if (actualLower.startsWith(pattern.substring(0, starIndex).toLowerCase()) == false)
         throw new BuildException(actual + " did not match " + pattern);

      String rest = pattern.substring(starIndex + 1).toLowerCase();
      if (actualLower.endsWith(rest) == false)
         throw new BuildException(actual + " did not match " + pattern);

      int restLength = rest.length();
      return actual.substring(starIndex, actual.length() - restLength);
   }

   public boolean equals(Object obj) {
      if (obj instanceof ToolStep) {
         ToolStep step = (ToolStep) obj;
         // The same list objects count as equal without further checks; otherwise sizes must match
         // and each path of this step's lists must appear, ignoring case, in the other step's list
         // of the same kind.
         if (inputs == step.inputs && outputs == step.outputs)
            return true;

         if (step.inputs.size() != inputs.size() || step.outputs.size() != outputs.size())
            return false;

         for (int i = 0; i < outputs.size(); i++) {
            String outputName = getOutputName(i);
            boolean found = false;
            for (int j = 0; j < step.outputs.size(); j++) {
               if (((SourceFile) step.outputs.get(j)).getPath().equalsIgnoreCase(outputName)) {
                  found = true;
                  break;
               }
            }
            if (found == false)
               return false;
         }

         for (int i = 0; i < inputs.size(); i++) {
            String inputName = getInput(i).getPath();
            boolean found = false;
            for (int j = 0; j < step.inputs.size(); j++) {
               if (((SourceFile) step.inputs.get(j)).getPath().equalsIgnoreCase(inputName)) {
                  found = true;
                  break;
               }
            }
            if (found == false)
               return false;
         }
         return true;
      }
      return false;
   }

   /**
    * Lists are joined with commas through each element's toString.
    */
   public final String describe() {
      String inputList = "";
      String outputList = "";
      for (int i = 0; i < inputs.size(); i++) {
         if (i != 0)
            inputList += ", ";
         inputList += inputs.get(i);
      }

      for (int i = 0; i < outputs.size(); i++) {
         if (i != 0)
            outputList += ", ";
         outputList += outputs.get(i);
      }
      return "For " + outputList + " from " + inputList + " use " + tool + " (" + targetTypes + ")";
   }

   public void browse(BuildManager browser, Collection output) {
      super.browse(browser, output);
      output.add("Name: " + stepName);
      output.add("Tool: " + tool);
      if (inputs != null)
         output.add(new NamedCollection("Inputs", inputs));
      if (outputs != null)
         output.add(new NamedCollection("Outputs", outputs));
      output.add("Target Types: " + targetTypes);
   }

   public final int getOutputCount() {
      return outputs.size();
   }

   /**
    * An empty name is replaced by the prefix, so unnamed files of a list all share it.
    */
   private static void setMissingNames(List buffer, String prefix) {
      for (int i = 0; i < buffer.size(); i++) {
         SourceFile output = (SourceFile) buffer.get(i);
         if (output.getName().length() == 0) {
            output.setName(prefix);
         }
      }
   }

   public final int getInputCount() {
      return inputs.size();
   }

   public final void setTargetTypes(TargetTypes types) {
      this.targetTypes = types;
   }

   public void construct(DocumentParser proc, Object arg, XmlElement toolElement) throws LocatedException {
      // The superclass reads its part of the element first. Only the tool text is evaluated
      // through the processor; the step name is taken literally, and missing target-types text
      // parses as an empty string.
      super.construct(proc, toolElement);
      XmlElement child = toolElement.getChild("step");

      stepName = child.getText().trim();
      tool = proc.evaluate(toolElement.getChild("tool").getText().trim());
      targetTypes = TargetTypes.parseTargetTypes(toolElement.getChildText("target-types", ""));
      inputs = proc.createElements(SourceFile.class, this, toolElement.getChildrenNamed("in"));
      outputs = proc.createElements(SourceFile.class, this, toolElement.getChildrenNamed("out"));
      setMissingNames(inputs, "in");
      setMissingNames(outputs, "out");
      // The checks run after default naming, so only an input explicitly named out, or an output
      // explicitly named in, is rejected.
      for (Iterator iter = inputs.iterator(); iter.hasNext();) {
         SourceFile file = (SourceFile) iter.next();
         if (file.getName().equals("out"))
            throw new LocatedException(stepName + ": Input " + file + " has output name");
      }
      for (Iterator iter = outputs.iterator(); iter.hasNext();) {
         SourceFile file = (SourceFile) iter.next();
         if (file.getName().equals("in"))
            throw new LocatedException(stepName + ": Output " + file + " has input name");
      }
   }

   public int compareTo(Object obj) {
      ToolStep other = (ToolStep) obj;
      return this.stepName.compareTo(other.stepName);
   }
}
