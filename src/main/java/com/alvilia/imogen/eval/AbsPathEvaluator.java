/*
 * Handles the 'abspath' form: it looks up the variable named by the first argument, splits its
 * value into paths, and rewrites each relative path under the project directory and the parser's
 * base path. The paths are then joined with single spaces.
 */
package com.alvilia.imogen.eval;

import com.alvilia.imogen.error.UnknownVariableException;
import com.alvilia.imogen.xml.DocumentParser;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.util.FileUtil;
import com.alvilia.util.XmlLineList;

public final class AbsPathEvaluator
	implements VariableEvaluator
{
	public final String evaluate(DocumentParser parser, String namespace, String args[], Variables variables)
		throws LocatedException
	{
		// args[1] is the evaluator name itself, so a variable name needs at least two entries.
		if(args.length < 2)
			throw new LocatedException("Insufficient arguments to 'abspath'");
		Value v = variables.lookup(namespace, args[0].trim());
		if (v == null)
		    throw UnknownVariableException.create(args[0], parser);
        String value = v.evaluate(parser);
        XmlLineList paths = XmlLineList.parseArgs(value);
		// Absolute entries stay as they are; for example 'src/a.c' becomes the normalized form of
		// projectDir + '/' + basePath + '/src/a.c'.
		for(int i = 0; i < paths.size(); i++)
			if(FileUtil.isRelative(paths.get(i)))
				paths.set
				(
					i,
					FileUtil.normalize
					(
						parser.getProject().getDirPath() +
						"/" +
						parser.getBasePath() +
						"/" +
						paths.get(i)
					)
				);

		return paths.join(" ");
	}

	public final String describe()
	{
		return "$(var, abspath) evaluates to the absolute path of the filename(s) assigned to var.";
	}
}
