/*
 * Sets up the compiler, librarian and linker tools as one singleton Environment. At class load the
 * constructor reads the installation directories from the registry through Environment.expand and
 * fills a Variables map: fixed entries first, then the whole process environment. It then adds
 * four Tools in turn (C compiler, C++ compiler, librarian, linker), each with a Step that carries
 * the same target types. Each tool's CommandList is bound to the toolchain's environment string,
 * which defines VC71, the prefix of every command path. Failures while locating the installation
 * are rethrown as BuildException.
 */
package com.alvilia.imogen.macro.config;

import com.alvilia.imogen.Command;
import com.alvilia.imogen.CommandList;
import com.alvilia.imogen.Environment;
import com.alvilia.imogen.FileRequirement;
import com.alvilia.imogen.SendPolicy;
import com.alvilia.imogen.ShellMode;
import com.alvilia.imogen.Step;
import com.alvilia.imogen.TargetTypes;
import com.alvilia.imogen.Tool;
import com.alvilia.imogen.WorkerDatabase;
import com.alvilia.imogen.error.BuildException;
import com.alvilia.imogen.error.LocatedException;
import com.alvilia.imogen.scanners.LinkerScanner;
import com.alvilia.imogen.scanners.MSErrors;
import com.alvilia.imogen.solution.VcComponentsLoader;
import com.alvilia.imogen.eval.Variables;
import com.alvilia.util.XmlLineList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class VisualStudioToolchain {
    /**
     * Fixed switch tables; the last optimisation entry is an error message, not a switch, and
     * several tables include "" entries that add no switch.
     */
    private static final String[]       OPTIMIZATION_SETTINGS      =
                                                                           { "/Od", "/O1", "/O2", "/Ox",
            "Error: Custom optimisation switches not supported" };
    private static final String[]       DEBUG_INFORMATION          =
                                                                           { "", "/Z7", "/Zd", "/Zi",
            "/ZI", "" };
    private static final String[]       BASIC_RUNTIME_CHECKS       =
                                                                           { "", "/RTCs", "/RTCu",
            "/RTC1", "" };
    private static final String[]       C_RUNTIME_LIBRARY          =
                                                                           { "/MT", "/MTd", "/MD",
            "/MDd", "/ML", "/MLd" };

    private static final String[]       LINKER_INCREMENTAL_LINKING =
                                                                           { "",
            "/INCREMENTAL:NO", "/INCREMENTAL" };
    private static final String[]       LINKER_SUBSYTEM            =
                                                                           { "", "/SUBSYSTEM:CONSOLE",
            "/SUBSYSTEM:WINDOWS" };
    private static final String[]       LINKER_TARGET_MACHINE      = { "",
                                                                           "/MACHINE:X86" };

    /**
     * File extensions, without dots, of the source and header files named here.
     */
    private static final String[]       LIBRARIAN_ATTACHED_SOURCES = {
        "cpp", "hpp", "c", "h", "c++", "h++", "cxx", "hxx", "inc", "inl" };

    private static final String[]       WARNING_LEVELS             =
                                                                           { "/W0", "/W1", "/W2",
            "/W3", "/W4" };

    /**
     * Created eagerly in the static initializer, so a BuildException from the constructor surfaces
     * as an ExceptionInInitializerError the first time the class is used.
     */
    public static final VisualStudioToolchain INSTANCE = new VisualStudioToolchain();

    /**
     * Parsed once, then shared by all four tools and their steps.
     */
    private final TargetTypes           vcVersion                  = TargetTypes.parseTargetTypes( "VC71" );

    private Environment         toolchain;
    private Tool                cCompiler;
    private Step                cCompileRule;
    private Tool                cppCompiler;
    private Step                cppCompileRule;
    private Tool                librarian;
    private Step                linkRule;
    private Tool                linker;
    private Step                linkerRule;

    /**
     * Variables handed out by getEnvironment and also read by VcComponentsLoader.
     */
    private Variables           environment;

    private VisualStudioToolchain() {
        try {
            this.environment = new Variables();

            // The %(REG:...) form asks Environment.expand for a registry value; an expansion error
            // arrives as a LocatedException and is rethrown from the catch below.
            String vcInstallDir =
                    com.alvilia.imogen.exec.Environment.expand( "%(REG:HKLM\\SOFTWARE\\Microsoft\\VisualStudio\\7.1\\Setup\\VC\\ProductDir)" );
            String vsInstallDir =
                    com.alvilia.imogen.exec.Environment.expand( "%(REG:HKLM\\SOFTWARE\\Microsoft\\VisualStudio\\7.1\\Setup\\VS\\ProductDir)" );
            // Plain concatenation, so vsInstallDir must end in a backslash: "C:\VS\" gives
            // "C:\VS\SDK\v1.1\".
            String frameworkSdkDir = vsInstallDir + "SDK\\v1.1\\";

            this.environment.putString( "VCInstallDir", vcInstallDir );
            this.environment.putString( "VSInstallDir", vsInstallDir );
            this.environment.putString( "FrameworkSDKDir", frameworkSdkDir );
            this.environment.putString( "FrameworkDir", "%(windir)\\Microsoft.NET\\Framework" );
            this.environment.putString( "FrameworkVersion", "v1.1.4322" );
            // The same three values are stored again under a second spelling of the names, with a
            // capital W.
            this.environment.putString( "FrameWorkSDKDir", frameworkSdkDir );
            this.environment.putString( "FrameWorkDir", "%(windir)\\Microsoft.NET\\Framework" );
            this.environment.putString( "FrameWorkVersion", "v1.1.4322" );

            // Copied after the fixed entries, so any process variable with one of those names is
            // written last.
            for (Map.Entry entry : System.getenv().entrySet()) {
                environment.putString( (String)entry.getKey(), (String)entry.getValue() );
            }

            // Built after the copy, so the loader sees both the fixed entries and the process
            // environment.
            VcComponentsLoader vcComponents = new VcComponentsLoader( this.environment );

            {
                this.toolchain = new Environment();
                this.toolchain.setName( "Visual Studio 2003" );
                new XmlLineList();
                // Newline-separated assignments: VC71 becomes the installation directory that the
                // command paths start with, and PATH puts the loader's "Path Dirs" ahead of the
                // existing %(PATH).
                this.toolchain.setEnvironment( "VC71=" + vcInstallDir + "\nPATH=" + vcComponents.get( "Path Dirs" )
                        + ";%(PATH)" );
                // The toolchain counts as installed on win32 only if cl.exe exists under the
                // registry's installation directory.
                this.toolchain.setInstallation( new FileRequirement(
                        "win32",
                        vcInstallDir + "bin\\cl.exe",
                        true ) );
                this.toolchain.setTeam( "" );
            }

            // shared by the C and C++ compilers
            List<WorkerDatabase> dbs;

            {
                // /Tc makes cl.exe compile the input as C whatever its extension; the output goes
                // to $(out), and output lines go to the MSErrors scanner.
                Command cCompiler = new Command();
                cCompiler.setCommand( "%(VC71)bin\\cl.exe" );
                cCompiler
                        .setArguments( "/nologo /c /Fo\"$(out)\" $(target.cpp.includes) $(target.cpp.forcedIncludes) $(switches) /Tc\"$(in)\"" );
                cCompiler.setSkipLines( 1 );
                cCompiler.setErrorScanner( MSErrors.class.getCanonicalName() );

                CommandList commands = new CommandList();
                commands.setTool( toolchain.getEnvironment() );
                commands.add( cCompiler );

                dbs = new ArrayList<WorkerDatabase>();
                // The .pdb and .idb file names include an expression on IMOGEN_WORKER_HASH, so the
                // names vary with that value. Both compilers are given this same list object, so
                // changing it affects both.
                dbs.add( new WorkerDatabase(
                                             "pdb",
                                             "$(out.dir)/vc8_%(IMOGEN_WORKER_HASH%8).pdb" ) );
                dbs.add( new WorkerDatabase( "idb",
                                             "$(out.dir)/vc8_%(IMOGEN_WORKER_HASH%8).idb" ) );

                this.cCompiler = new Tool();
                this.cCompiler.setName( "C Compiler" );
                this.cCompiler.setTargetTypes( vcVersion );
                this.cCompiler.setRule( this.toolchain );
                this.cCompiler.setCommands( commands );
                this.cCompiler.setRequires( new LinkedList() );
                this.cCompiler.setRelocation( ShellMode.Normal );
                // Compilations prefer to be sent out, while the librarian and the linker below use
                // Never.
                this.cCompiler.setDistribute( SendPolicy.Prefer );
                this.cCompiler.setDatabases( dbs );
                this.toolchain.addTool( this.cCompiler );

                this.cCompileRule = new Step();
                this.cCompileRule.name = "Compiling $(in)";
                this.cCompileRule.setTargetTypes( vcVersion );
            }

            {
                // Same as the C command except for /Tp, which compiles the input as C++.
                Command cCompiler = new Command();
                cCompiler.setCommand( "%(VC71)bin\\cl.exe" );
                cCompiler
                        .setArguments( "/nologo /c /Fo\"$(out)\" $(target.cpp.includes) $(target.cpp.forcedIncludes) $(switches) /Tp\"$(in)\"" );
                cCompiler.setSkipLines( 1 );
                cCompiler.setErrorScanner( MSErrors.class.getCanonicalName() );

                CommandList commands = new CommandList();
                commands.setTool( this.toolchain.getEnvironment() );
                commands.add( cCompiler );

                this.cppCompiler = new Tool();
                this.cppCompiler.setName( "C++ Compiler" );
                this.cppCompiler.setTargetTypes( vcVersion );
                this.cppCompiler.setRule( this.toolchain );
                this.cppCompiler.setCommands( commands );
                this.cppCompiler.setRequires( new LinkedList() );
                this.cppCompiler.setRelocation( ShellMode.Normal );
                this.cppCompiler.setDistribute( SendPolicy.Prefer );
                this.cppCompiler.setDatabases( dbs );
                this.toolchain.addTool( this.cppCompiler );

                this.cppCompileRule = new Step();
                this.cppCompileRule.name = "Compiling $(in)";
                this.cppCompileRule.setTargetTypes( vcVersion );
            }

            {
                // lib.exe writes the archive to $(out) from the quoted inputs. Its error scanner
                // is set after the command was added to the list, which works because the list
                // holds the same Command object.
                Command librarianCommand = new Command();
                librarianCommand.setCommand( "%(VC71)bin\\lib.exe" );
                librarianCommand
                        .setArguments( "/nologo /OUT:\"$(out)\" $(in.quoted)" );

                CommandList librarianCommands = new CommandList();
                librarianCommands.setTool( this.toolchain.getEnvironment() );
                librarianCommands.add( librarianCommand );
                librarianCommand.setErrorScanner( MSErrors.class
                        .getCanonicalName() );

                // Collections.emptyList is immutable, so the librarian's database list can't be
                // added to.
                List<WorkerDatabase> databases = Collections.emptyList();

                this.librarian = new Tool();
                this.librarian.setName( "Librarian" );
                this.librarian.setTargetTypes( vcVersion );
                this.librarian.setRule( this.toolchain );
                this.librarian.setCommands( librarianCommands );
                this.librarian.setRequires( new LinkedList() );
                this.librarian.setDistribute( SendPolicy.Never );
                this.librarian.setDatabases( databases );
                this.toolchain.addTool( this.librarian );

                // The librarian's Step is stored in linkRule, and the linker's Step below in
                // linkerRule.
                this.linkRule = new Step();
                this.linkRule.name = "Linking $(out)";
                this.linkRule.setTargetTypes( vcVersion );
            }

            {
                // Besides the error scanner, link.exe's argument text is handed to LinkerScanner.
                // The $(lib,ifdef,...) and $(stdlibs, optional) forms add the library lists only
                // as the expression syntax allows. setDatabases isn't called for the linker.
                Command linkCommand = new Command();
                linkCommand.setCommand( "%(VC71)bin\\link.exe" );
                linkCommand
                        .setArguments( "/NOLOGO /OUT:\"$(out)\" $(switches) $(in.quoted) $(lib,ifdef,lib.quoted) $(stdlibs, optional)" );
                linkCommand.setArgumentsScanner( LinkerScanner.class
                        .getCanonicalName() );
                linkCommand.setErrorScanner( MSErrors.class.getCanonicalName() );

                CommandList commands = new CommandList();
                commands.setTool( this.toolchain.getEnvironment() );
                commands.add( linkCommand );

                this.linker = new Tool();
                this.linker.setName( "Linker" );
                this.linker.setTargetTypes( vcVersion );
                this.linker.setRule( this.toolchain );
                this.linker.setCommands( commands );
                this.linker.setRequires( new LinkedList() );
                this.linker.setDistribute( SendPolicy.Never );
                this.toolchain.addTool( this.linker );

                this.linkerRule = new Step();
                this.linkerRule.name = "Linking $(out)";
                this.linkerRule.setTargetTypes( vcVersion );
            }

        } catch (LocatedException e) {
            // Wraps the located error in BuildException, which needs no throws clause here.
            throw new BuildException( e );
        }
    }

    /**
     * Returns the live Variables object, not a copy, so changes made by a caller are seen by every
     * later user of INSTANCE.
     */
    public final Variables getEnvironment() {
        return environment;
    }
}
