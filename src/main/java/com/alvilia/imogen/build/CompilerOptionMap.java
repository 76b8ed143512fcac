package com.alvilia.imogen.build;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the switches of the Microsoft compiler and linker to the attributes of the Visual C++
 * project file (the VCCLCompilerTool and VCLinkerTool elements), and the extensions of a target's
 * output (".lib", ".exe", ".dll", ".makefile") to its ConfigurationType value.
 */
public final class CompilerOptionMap
{
	private static final CompilerOptionMap instance = new CompilerOptionMap();

	/** switch or extension -> { attribute name, attribute value } */
	private final Map options = new HashMap();

	private CompilerOptionMap()
	{
		// ConfigurationType of the project: what the target builds
		add(".makefile", "ConfigurationType", "0");
		add(".exe", "ConfigurationType", "1");
		add(".dll", "ConfigurationType", "2");
		add(".lib", "ConfigurationType", "4");

		// compiler
		add("/Od", "Optimization", "0");
		add("/O1", "Optimization", "1");
		add("/O2", "Optimization", "2");
		add("/Ox", "Optimization", "3");
		add("/Ob0", "InlineFunctionExpansion", "0");
		add("/Ob1", "InlineFunctionExpansion", "1");
		add("/Ob2", "InlineFunctionExpansion", "2");
		add("/Oi", "EnableIntrinsicFunctions", "true");
		add("/Ot", "FavorSizeOrSpeed", "1");
		add("/Os", "FavorSizeOrSpeed", "2");
		add("/Oy", "OmitFramePointers", "true");
		add("/GL", "WholeProgramOptimization", "true");
		add("/MT", "RuntimeLibrary", "0");
		add("/MTd", "RuntimeLibrary", "1");
		add("/MD", "RuntimeLibrary", "2");
		add("/MDd", "RuntimeLibrary", "3");
		add("/W0", "WarningLevel", "0");
		add("/W1", "WarningLevel", "1");
		add("/W2", "WarningLevel", "2");
		add("/W3", "WarningLevel", "3");
		add("/W4", "WarningLevel", "4");
		add("/WX", "WarnAsError", "true");
		add("/Wp64", "Detect64BitPortabilityProblems", "true");
		add("/Z7", "DebugInformationFormat", "1");
		add("/Zi", "DebugInformationFormat", "3");
		add("/ZI", "DebugInformationFormat", "4");
		add("/EHsc", "ExceptionHandling", "1");
		add("/EHa", "ExceptionHandling", "2");
		add("/GR", "RuntimeTypeInfo", "true");
		add("/GR-", "RuntimeTypeInfo", "false");
		add("/Gm", "MinimalRebuild", "true");
		add("/Gy", "EnableFunctionLevelLinking", "true");
		add("/GF", "StringPooling", "true");
		add("/GS-", "BufferSecurityCheck", "false");
		add("/RTC1", "BasicRuntimeChecks", "3");
		add("/RTCs", "BasicRuntimeChecks", "1");
		add("/RTCu", "BasicRuntimeChecks", "2");
		add("/Yc", "UsePrecompiledHeader", "1");
		add("/Yu", "UsePrecompiledHeader", "2");
		add("/TC", "CompileAs", "1");
		add("/TP", "CompileAs", "2");
		add("/fp:precise", "FloatingPointModel", "0");
		add("/fp:strict", "FloatingPointModel", "1");
		add("/fp:fast", "FloatingPointModel", "2");
		add("/arch:SSE", "EnableEnhancedInstructionSet", "1");
		add("/arch:SSE2", "EnableEnhancedInstructionSet", "2");
		add("/Zc:wchar_t", "TreatWChar_tAsBuiltInType", "true");
		add("/Zc:wchar_t-", "TreatWChar_tAsBuiltInType", "false");
		add("/Zc:forScope", "ForceConformanceInForLoopScope", "true");
		add("/nologo", "SuppressStartupBanner", "true");

		// linker
		add("/LIBPATH", "AdditionalLibraryDirectories", "");
		add("/DEBUG", "GenerateDebugInformation", "true");
		add("/INCREMENTAL", "LinkIncremental", "2");
		add("/INCREMENTAL:NO", "LinkIncremental", "1");
		add("/SUBSYSTEM:CONSOLE", "SubSystem", "1");
		add("/SUBSYSTEM:WINDOWS", "SubSystem", "2");
		add("/OPT:REF", "OptimizeReferences", "2");
		add("/OPT:NOREF", "OptimizeReferences", "1");
		add("/OPT:ICF", "EnableCOMDATFolding", "2");
		add("/OPT:NOICF", "EnableCOMDATFolding", "1");
		add("/LTCG", "LinkTimeCodeGeneration", "1");
		add("/MACHINE:X86", "TargetMachine", "1");
		add("/MACHINE:X64", "TargetMachine", "17");
		add("/NODEFAULTLIB", "IgnoreAllDefaultLibraries", "true");
		add("/MAP", "GenerateMapFile", "true");
		add("/MAPINFO:EXPORTS", "MapExports", "true");
	}

	private void add(String option, String attribute, String value)
	{
		options.put(option, new String[] { attribute, value });
	}

	public static CompilerOptionMap getInstance()
	{
		return instance;
	}

	/**
	 * The project-file value of a switch or output extension, or null when the switch is unknown.
	 */
	public static String getOption(String option)
	{
		String[] entry = (String[]) instance.options.get(option);
		return entry == null ? null : entry[1];
	}

	/** The project-file attribute a switch sets, or "" when it sets none. */
	public static String getAttributeName(String option)
	{
		String[] entry = (String[]) instance.options.get(option);
		return entry == null ? "" : entry[0];
	}

	/** The value a switch gives its attribute, or null when the switch is unknown. */
	public static String getAttributeValue(String option)
	{
		return getOption(option);
	}
}
