package com.alvilia.imogen.scanners;

import com.alvilia.imogen.Workspace;

import java.util.List;

/**
 * Arguments scanner which reports no dependencies.
 */
class NullScanner extends ArgumentsScanner 
{
  private static final long serialVersionUID = 1L;
  
  static ArgumentsScanner instance = new NullScanner();
  
  /**
   * Private constructor.
   */
  private NullScanner()
  {
    super();
  }
  
  @Override
  public List getDependencies( Workspace input, String workingDir, String command, String arguments )
  {
    return null;
  }

  
} // End of NullScanner
