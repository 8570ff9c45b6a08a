package com.adobe.amp.scripting.functions;

/**
 * One-argument implementation (no reference to doc root)
 * 
 *
 */
@FunctionalInterface
public interface RequireFunction1 {
  /**
   * Implement the require function
   * 
   * @param path    Path to file to include
   * 
   * @return Expected return from script loading
   */
  Object require(String path) throws Exception;
}
