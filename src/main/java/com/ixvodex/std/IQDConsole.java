package com.ixvodex.std;

/**
 * Where an instrument tells the user what it is doing.
 */
public interface IQDConsole
{
   /**
    * Show one line of text
    * 
    * @param mesg
    */
   void println(String mesg);
}
