/*
 * Contract for objects that compute a job's dependencies from the parsed build document and return
 * them as a raw Set.
 */
package com.alvilia.imogen.scanners;

import com.alvilia.imogen.builder.job2.Job;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;

import java.util.Set;

public interface IDependencyGenerator {
	Set getDependencies(DocumentParser parser, Job job) throws LocatedException;
}
