/*
 * Holds the outcome of a code generation: a return code, plus the response and host code strings
 * when it succeeds.
 */
package com.cyvevex.digipass.api;

public class DigipassOutput
{
  private int returnCode;
  private String response = "";
  private String hostCode = "";
  
  /**
   * An error result keeps the empty-string defaults, so the response and host code are never null
   * here.
   */
  public DigipassOutput(int returnCode)
  {
    this.returnCode = returnCode;
  }
  
  public DigipassOutput(String response, String hostCode)
  {
    this.returnCode = 0;
    this.response = response;
    this.hostCode = hostCode;
  }
  
  public int getReturnCode()
  {
    return returnCode;
  }
  
  public String getResponse()
  {
    return response;
  }
  
  public String getHostCode()
  {
    return hostCode;
  }
}
