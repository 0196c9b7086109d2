package io.prirevo.plugin;

/**
 * Holds the Java Class and global name for the JS counterpart 
 */
class ClassRefGlobalName{
  /**
   * Queued by SMFJSHandler until initialize() runs; globalName may be null.
   */
  Class theClass;
  String globalName;
  ClassRefGlobalName(final Class theClass, final String globalName){
    this.theClass = theClass;
    this.globalName = globalName;
  }
  String getGlobalName(){
    return globalName;
  }
  Class getTheClass(){
    return theClass;
  }
}
