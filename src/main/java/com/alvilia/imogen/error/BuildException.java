package com.alvilia.imogen.error;

/**
 *  General build exception.
 */
public final class BuildException extends RuntimeException
{
    //--------------------------------------------------------------------------------
    // Constructors

    /**
     *  Normal constructor.
     */
    public BuildException(String text)
    {
	super(text);
    }

    /**
     *  Constructor for wrapping exceptions.
     */
    public BuildException(Throwable t)
    {
	super(t);
    }

    /**
     *  Basic constructor.
     */
    public BuildException(String text, Throwable t)
    {
	super(text, t);
    }
}
