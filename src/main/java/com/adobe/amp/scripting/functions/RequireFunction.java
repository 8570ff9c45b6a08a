package com.adobe.amp.scripting.functions;

/**
 * Two-argument implementation (with reference to doc root)
 * 
 *
 */
@FunctionalInterface
public interface RequireFunction {
  /**
   * Implement the require function
   * 
   * @param path    Path to file to include
   * @param docroot Document root to use for search
   * 
   * @return Expected return from script loading
   */
  Object require(String path, Object docroot) throws Exception;
}
